package com.qualeno.app.list;

import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.ListView;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the ListView's checked rows and selectedLights in step. It relies on this layout: the last
 * header row is "All", each group row is followed directly by its lights, and footers come last.
 */
public class LightSelectionManager {

    private ListView listView;
    private FlatLightsListAdapter adapter;
    private Client client;

    // Our selection.
    private Collection<LUID> pendingLuids = null;
    private final Set<Light> selectedLights = new HashSet<Light>();

    /**
     * After a data change the rows may shift, so the group and All checks are recomputed.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            syncGroupHeaders();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    };

    /**
     * Moves the observer from the old adapter to the new one so that only one adapter reports.
     * Must run before onItemChecked, which relies on client and adapter.
     */
    public void bind(Client client, ListView listView, FlatLightsListAdapter adapter) {

        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);

        this.client = client;
        this.listView = listView;
        this.adapter = adapter;

        adapter.registerDataSetObserver(observer);

        // Pending LUIDs replace the current selection, and LUIDs with no known light are dropped.
        // They are cleared afterwards, so they apply once.
        if (pendingLuids != null) {

            selectedLights.clear();
            for (LUID luid : pendingLuids) {
                Light light = client.getLight(luid);
                if (light != null) selectedLights.add(light);
            }
            pendingLuids = null;
        }

        int headerViews = listView.getHeaderViewsCount();

        // Check every selected light.
        for (Light light : selectedLights) {

            int headerlessLightPos = adapter.getPosition(light);
            // Adapter positions exclude header rows. With one header, adapter position 0 is list
            // row 1.
            listView.setItemChecked(headerlessLightPos + headerViews, true);
        }

        // Bring the group headers in line with the checked lights.
        syncGroupHeaders();
    }

    public void setPendingLuids(Collection<LUID> pendingLuids) {
        this.pendingLuids = pendingLuids;
    }

    public Set<Light> getSelectedLights() {
        return selectedLights;
    }

    /**
     * Checks a group row only when all of its following member rows are checked. The All row is
     * checked only when every group is; with no groups it ends up checked.
     */
    private void syncGroupHeaders() {

        Adapter ada = listView.getAdapter();
        int entries = ada.getCount();
        // The All row is the last header row; with no headers this is -1.
        int headerPos = listView.getHeaderViewsCount() - 1;
        int footers = listView.getFooterViewsCount();
        int first = headerPos + 1;
        int next = first;
        int last  = entries - footers;
        boolean isAll = true;
        while (next < last) {

            // See if this is a group.
            Object entry = ada.getItem(next++);
            if (entry instanceof Group) {
                LightCollection members = ((Group) entry).getLights();

                // See if all are selected.
                int nextChild = next;
                // For a group at row 3 with 2 lights: next is 4, the children are rows 4 and 5,
                // and next becomes 6 afterwards.
                int lastChild = next - 1 + members.size();
                boolean allCheckedChildren = true;
                while (nextChild <= lastChild) {
                    if (!listView.isItemChecked(nextChild)) {
                        allCheckedChildren = false;
                        break;
                    }
                    nextChild++;
                }
                // next - 1 is the group's own row.
                listView.setItemChecked(next - 1, allCheckedChildren);

                // Onward.
                isAll &= allCheckedChildren;
                next += members.size();
            }
        }
        listView.setItemChecked(headerPos, isAll);
    }

    /**
     * Runs after the list has toggled position. It reads the new check state and cascades it up or
     * down.
     */
    public void onItemChecked(ListView listView, int position) {

        // What got checked?
        Adapter listAdapter = listView.getAdapter();
        Object pickedValue = listAdapter.getItem(position);

        // Normalise Group & Light to LightTarget
        if (pickedValue instanceof LightEntity) {
            pickedValue = ((LightEntity) pickedValue).getLightTarget();

            // We are only interested in these two classes.
        } else if (!(pickedValue instanceof LightTarget)) {
            return;
        }

        // If we're a group, we cascade to children. If we're a child, we cascade to group.
        boolean checked = listView.isItemChecked(position);
        int headerViews = listView.getHeaderViewsCount();
        int footerViews = listView.getFooterViewsCount();
        int headerPos = headerViews - 1;
        // Counts the All row plus every group and light row. With 1 header, 2 groups and 6 lights:
        // count 9, headerPos 0, allLights 9.
        int allLights = listView.getCount() - headerPos - footerViews;

        // Is this an "All" or a group too?
        if (pickedValue instanceof LightCollection) {
            LightCollection checkedEntity = (LightCollection) pickedValue;

            // Is this our "all" header?
            if (position == headerPos) {

                // If the user chose all...
                if (checked) {

                    // If we aren't showing all checked, let's check them, as they expect.
                    if (listView.getCheckedItemCount() != allLights) {
                        // Covers rows headerPos + 1 up to headerPos + allLights - 1, which is rows
                        // 1 to 8 in the example, so every group and light row.
                        int firstLight = headerPos + 1;
                        int lightAfterLast = headerPos + allLights;
                        int iterPos = firstLight;
                        while (iterPos < lightAfterLast) {
                            listView.setItemChecked(iterPos++, true);
                        }
                    }

                    // All Entities
                    selectedLights.addAll(checkedEntity);

                } else {

                    // If we aren't showing all unchecked, let's uncheck them, as they expect.
                    if (listView.getCheckedItemCount() != 0) {
                        int firstLight = headerPos + 1;
                        int lightAfterLast = headerPos + allLights;
                        int iterPos = firstLight;
                        while (iterPos < lightAfterLast) {
                            listView.setItemChecked(iterPos++, false);
                        }
                    }

                    // All Entities
                    selectedLights.clear();
                }

            } else {

                // If this is not our all header, it is a group header.

                // The children follow our position.
                int firstChildPos = position + 1;
                // A group row is followed by exactly size() light rows.
                int lastChildPos = position + checkedEntity.size();

                // This will either select or deselect this lot.
                int lightPosition = firstChildPos;
                while (lightPosition <= lastChildPos) {

                    listView.setItemChecked(lightPosition++, checked);
                }

                // We've either selected all of them, or have deselected all of them.
                if (checked)
                    selectedLights.addAll(checkedEntity);
                else
                    selectedLights.removeAll(checkedEntity);

                // If we checked the last group...
                listView.setItemChecked(headerPos, checked && listView.getCheckedItemCount() >= allLights - 1);
            }

            // Light.
        } else if (pickedValue instanceof Light) {

            // Find the group, and find out if all are selected,
            // or if we've de-selected any.
            Light checkedEntity = (Light) pickedValue;
            Group group = client.getGroup(checkedEntity.getGroupID());
            int groupPosition = adapter.getPosition(group);
            // Converts the adapter position to a list row; headerPos + 1 equals the header count.
            groupPosition += headerPos + 1;

            if (checked) {

                // This light is selected.
                selectedLights.add(checkedEntity);

                // If all the rest of the children are not selected,
                // then we back off.
                int firstChild = groupPosition + 1;
                int lastChild = groupPosition + group.getLights().size();
                int iterPos = firstChild;
                boolean isAllSelected = true;
                while (iterPos <= lastChild) {

                    if (!listView.isItemChecked(iterPos)) {
                        isAllSelected = false;
                        break;
                    }
                    iterPos++;
                }

                // If all are selected, then check the group.
                if (isAllSelected) {
                    listView.setItemChecked(groupPosition, true);

                    // If all the groups are checked, then check the "All" header.
                    listView.setItemChecked(headerPos, listView.getCheckedItemCount() >= allLights - 1);
                }
            } else {

                // If we have unchecked a single light,
                // then we uncheck the group and the "All" header.
                listView.setItemChecked(groupPosition, false);
                listView.setItemChecked(headerPos, false);

                // We've unselected one.
                selectedLights.remove(checkedEntity);
            }
        }
    }
}
