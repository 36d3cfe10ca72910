/*
 * Shows a dialog listing scenes, then each non-default location with its groups and each group's
 * lights, and lets the user pick one as a schedule target. onCreateDialog fills three parallel
 * lists (label, id, type code) from the host activity's client. The adapter reads those same lists
 * by reference and marks the row whose id matches the current target. A click on any row except
 * the header stores the chosen id back into the arguments, tells the host, and closes the dialog.
 * The host activity must implement OnTargetChangeListener, or the list stays empty.
 */
package com.qualeno.app.schedules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.app.util.DisplayUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.lifx.R;

import java.util.ArrayList;

/**
 * Type codes used throughout are 0 location, 1 group, 2 light, 3 scene and 4 header; the adapter's
 * view types, layout choice and header check all depend on these values.
 */
public class ScheduleTargetPicker extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String CLASS_NAME = ScheduleTargetPicker.class.getName();
    private static final String KEY_TARGET = CLASS_NAME + ".target";
    private static final String KEY_TITLE = CLASS_NAME + ".title";

    private Dialog dialog;

    /**
     * labels, itemIds and itemTypes are parallel: index i in each describes the same row, so they
     * must always be appended to together.
     */
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<String> itemIds = new ArrayList<>();
    private ArrayList<Integer> itemTypes = new ArrayList<>();

    /**
     * Implemented by the host activity, which supplies the client and context used to build the
     * list and receives the chosen id.
     */
    public static interface OnTargetChangeListener {
        Client getClient();
        Context getContext();
        void onTargetChanged(String targetId);
    }

    /**
     * Both values go into the arguments bundle so the fragment can be recreated with them; the
     * title is stored but not read in onCreateDialog.
     */
    public static ScheduleTargetPicker newInstance(String target, String title) {

        Bundle bundle = new Bundle();
        bundle.putString(KEY_TARGET, target);
        bundle.putString(KEY_TITLE, title);

        ScheduleTargetPicker target_picker = new ScheduleTargetPicker();
        target_picker.setArguments(bundle);
        return target_picker;
    }

    /**
     * With no target argument, the default location id is treated as selected.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Fetch existing target
        String existing_target = LUID.DEFAULT_LOCATION_ID.toString();
        Bundle current_args = getArguments();
        if (current_args != null && current_args.containsKey(KEY_TARGET)) {
            existing_target = current_args.getString(KEY_TARGET);
        }

        // Define dialog contents
        FragmentActivity activity = getActivity();
        Client c = null;
        // The lists are cleared before refilling so a second call does not duplicate rows; if the
        // activity is not a listener, they keep their current contents, which are empty on a fresh
        // instance.
        if (activity instanceof OnTargetChangeListener) {
            c = ((OnTargetChangeListener) activity).getClient();
            Context context = ((OnTargetChangeListener) activity).getContext();

            labels.clear();
            itemIds.clear();
            itemTypes.clear();

            // The header row gets the placeholder id "HEADER" only to keep the lists aligned;
            // clicks on type 4 are ignored. For example, one scene plus one location holding one
            // group with two lights gives six rows: header, scene, location, group, light, light.
            labels.add(context.getString(R.string.scenes));
            itemIds.add("HEADER");
            itemTypes.add(4);

            // Include scenes
            for (Scene scene : c.getScenes()) {
                labels.add(DisplayUtil.getEntityDisplayName(context, scene));
                itemIds.add(scene.getId().toString());
                itemTypes.add(3);
            }

            for (Location location : c.getLocations()) {
                // The default location and everything under it is left out of the list.
                if (!location.getId().equals(LUID.DEFAULT_LOCATION_ID)) {
                    labels.add(DisplayUtil.getLocationDisplayName(context, location));
                    itemIds.add(location.getId().toString());
                    itemTypes.add(0);


                    for (Group group : location.getGroups()) {

                        labels.add(DisplayUtil.getGroupDisplayName(context, group));
                        itemIds.add(group.getId().toString());
                        itemTypes.add(1);

                        for (Light l : group.getLights()) {
                            labels.add(DisplayUtil.getLightDisplayName(context, l));
                            itemIds.add(l.getId().toString());
                            itemTypes.add(2);

                        }
                    }
                }
            }
        }

        // The adapter receives the current target id, so only the matching row is drawn as
        // activated.
        ListView list_view = new ListView(getActivity());
        list_view.setBackgroundResource(R.color.bg_flat_list_group);
        list_view.setAdapter(new SimpleEntitySelectAdapter(labels, itemIds, itemTypes, existing_target));
        list_view.setOnItemClickListener(this);
        list_view.setDividerHeight(0);

        // Define dialog container
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(list_view);
        dialog = builder.create();

        return dialog;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        // Header rows (type 4) do nothing when clicked and leave the dialog open.
        if (4 != adapterView.getAdapter().getItemViewType(position)) {
            Bundle current_args = getArguments();
            // position indexes the fragment's lists directly, which works because the adapter
            // shows exactly those lists in the same order.
            String selected_id = itemIds.get(position);
            // Writing the choice into the arguments means a recreated dialog will highlight the
            // new target.
            current_args.putString(KEY_TARGET, selected_id);

            // Notify host if available
            FragmentActivity activity = getActivity();
            if (activity instanceof OnTargetChangeListener) {
                ((OnTargetChangeListener) activity).onTargetChanged(selected_id);
            }

            // dialog is the instance created in onCreateDialog.
            dialog.dismiss();
        }
    }

    /**
     * Read-only adapter over the three parallel lists; getCount follows labels, so the lists must
     * stay the same length.
     */
    private class SimpleEntitySelectAdapter extends BaseAdapter {

        private ArrayList<String> labels = null;
        private ArrayList<String> itemIds = null;
        private ArrayList<Integer> itemTypes = null;
        private String selectedId;

        SimpleEntitySelectAdapter (ArrayList<String> labels, ArrayList<String> itemIds, ArrayList<Integer> itemTypes, String selectedId) {
            this.labels = labels;
            this.itemIds = itemIds;
            this.itemTypes = itemTypes;
            this.selectedId = selectedId;
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the row's type code, so rows of the same kind share an id.
            return itemTypes.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Five view types match type codes 0 to 4, which lets the list hand back a recycled
            // view with the same layout for each row.
            return 5;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view already has the right layout for this row type, so only the label
            // and selection state are rebound.
            View result = convertView;
            if (result == null) {
                result = inflateItemLayout(position);
            }
            bindLabel(result, position);
            bindSelection(result, position);
            return result;
        }

        private View inflateItemLayout(int position) {
            int layout_id = 0;
            // Maps each type code to its layout; every code from 0 to 4 has a case.
            switch (getItemViewType(position)) {
                case 2:
                    layout_id = R.layout.list_item_scene_light;
                    break;
                case 0:
                    layout_id = R.layout.list_item_scene_location;
                    break;
                case 1:
                    layout_id = R.layout.list_item_scene_group;
                    break;
                case 3:
                    layout_id = R.layout.list_item_scene;
                    break;

                case 4:
                    layout_id = R.layout.list_item_scene_header;
                    break;
            }
            return getActivity().getLayoutInflater().inflate(layout_id, null);
        }


        private void bindLabel(View itemView, int position) {
            TextView target_label = (TextView) itemView.findViewById(android.R.id.text1);
            // Checked for null so a layout without a text1 view is left without a label instead of
            // failing.
            if (null != target_label) {
                target_label.setText((String) getItem(position));
            }
        }

        private void bindSelection(View itemView, int position) {
            // Each layout chosen in inflateItemLayout must contain a btn_enabled view, since the
            // result is used without a null check.
            ImageView selected = (ImageView) itemView.findViewById(com.qualeno.app.R.id.btn_enabled);
            // Activation is set both ways because recycled views may carry the state of an earlier
            // row.
            if (itemIds.get(position).equals(selectedId)) {
                selected.setActivated(true);
            } else {
                selected.setActivated(false);
            }
        }
    }
}
