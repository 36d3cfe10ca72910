/*
 * Configures FavouriteWidget for the large size: the four-column layout, one row of four columns,
 * and its own runtime class as the widget class.
 */
package com.qualeno.app.widget;

import com.qualeno.lifx.R;

/**
 * Implementation of App Widget functionality.
 */
public class FavouriteWidgetLarge extends FavouriteWidget {

    @Override
    protected int getDefaultLayout() {
        return R.layout.favourite_widget_4col;
    }

    @Override
    protected int getDefaultRows() {
        return 1;
    }

    @Override
    protected int getDefaultColumns() {
        return 4;
    }

    @Override
    protected Class getWidgetClass() { return this.getClass(); }
}
