/*
 * A single callback; implementers receive the CapType the user picked.
 */
package com.qualeno.app.store.dialog;

import com.qualeno.app.store.CapType;

/** Receives the cap type tapped in CapSelectionDialog. */
public interface CapSelectionDialog$OnCapTypeSelectedListener {
    void onCapTypeSelected(CapType capType);
}
