/*
 * Lets a fragment hand its activity a listener to be told once the service is bound.
 */
package com.qualeno.app;

import com.qualeno.app.util.OnServiceBoundListener;

/**
 * Implemented by activities that host fragments needing the bound LifxService.
 */
public interface FragmentCallbacks {
    void registerServiceBoundListener(OnServiceBoundListener listener);
}
