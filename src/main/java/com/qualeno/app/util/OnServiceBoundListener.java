/*
 * Single-method interface, so a lambda can implement it; it receives the activity together with
 * the service.
 */
package com.qualeno.app.util;

import android.app.Activity;

import com.qualeno.lifx.service.LifxService;

/**
 * Told by the host activity once its LifxService is bound.
 */
public interface OnServiceBoundListener {
    void onServiceBound(Activity activity, LifxService service);
}
