/*
 * Configures FavouriteWidget for the small size: the one-column layout with one row and one
 * column. The configuration activity uses an instance of it to run onUpdate after saving.
 */
package com.qualeno.app.widget;

import com.qualeno.lifx.R;

/**
 * Implementation of App Widget functionality.
 */
public class FavouriteWidgetSmall extends FavouriteWidget {

    @Override
    protected int getDefaultLayout() {
        return R.layout.favourite_widget_1col;
    }

    @Override
    protected int getDefaultRows() {
        return 1;
    }

    @Override
    protected int getDefaultColumns() {
        return 1;
    }

    @Override
    protected Class getWidgetClass() { return this.getClass(); }
}
