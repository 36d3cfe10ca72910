/*
 * A single callback carrying the BodyColor the user picked.
 */
package com.qualeno.app.store.dialog;

import com.qualeno.app.store.BodyColor;

/** Receives the body colour tapped in ColorSelectionDialog. */
public interface ColorSelectionDialog$OnColorSelectedListener {
    void onBodyColorSelected(BodyColor color);
}
