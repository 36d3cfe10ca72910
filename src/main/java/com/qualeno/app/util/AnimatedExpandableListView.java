/*
 * An ExpandableListView that only accepts adapters extending its nested
 * AnimatedExpandableListAdapter. setAdapter rejects other adapter types, installs the adapter, and
 * then gives it a back-reference to this list. The adapter keeps that reference and a sparse
 * per-position cache of objects.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class AnimatedExpandableListView extends ExpandableListView {
    private static final String TAG = AnimatedExpandableListAdapter.class.getSimpleName();

    private AnimatedExpandableListAdapter animatedAdapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns a fixed duration value.
     */
    private int getAnimationDuration() {
        return 500;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // The type is checked before the super call, so an adapter of the wrong type is never
        // installed on the list.
        if (adapter != null && !(adapter instanceof AnimatedExpandableListAdapter)) {
            throw new ClassCastException(adapter.toString() + " must implement AnimatedExpandableListAdapter");
        }
        super.setAdapter(adapter);

        // Null passes the type check and the cast; in that case no attach happens.
        this.animatedAdapter = (AnimatedExpandableListAdapter) adapter;
        if (this.animatedAdapter != null) {
            this.animatedAdapter.attach(this);
        }
    }

    /**
     * Subclasses supply the expandable list data; the view link is set only by attach, which the
     * outer class calls from setAdapter.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        private AnimatedExpandableListView parentListView;
        private SparseArray<Object> heightCache = new SparseArray<>();

        private void attach(AnimatedExpandableListView parentListView) {
            this.parentListView = parentListView;
        }
    }
}
