/*
 * Shows one location's groups and lights in an expandable list, with the location itself as a
 * header row, and turns clicks into target selections on the hosting MainActivity. Setup is
 * staged: onCreate restores the ids and onViewCreated wires listeners and the empty view. Only
 * onServiceBound, reached after onResume registers with the activity, builds the adapter, header
 * and selection, so many handlers check for a null client or adapter first. Entity updates rebind
 * the adapter and rerun refreshState, which switches the empty-state screen and schedules a
 * delayed OTA dialog through handler message 1.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.MainActivity;
import com.qualeno.app.controller.ControlFragment;
import com.qualeno.app.edit.EditGroupDialog;
import com.qualeno.app.edit.EditLightDialog;
import com.qualeno.app.edit.RenameLocationDialog;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.app.util.SwipeExpandableListTouchListener;
import com.qualeno.app.virtual.VirtualBulbActivity;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.lifx.util.GroupUtil;

import java.util.ArrayList;
import java.util.Collection;

public final class LightsListFragment
        extends ListFragment
        implements Handler.Callback,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener,
        OnServiceBoundListener, SwipeExpandableListTouchListener.DismissCallbacks, EntityUpdateReceiver.OnEntityUpdatedListener {

    private static final String TAG = LightsListFragment.class.getName();
    private static final String SELECTED_KEY = TAG + ".selected";
    private static final String LOCATION_KEY = TAG + ".location";
    /**
     * Registered in onResume and unregistered in onPause, so entity callbacks only arrive while
     * the fragment is resumed.
     */
    private final EntityUpdateReceiver entityUpdateReceiver = new EntityUpdateReceiver(this);
    private MainActivity mainActivity;
    private LightsListAdapter adapter;
    private View headerView;
    private View emptyView;
    private ExpandingTouchListener touchListener;
    /**
     * Receives swipe dismiss callbacks from touchListener; its adapter is only set once the
     * service is bound.
     */
    private LightsListSwipeHandler swipeHandler;
    /**
     * Id of the selected light, group or location; the click handlers compare it with list item
     * ids as a long, and it survives recreation through the saved state.
     */
    private LUID selectedId = null;
    private LUID locationId;
    private Location location;
    private Client client;
    private LifxService lifxService;
    /**
     * Message 1 on this handler is the delayed OTA dialog, processed by handleMessage below.
     */
    private final Handler handler = new Handler(this);
    /**
     * Once true, refreshState no longer schedules the OTA dialog for this fragment instance.
     */
    private boolean otaDialogShown;

    // region Instantiation
    public static LightsListFragment newInstance(LUID locationId, LUID selectedId) {
        // Both ids must be non-null; they travel as strings and are parsed back with the LUID
        // string constructor in onCreate.
        Bundle arguments = new Bundle();
        arguments.putString(LOCATION_KEY, locationId.toString());
        arguments.putString(SELECTED_KEY, selectedId.toString());

        LightsListFragment controlFragment = new LightsListFragment();
        controlFragment.setArguments(arguments);
        return controlFragment;
    }
    // endregion

    // region Activity Hookup
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);

        locationId = new LUID(getArguments().getString(LOCATION_KEY));
        // A saved selection wins over the argument, so a target picked after creation survives
        // recreation.
        if (savedInstanceState != null) {
            selectedId = new LUID(savedInstanceState.getString(SELECTED_KEY));
        } else {
            selectedId = new LUID(getArguments().getString(SELECTED_KEY));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a string to match the parsing in onCreate.
        outState.putString(SELECTED_KEY, selectedId.toString());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lights_list, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must supply an ExpandableListView as the list, or this cast fails.
        ExpandableListView listView = getExpandableListView();
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnGroupExpandListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        touchListener = new ExpandingTouchListener(this);
        swipeHandler = new LightsListSwipeHandler();
        // Swipe dismissal goes from the touch listener to the swipe handler; the scroll listener
        // comes from the same touch listener.
        touchListener.dismissCallbacks = swipeHandler;
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());

        View footer = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_footer_lights, listView, false);
        // Added with null data and not selectable, so clicks and long clicks on it find no item.
        listView.addFooterView(footer, null, false);

        emptyView = listView.getEmptyView();

        // Empty state should camouflage the default location, but only for the default location group
        // Otherwise, and if a real location group is configured/whatever, just ignore the group
        if (LUID.DEFAULT_LOCATION_ID.equals(locationId)) {
            showEmptyState(true);
        } else {
            showEmptyState(false);
            // For other locations the empty view is detached and hidden; an empty list there
            // instead leaves this screen through showEmptyState.
            listView.setEmptyView(null);
            emptyView.setVisibility(View.GONE);
            emptyView = null;
        }
    }

    @Override
    public final void onDestroyView() {
        // A new view needs a new header, so onServiceBound recreates it when this is null.
        headerView = null;
        emptyView = null;
        super.onDestroyView();
    }

    public final ExpandableListView getExpandableListView() {
        return (ExpandableListView) super.getListView();
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        } else {
            // Any other host activity is rejected, because the fragment calls MainActivity methods
            // throughout.
            throw new IllegalArgumentException(String.format("%s should only be attached to %s", LightsListFragment.class.getName(), MainActivity.class.getName()));
        }
    }

    @Override
    public final void onDetach() {
        mainActivity = null;
        super.onDetach();
    }

    // endregion Activity Hookup

    // region Options
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.lights_list, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    // endregion Options

    // region lifecycle
    @Override
    public final void onResume() {
        super.onResume();
        // onServiceBound does the adapter setup once the activity reports the bound service.
        mainActivity.addServiceBoundListener(this);
        entityUpdateReceiver.register(mainActivity);
    }

    /**
     * Cancels a pending OTA dialog so it can't open while paused; a later refreshState may
     * schedule it again.
     */
    @Override
    public final void onPause() {
        // Clear ota dialog task
        handler.removeMessages(1);

        entityUpdateReceiver.unregister(mainActivity);
        super.onPause();
    }

    // endregion lifecycle

    // region OnServiceBoundListener
    @Override
    public final void onServiceBound(Activity ctx, LifxService service) {
        lifxService = service;
        client = service.client;

        adapter = new LightsListAdapter(client, locationId, R.layout.list_item_group, R.layout.list_item_light, new DisplayUtil.AlphabeticEntityComparator(ctx));
        // In the default location unconfigured lights are listed as lights, elsewhere as a group;
        // onGroupClick treats the position just after the real groups as that group.
        adapter.unconfiguredDisplayMode = LUID.DEFAULT_LOCATION_ID.equals(locationId) ? LightsListAdapter.UnconfiguredDisplayMode.AsLights : LightsListAdapter.UnconfiguredDisplayMode.AsGroup;
        adapter.refresh();
        // The swipe handler has had no adapter until this point.
        swipeHandler.adapter = adapter;

        location = client.getLocation(locationId);

        // Leave this list if the location is unknown
        if (location == null) {
            mainActivity.openLocation((LUID) null);
        } else {
            // Check if header is available or create it (and attach location)
            if (headerView == null) {
                ExpandableListView view = getExpandableListView();
                headerView = LayoutInflater.from(view.getContext()).inflate(R.layout.list_header_lights_all, view, false);
                TextView headerText = (TextView) headerView.findViewById(android.R.id.title);
                headerText.setText(DisplayUtil.getDisplayName(mainActivity, location));

                // Added with the location as its data and selectable, so item clicks and long
                // clicks on this row yield the Location.
                view.addHeaderView(headerView, location, true);
            }

            // Attach the adapter
            getExpandableListView().setAdapter(adapter);
            // Make sure the header is bound to the current location
            adapter.bindHeader(headerView, location);

            // Select the current target and expand its group if necessary
            scrollToSelection(true);
            // Update latest state
            refreshState();
        }
    }

    // endregion

    private void scrollToSelection(boolean scrollOnly) {
        // scrollOnly true expands a collapsed group to reveal a selected light; false, used by
        // onGroupExpand, only acts when the group is already open. Does nothing before the service
        // is bound.
        if (client == null || selectedId == null) {
            return;
        }

        ExpandableListView listView = getExpandableListView();
        // A selectedId naming a location is marked on the header row rather than searched for in
        // the groups.
        boolean isLocation = client.getLocation(selectedId) != null;

        if (!isLocation) {
            LightEntity state = ControlFragment.findLightEntity(client, locationId, selectedId);

            long packedPosition = adapter.getPackedPosition(state);
            // The packed position says where the selected entity sits: inside a group, as a group
            // row, or nowhere in this list.
            switch (ExpandableListView.getPackedPositionType(packedPosition)) {
                case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                    int groupId = ExpandableListView.getPackedPositionGroup(packedPosition);

                    boolean groupExpanded = listView.isGroupExpanded(groupId);
                    if (groupExpanded || scrollOnly) {
                        if (!groupExpanded) {
                            // expandGroup fires onGroupExpand, which re-enters with false; the
                            // group is then open, so that call just repeats the selection.
                            listView.expandGroup(groupId, false);
                        }

                        listView.setSelectedChild(groupId, ExpandableListView.getPackedPositionChild(packedPosition), false);
                        listView.setItemChecked(listView.getFlatListPosition(packedPosition), true);
                    }
                    break;
                case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                    listView.setSelectedGroup(ExpandableListView.getPackedPositionGroup(packedPosition));
                    listView.setItemChecked(listView.getFlatListPosition(packedPosition), true);
                    break;
                // Not in this list: the selection falls back to this location and its header row.
                case ExpandableListView.PACKED_POSITION_TYPE_NULL:
                    selectedId = locationId;
                    // With the single location header, getHeaderViewsCount is 1 and the header's
                    // flat position is 0.
                    int headerPosition = listView.getHeaderViewsCount() - 1;
                    listView.setItemChecked(headerPosition, true);
                    listView.setSelection(headerPosition);
                    break;
            }
        } else if (!selectedId.equals(LUID.DEFAULT_LOCATION_ID)) {
            int groupId = listView.getHeaderViewsCount() - 1;
            listView.setItemChecked(groupId, true);
            listView.setSelection(groupId);
        }
    }

    // region OnChildClickListener
    @Override
    public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Clicking the already selected light does nothing, but true is still returned so the
        // click is consumed.
        if (selectedId.toLong() != id) {

            int flatPosition = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
            parent.setItemChecked(flatPosition, true);
            parent.setSelection(flatPosition);
            // The new id comes from the adapter's light, not from the raw row id.
            selectedId = adapter.getLightAt(groupPosition, childPosition).getID();
            mainActivity.selectTarget(selectedId, true);

            client.getLight(selectedId);
            LifxApplication.getAnalytics(mainActivity).track("Selected Lighting Target", null, new Object[]{"target", "Light"});
        }

        return true;
    }
    // endregion OnChildClickListener

    // region OnGroupClickListener
    @Override
    public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the click and stops the list expanding or collapsing the group;
        // only clicks that select a new target do so, so clicking the selected group toggles it.
        if (selectedId.toLong() != id) {
            Group group = adapter.getGroupAt(groupPosition);

            LUID targetId = null;
            // With no Group at this position, the position just past the real groups is the
            // unconfigured bucket when unconfigured lights exist, and it is selected as the
            // default location; with 3 groups that is position 3.
            if (group != null) {
                targetId = group.getID();
            } else if (groupPosition == adapter.groups.size() && adapter.unconfiguredLights != null) {
                targetId = LUID.DEFAULT_LOCATION_ID;
            }

            if (targetId != null) {
                int flatPosition = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                parent.setItemChecked(flatPosition, true);
                parent.setSelection(flatPosition);
                selectedId = targetId;
                mainActivity.selectTarget(selectedId, true);
                LifxApplication.getAnalytics(mainActivity).track("Selected Lighting Target", null, new Object[]{"target", (group != null) ? "Group" : "Location"});

                return true;
            }
        }
        return false;
    }
    // endregion OnGroupClickListener

    // region OnItemClickListener
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only header and footer rows reach here; other rows go to the group and child handlers.
        Object item = parent.getAdapter().getItem(position);
        LUID itemId = LUID.NULL;

        if (item instanceof Location) {
            itemId = ((Location) item).getID();
        }

        // Only a click on this fragment's location header, when it is not already selected,
        // switches the target to the location; location is set once the service is bound.
        if (selectedId != null && selectedId.toLong() != id && itemId != null && itemId.equals(location.getID())) {
            selectedId = locationId;
            mainActivity.selectTarget(selectedId, true);

            location = client.getLocation(selectedId);

            LifxApplication.getAnalytics(mainActivity).track("Selected Lighting Target", null, new Object[]{"target", "Location"});
        }
    }

    // endregion OnItemClickListener

    // region OnEntityUpdatedListener
    @Override
    public final void onEntityUpdated(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType updateType) {
        // no-op
    }

    @Override
    public final void onEntityRemoved(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType updateType) {
        // no-op
    }

    @Override
    public final void onLuidsUpdated(Collection<LUID> luids) {
        if (adapter != null) {
            // Before the service is bound there is no adapter; refreshState then shows the empty
            // state.
            adapter.updateLuids(luids);
            if (headerView != null) {
                // Rebinding keeps the header in step with changes to the location.
                adapter.bindHeader(headerView, location);
            }
        }

        refreshState();
    }

    // endregion OnEntityUpdatedListener

    /**
     * (Re)evaluates whether the lights list contains any lights and shows the placeholder screen if there are no lights.
     * Shows an ota dialog if lights need an ota after four seconds
     */
    private void refreshState() {
        if (adapter != null) {

            boolean emptyState = false;

            // Empty only when there are no groups and either no unconfigured lights or this is not
            // the default location; the default location with unconfigured lights but no groups is
            // not empty.
            if (adapter.groups.size() == 0) {
                emptyState = (adapter.unconfiguredLights == null || !LUID.DEFAULT_LOCATION_ID.equals(adapter.locationId));
            }
            showEmptyState(emptyState);

            boolean showOTADialog = false;

            // Iterates a copy of the adapter's lights and stops at the first one needing an OTA.
            ArrayList<Light> lights = new ArrayList<>(adapter.lights);
            for (Light light : lights) {
                showOTADialog = OTADialogFragment.needsOta(light);
                if (showOTADialog) {
                    break;
                }
            }

            if (showOTADialog) {
                // At most one message is pending, and none is queued after the dialog has been
                // shown.
                if (!otaDialogShown && !handler.hasMessages(1)) {
                    // Display the ota dialog in 4 seconds
                    handler.sendEmptyMessageDelayed(1, 4000);
                }
            } else {
                handler.removeMessages(1);
            }
        } else {
            // Without an adapter there is nothing to check, so any pending dialog is dropped and
            // the empty state shown.
            handler.removeMessages(1);
            showEmptyState(true);
        }
    }

    private void showEmptyState(boolean show) {
        if (!LUID.DEFAULT_LOCATION_ID.equals(locationId)) {
            // If we have no lights and the view was not initialised for the default group, bug out to the location fragment.
            if (show) {
                if (mainActivity != null) {
                    mainActivity.openLocation((LUID) null);
                }
            }
        } else if (show) {
            if (emptyView != null) {
                TextView explanationText = (TextView) ButterKnife.findById(emptyView, R.id.explanation);
                View virtualBulbButton = ButterKnife.findById(emptyView, R.id.btn_virtual_bulb);

                if (client == null) {
                    explanationText.setVisibility(View.GONE);
                    virtualBulbButton.setVisibility(View.GONE);
                } else if (lifxService != null && lifxService.directConnection) {
                    explanationText.setVisibility(View.VISIBLE);
                    explanationText.setText(R.string.empty_direct_connection);
                    virtualBulbButton.setVisibility(View.GONE);
                } else {
                    if (client.getLocations().size() > 1) {
                        explanationText.setVisibility(View.VISIBLE);
                        explanationText.setText(R.string.empty_has_locations);

                        virtualBulbButton.setVisibility(View.GONE);
                    } else if (lifxService != null && lifxService.wifiNetwork == null) {
                        explanationText.setVisibility(View.VISIBLE);
                        explanationText.setText(R.string.empty_has_no_wifi);

                        virtualBulbButton.setVisibility(View.GONE);
                    } else {
                        explanationText.setVisibility(View.VISIBLE);
                        explanationText.setText(R.string.empty_has_nothing);

                        virtualBulbButton.setVisibility(View.VISIBLE);
                        virtualBulbButton.setOnClickListener(this);
                    }
                }

                // The activity is only told about the empty state once the adapter exists.
                if (mainActivity != null && adapter != null) {
                    mainActivity.setEmptyState(true);
                }
            }
        } else {
            // Reached only for the default location when not empty.
            if (mainActivity != null) {
                mainActivity.setEmptyState(false);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Only the virtual bulb button, wired in showEmptyState, is handled.
        switch (v.getId()) {
            case R.id.btn_virtual_bulb:
                startActivity(new Intent(v.getContext(), VirtualBulbActivity.class));
                break;
        }
    }


    // region DismissCallback
    @Override
    public final boolean canDismiss(View v) {
        // Rows that map to an adapter item can be swiped; this relies on the adapter created in
        // onServiceBound.
        return adapter.getItemForView(v) != null;
    }

    @Override
    public final void onGroupExpand(int i) {
        // Rechecks the selection so a light inside the newly opened group gets marked.
        scrollToSelection(false);
    }
    // endregion DismissCallback

    // region LongClick
    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only offer editing if we are not in the default location
        if (LUID.DEFAULT_LOCATION_ID.equals(locationId)) {
            return false;
        }

        // Handle click on list item
        Object selected = parent.getItemAtPosition(position);

        // Positions include headers and the footer, so the item can be the Location from the
        // header row, or null for the footer.
        if (selected instanceof Light) {
            Light light = (Light) selected;

            // Lights open for editing only with a client and when supportsCyclopsGroups and
            // isOwnedByUser both hold; otherwise false leaves the long click unhandled.
            if (client != null && light.supportsCyclopsGroups() && ((Light) selected).isOwnedByUser()) {

                LifxApplication.getAnalytics(getActivity()).track("Opened Edit", null, new Object[]{"from", "leftdrawer"});
                // Show edit
                EditLightDialog.newInstance(parent.getContext(), client, locationId, (Light) selected, false).show(getFragmentManager(), "edit light");

                // Edit mode is considered to be handled
                return true;
            }
        } else if (selected instanceof Group) {
            if (client != null && GroupUtil.isEditable((Group) selected)) {
                LifxApplication.getAnalytics(getActivity()).track("Opened Edit", null, new Object[]{"from", "leftdrawer"});
                // Show edit
                EditGroupDialog.newInstance((Group) selected, false).show(getFragmentManager(), "edit group");

                // Edit mode is considered to be handled
                return true;
            }
        } else if (selected != null) {
            // Any other non-null item is the header's Location, opened for renaming.
            LifxApplication.getAnalytics(getActivity()).track("Opened Edit", null, new Object[]{"from", "leftdrawer"});
            RenameLocationDialog.newInstance((Location) selected).show(getFragmentManager(), "rename location");
            return true;
        }

        return false;
    }
    // endregion LongClick

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Drops any duplicate so the dialog opens once, and otaDialogShown stops
                // refreshState from scheduling it again.
                handler.removeMessages(1);

                otaDialogShown = true;
                OTADialogFragment.showDialog(getActivity(), false);
                break;
            default:
                return false;
        }
        return true;
    }
}
