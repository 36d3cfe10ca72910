/*
 * Configures FavouriteWidget for the medium size: the two-column layout, one row of two columns,
 * and its own runtime class as the widget class.
 */
package com.qualeno.app.widget;

import com.qualeno.lifx.R;

/**
 * Implementation of App Widget functionality.
 */
public class FavouriteWidgetMedium extends FavouriteWidget {

    @Override
    protected int getDefaultLayout() {
        return R.layout.favourite_widget_2col;
    }

    @Override
    protected int getDefaultRows() {
        return 1;
    }

    @Override
    protected int getDefaultColumns() {
        return 2;
    }

    @Override
    protected Class getWidgetClass() { return this.getClass(); }
}
