/*
 * Observable source of a label's active flag, text colour, background colour, visibility and text.
 */
package com.qualeno.app.dashboard.item;

import android.databinding.Observable;

public interface BindableLabelProperties extends Observable {

    boolean isActive();

    int getTextColor();

    int getBackgroundColor();

    int getVisibility();

    String getText();

}
