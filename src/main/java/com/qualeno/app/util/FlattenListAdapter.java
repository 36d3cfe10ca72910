/*
 * Presents an ExpandableListAdapter as a flat list in which every group row is followed by all of
 * its children, whether or not the group is expanded. A flat position is turned into a packed
 * group/child position by walking the groups and their child counts from the start, so each lookup
 * is linear in the number of rows before it. Each BaseAdapter call then delegates to the wrapped
 * adapter's matching group or child method. An observer registered in the constructor forwards the
 * wrapped adapter's change and invalidation events to this adapter's observers.
 */
package com.qualeno.app.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class FlattenListAdapter extends BaseAdapter {

    private final ExpandableListAdapter wrappedAdapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override public void onChanged() {
            super.onChanged();
            FlattenListAdapter.this.notifyDataSetChanged();
        }
        @Override public void onInvalidated() {
            super.onInvalidated();
            FlattenListAdapter.this.notifyDataSetInvalidated();
        }
    };

    public FlattenListAdapter(ExpandableListAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        this.wrappedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        // One row per group plus every child: 3 groups with 2, 0 and 4 children give 9 rows.
        int groupCount = wrappedAdapter.getGroupCount();
        int count = groupCount;
        for (int i = 0; i < groupCount; i++) {
            count += wrappedAdapter.getChildrenCount(i);
        }
        return count;
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter.areAllItemsEnabled();
    }

    /**
     * Decrements flatIndex once per group row and once per child row, and returns the row at which
     * it reaches zero. Example with child counts 2 and 3: index 0 is group 0, index 2 is child 1
     * of group 0 and index 3 is group 1. Negative or too-large indexes give
     * PACKED_POSITION_VALUE_NULL.
     */
    public long getPackedPositionForFlatIndex(int flatIndex) {
        int count = wrappedAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            if (flatIndex-- == 0) {
                return ExpandableListView.getPackedPositionForGroup(i);
            }
            int childCount = wrappedAdapter.getChildrenCount(i);
            for (int j = 0; j < childCount; j++) {
                if (flatIndex-- == 0) {
                    return ExpandableListView.getPackedPositionForChild(i, j);
                }
            }
        }
        return ExpandableListView.PACKED_POSITION_VALUE_NULL;
    }

    /**
     * Each earlier group contributes its children plus its own row, and a child adds its index
     * plus one for its group row. Example with child counts 2 and 3: child 1 of group 1 maps to 3
     * + 2 = 5.
     */
    public int getFlatPositionForPackedPosition(long packedPosition) {
        int groupCount = ExpandableListView.getPackedPositionGroup(packedPosition);
        int flatIndex = 0;
        for (int i = 0; i < groupCount; i++) {
            flatIndex += wrappedAdapter.getChildrenCount(i) + 1;
        }

        if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            flatIndex += ExpandableListView.getPackedPositionChild(packedPosition) + 1;
        }

        return flatIndex;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a group row and type 1 a child row, matching getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        long pos = getPackedPositionForFlatIndex(position);
        switch (ExpandableListView.getPackedPositionType(pos)) {
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                return 0;
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                return 1;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public Object getItem(int position) {
        long pos = getPackedPositionForFlatIndex(position);
        switch (ExpandableListView.getPackedPositionType(pos)) {
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                return wrappedAdapter.getGroup(ExpandableListView.getPackedPositionGroup(pos));
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                return wrappedAdapter.getChild(ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
            default:
                return null;
        }
    }

    @Override
    public long getItemId(int position) {
        long pos = getPackedPositionForFlatIndex(position);
        switch (ExpandableListView.getPackedPositionType(pos)) {
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                return wrappedAdapter.getGroupId(ExpandableListView.getPackedPositionGroup(pos));
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                return wrappedAdapter.getChildId(ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
            default:
                // Out-of-range positions yield id 0.
                return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        long pos = getPackedPositionForFlatIndex(position);
        switch (ExpandableListView.getPackedPositionType(pos)) {
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                // Group views are always requested with isExpanded true, and child views always
                // with isLastChild false.
                convertView = wrappedAdapter.getGroupView(ExpandableListView.getPackedPositionGroup(pos), true, convertView, parent);
                break;
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                convertView = wrappedAdapter.getChildView(ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos), false, convertView, parent);
                break;
        }
        return convertView;
    }
}
