/*
 * Lists the scenes of one location, whose id is read from the fragment arguments, with a footer
 * whose text depends on whether the list is empty. The SceneManager is created on attach and
 * closed on destroy. Each resume, or each geofence-disabled broadcast, reloads a new scene cursor
 * and swaps it in. Tapping a row applies that scene through the client delivered by onServiceBound
 * and shows a toast with the result. The menu action opens the scene editor for a new scene.
 */
package com.qualeno.app.scenes;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.MainActivity;
import com.qualeno.app.scenes.database.SceneCursor;
import com.qualeno.app.scenes.database.SceneManager;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.LifxService;

/**
 * The fragment showing the list of scenes of a location.
 */
public final class ScenesListFragment extends ListFragment
                                      implements OnServiceBoundListener {
    /**
     * onCreate requires the arguments to hold this key; the LUID is built from the stored string.
     */
    private static final String locationKey = ScenesListFragment.class.getName() + ".location";

    private MainActivity    mainActivity;
    /**
     * Stays null until the service is bound, and list taps do nothing until then.
     */
    private Client          client;
    private SceneManager    sceneManager;
    private SceneCursor     sceneCursor;
    private LUID            locationId;

    /**
     * Injected in onViewCreated and cleared in onDestroyView, so it is only usable while the view
     * exists.
     */
    @InjectView(R.id.scenes_footer_title) TextView footerTitle;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        locationId = new LUID(getArguments().getString(locationKey));
    }

    @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = getListView();
        final LayoutInflater inflater = LayoutInflater.from(view.getContext());
        final View footerView = inflater.inflate(R.layout.list_footer_scenes, listView, false);
        // Injection runs against the footer view, because the footer title lives there rather than
        // in the fragment's own layout.
        ButterKnife.inject(this, footerView);
        // The footer has no data object and cannot be selected.
        listView.addFooterView(footerView, null, false);
    }

    @Override public final void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any other activity throws, because onResume relies on MainActivity to
        // register the service listener.
        if (!(activity instanceof MainActivity))
            throw new IllegalArgumentException(String.format(
                "%s should only be attached to %s",
                ScenesListFragment.class.getName(),
                MainActivity.class.getName()));
        mainActivity = (MainActivity)activity;
        // Created only when absent, so a re-attach before onDestroy reuses the existing manager.
        if (sceneManager == null) {
            sceneManager = new SceneManager(activity);
        }
    }

    @Override public final void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override public final void onDestroy() {
        // The adapter is detached before its cursor is closed, so the list never reads a closed
        // cursor.
        setListAdapter(null);
        if (sceneCursor != null && !sceneCursor.isClosed()) sceneCursor.close();
        if (sceneManager != null) {
            sceneManager.close();
            sceneManager = null;
        }
        super.onDestroy();
    }

    @Override public final void onResume() {
        super.onResume();
        // reloadScenes writes to footerTitle, so it needs the view to exist, which it does by
        // onResume.
        reloadScenes();
        mainActivity.addOnServiceBoundListener(this);

        // Registered here and unregistered in onPause; the two calls must stay paired, because
        // unregistering a receiver that is not registered throws.
        getActivity().registerReceiver(
            geofenceReceiver,
            new IntentFilter("com.qualeno.app.scenes.geofence.GeofenceService.disabled")
        );
    }

    @Override public final void onPause() {
        getActivity().unregisterReceiver(geofenceReceiver);
        super.onPause();
    }

    private final BroadcastReceiver geofenceReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            reloadScenes();
            // Reason 2 shows the timeout message. Any other value, including -1 when the extra is
            // missing, shows the disabled message.
            switch (intent.getIntExtra("com.qualeno.app.scenes.geofence.GeofenceService.reason", -1)) {
            case 2:
                Toast.makeText(context, R.string.scene_error_geofence_timeout, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(context, R.string.scene_error_geofence_disabled, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    final void reloadScenes() {
        // The new cursor is installed in the adapter before the old one is closed, so rows are
        // never bound from a closed cursor.
        final SceneCursor cursor = sceneManager.getScenesForLocation(locationId);
        setListAdapter(new SceneListAdapter(getActivity(), locationId, cursor));
        footerTitle.setText(cursor.getCount() == 0 ? R.string.scene_footer_title_empty : R.string.scene_footer_title);
        if (sceneCursor != null && !sceneCursor.isClosed()) {
            sceneCursor.close();
        }
        sceneCursor = cursor;
    }

    @Override public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scenes_list, menu);
    }

    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.action_add_scenes:
            startActivity(new Intent(getActivity(), EditSceneActivity.class).putExtra(
                    EditSceneActivity.EXTRA_LOCATION_ID, locationId.toString()));
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override public final void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (client != null && sceneManager != null) {
            // Stays empty when the scene id matches no row; the lookup cursor is closed in the
            // finally block either way.
            String sceneName = "";
            final SceneCursor cursor = sceneManager.getScene(id);
            try {
                if (cursor.moveToFirst()) {
                    sceneName = cursor.getName();
                }
            } finally {
                cursor.close();
            }
            Context context = l.getContext();
            // A count of zero is reported as the scene being unreachable, and any other count as
            // the scene being activated.
            final int count = sceneManager.applyScene(client, id);
            if (count == 0) {
                Toast.makeText(context,
                        context.getString(R.string.scene_unreachable, sceneName),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context,
                        context.getString(R.string.scene_activated, sceneName),
                        Toast.LENGTH_SHORT).show();
            }
            // Properties are given as alternating key and value entries in the array.
            LifxApplication.getAnalytics(context).track("Applied Scene", null,
                    new Object[] { "from", "drawer", "num_applied", count });
        }
    }

    @Override public final void onServiceBound(Activity activity, LifxService service) {
        // The client becomes available from here on, which enables scene application on list taps.
        client = service.client;
    }
}
