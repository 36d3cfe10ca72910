/*
 * Lets the user switch between locations. On resume it asks the host activity to report when the
 * service is bound; onServiceBound then copies the client's locations, sorts them, drops the
 * default location, clears the list if only one remains, and refills the adapter. The adapter
 * shows a header row above the names only when there are locations to show, and onClick subtracts
 * that header to find the chosen Location, logs an analytics event and passes its id to the
 * callback. onAttach builds the adapter, so it must run before onCreateDialog.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.AnalyticsApplication;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationDialog extends DialogFragment
        implements DialogInterface.OnClickListener, OnServiceBoundListener {

    /**
     * Contract for the host activity; onAttach rejects any activity that does not implement it.
     */
    public interface Callback {

        public void registerServiceBoundListener(OnServiceBoundListener listener);

        public void onLocationSelected(LUID locationId);
    }

    /**
     * View type 0 is the header row; type 1 is a location row.
     */
    private static int[] viewTypes = {0, 1};

    private static final Callback NO_OP_CALLBACK = new Callback() {

        @Override
        public void registerServiceBoundListener(OnServiceBoundListener listener) {

        }

        @Override
        public void onLocationSelected(LUID locationId) {

        }
    };

    /**
     * Orders locations by display name and puts the default location after all others; because the
     * Comparator is raw, passing anything other than a Location throws ClassCastException.
     */
    private static class LocationComparator implements Comparator {

        private final Context context;

        public LocationComparator(Context context) {
            // Keeps the application context, so the comparator does not hold on to an activity.
            this.context = context.getApplicationContext();
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareLocations((Location) lhs, (Location) rhs);
        }

        private boolean isDefaultLocation(Location location) {
            return LUID.DEFAULT_LOCATION_ID.equals(location.getId());
        }

        public int compareLocations(Location location1, Location location2) {

            // 'Default' Location sorts last
            if (isDefaultLocation(location1))
                return isDefaultLocation(location2) ? 0 : 1;

            // Example: sorting the default location, "Home" and "Attic" gives Attic, Home, then
            // the default; two default locations compare as equal.
            return isDefaultLocation(location2)
                    ? -1
                    : DisplayUtil.getLocationDisplayName(context, location1)
                    .compareTo(DisplayUtil.getLocationDisplayName(context, location2));
        }
    }

    /**
     * Row 0 is the header, and rows 1 to n are the stored locations shifted down by one.
     */
    private class LocationAdapter extends ArrayAdapter {

        public LocationAdapter(Context context) {
            super(context, R.layout.list_item_dialog_icon);
        }

        @Override
        public int getCount() {
            // Example: three stored locations give 3 + 1 = 4 rows, while a single location gives 0
            // + 0, so nothing is shown.
            return getLocationCount() + getHeaderCount();
        }

        @Override
        public Object getItem(int position) {
            return getLocationAt(position);
        }

        public Location getLocationAt(int position) {
            // Returns null for -1, which onClick produces when the header is tapped, and for any
            // index past the stored items.
            return (position >= super.getCount() || position == -1) ? null : (Location)super.getItem(position);
        }

        @Override
        public int getViewTypeCount() {
            return viewTypes.length;
        }

        private int getLocationCount() {
            // A single stored location counts as none, which matches the rule that the list
            // appears only when there is more than one choice.
            return (super.getCount() == 1) ? 0 : super.getCount();
        }

        private int getHeaderCount() {
            return (getLocationCount() == 0) ? 0 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the header; when getHeaderCount is 0, getCount is also 0, so no
            // row is ever requested.
            return (position == 0)
                    ? 0 // Header label
                    : 1; // Location name
        }

        private View getLocationView(Context context, ViewGroup parent, View convertView, int index) {
            // Reuses convertView when given one; the list's per-type recycling keeps header views
            // from arriving here.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_dialog, parent, false);
            TextView textView = ButterKnife.findById(convertView, android.R.id.text1);
            Location location = getLocationAt(index);
            if (location != null) {
                // The default location shows the location_local label in place of its display
                // name.
                if (location.getId().equals(LUID.DEFAULT_LOCATION_ID)) {
                    textView.setText(R.string.location_local);
                } else {
                    textView.setText(DisplayUtil.getLocationDisplayName(context, location));
                }
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type;
            type = getItemViewType(position);
            Context context;
            context = parent.getContext();
            if (type == 0) {    // header label type
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_list_header, parent, false);
                TextView textView;
                textView = ButterKnife.findById(convertView, com.qualeno.app.R.id.headerLabel);
                textView.setText(R.string.switch_locations);
                return convertView;
            }
            // Shifts past the header, so position 1 shows the first stored location.
            return getLocationView(context, parent, convertView, position - 1);
        }

    }

    private LocationAdapter adapter;
    private Callback callback = NO_OP_CALLBACK;
    private Client client;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callback))
            throw new IllegalArgumentException(String.format("%s must be attached to an activity that implements its callbacks (%s does not)", LocationDialog.class.getName(), activity.getClass().getName()));
        callback = (Callback)activity;
        adapter = new LocationAdapter(activity);
    }

    @Override
    public void onDetach() {
        callback = NO_OP_CALLBACK;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on every resume, so the list is rebuilt each time the host reports a bound
        // service.
        callback.registerServiceBoundListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity;
        activity = getActivity();
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(activity).setAdapter(adapter, this).create();
        dialog.getListView().setDividerHeight(0);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Location location;
        // Example: with a header present, tapping row 2 reads index 1, the second location;
        // tapping the header gives -1, which yields null and is ignored.
        location = adapter.getLocationAt(which - adapter.getHeaderCount());    // Skip the header row
        if (location != null) {
            AnalyticsApplication app = (AnalyticsApplication) getActivity().getApplication();
            LifxApplication.getAnalytics(app).trackEvent("Location Dialog Screen", "Location Dialog", "Switched Location");
            callback.onLocationSelected(location.getId());
        }
    }

    @Override
    public void onServiceBound(Activity activity, LifxService service) {
        client = service.getClient();
        // Copied into a new list, so the sorting and removal below leave the client's own
        // collection untouched.
        List<Location> locations = new ArrayList<>(client.getLocations());
        // Sorting before removing the default leaves the order of the remaining locations
        // unaffected, since the default sorts last anyway.
        Collections.sort(locations, new LocationComparator(activity));
        Location defaultLocation = client.getLocation(LUID.DEFAULT_LOCATION_ID);
        // Removal depends on Location equality with the instance returned by getLocation.
        if (defaultLocation != null) locations.remove(defaultLocation);
        // Only show if there are multiple locations.
        if (locations.size() == 1) {
            // Example: the default plus one other location leaves a single entry after the removal
            // above, and it is cleared here.
            locations.clear();
        }

        // Clearing and then calling addAll replaces all rows; ArrayAdapter notifies the list of
        // the change by default.
        adapter.clear();
        adapter.addAll(locations);
    }
}
