/*
 * Shows a location's name and a wearable list of its scenes. The location id comes from the
 * fragment arguments, the Location comes from the host activity, and the adapter is filled later
 * by a SceneListUpdater posted to the list.
 */
package com.qualeno.app.views;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeno.app.adapters.CommandListAdapter;
import com.qualeno.app.interfaces.LocationProvider;
import com.qualeno.app.util.Location;
import com.qualeno.lifx.R;

/**
 * A simple list of scenes in this location
 *
 */
public final class SceneListFragment extends Fragment {

    private String locationId;
    /**
     * Visible within the package so SceneListUpdater can swap in the scene list.
     */
    CommandListAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_scene, container, false);
        // Arguments must have been set, or the next line throws NullPointerException; a missing
        // key passes a null id to getLocation.
        Bundle arguments = getArguments();
        locationId = arguments.getString("com.qualeno.lifx.location_id");
        adapter = new CommandListAdapter(getActivity());

        Context context = getActivity();
        // The host activity must implement both LocationProvider and WearableListView.ClickListener, or these casts throw
        // ClassCastException.
        LocationProvider resolver = (LocationProvider)context;
        Location location = resolver.getLocation(locationId);

        TextView locationNameView = (TextView) view.findViewById(R.id.location_name);
        // getLocation must not return null here.
        locationNameView.setText(location.label);
        WearableListView listView = (WearableListView) view
                .findViewById(R.id.scene_list);
        listView.setAdapter(adapter);
        listView.setGreedyTouchMode(true);
        listView.setClickListener((WearableListView.ClickListener) context);
        // Posting defers filling the adapter until after this layout pass, so the list first shows
        // an empty adapter.
        listView.post(new SceneListUpdater(this, location));

        return view;
    }

}
