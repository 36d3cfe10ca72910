/*
 * A ListView subclass that adds no behaviour of its own; its single constructor takes the Context
 * and AttributeSet that layout inflation supplies.
 */
package com.qualeno.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The configure screen's list (layout_widget_config), whose rows the screen repaints with
 * invalidateViews as lights and scenes arrive.
 */
public class RepaintedListView extends ListView {

    public RepaintedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
