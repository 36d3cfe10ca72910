/*
 * Uses the same four-column layout as the large widget but asks for two rows of four columns, and
 * reports its own runtime class as the widget class.
 */
package com.qualeno.app.widget;

import com.qualeno.lifx.R;

/**
 * Implementation of App Widget functionality.
 */
public class FavouriteWidgetXLarge extends FavouriteWidget {

    @Override
    protected int getDefaultLayout() {
        return R.layout.favourite_widget_4col;
    }

    @Override
    protected int getDefaultRows() {
        return 2;
    }

    @Override
    protected int getDefaultColumns() {
        return 4;
    }

    @Override
    protected Class getWidgetClass() { return this.getClass(); }
}
