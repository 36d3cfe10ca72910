/*
 * Feeds an ExpandableListView with the groups of one location and their lights, each list sorted
 * by the supplied comparator. refresh() rebuilds the adapter's state from the Client: the
 * location's light collection, its sorted group list, an optional copy of the unconfigured
 * (default location) groups and an emptied per-group cache of sorted lights. Group rows start with
 * the location's groups. When unconfigured groups are present, one header row follows at index
 * groups.size(), and then those groups. Entity-update callbacks choose between a full refresh and
 * a plain redraw. Power toggles in the rows send power commands for the entity found by walking up
 * from the button to the view tagged with its id.
 */
package com.qualeno.app.list;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.qualeno.app.util.ColorUtil;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.PlaceholderEntity;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.command.UpdatePowerStateCommand;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.util.Log;
import com.qualeno.lifx.R;
import com.qualeno.lifx.effects.ReactiveEffectService;
import com.qualeno.lifx.service.EntityUpdateReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class LightsListAdapter extends BaseExpandableListAdapter implements CompoundButton.OnCheckedChangeListener, EntityUpdateReceiver.OnEntityUpdatedListener {

    /**
     * Sets how the unconfigured section is laid out: None shows no section, while AsGroup and
     * AsLights each add a header row with its own layout and view type, and AsLights also expands
     * that header whenever it is drawn.
     */
    public enum UnconfiguredDisplayMode {
        None, AsGroup, AsLights;
    }

    /**
     * Id returned by getGroupId for the unconfigured header row, which has no Group of its own; it
     * is created once per process.
     */
    private final static LUID unconfiguredGroupId = LUID.createUniqueLUID();

    /**
     * Orders LightEntities (groups/bulbs) by their names, treating a missing name as empty.
     */
    private final static Comparator<LightEntity> NAME_COMPARATOR = new Comparator<LightEntity>() {
        @Override
        public int compare(LightEntity lhs, LightEntity rhs) {
            String leftName = lhs.getName();
            String rightName = rhs.getName();
            if (leftName == null) {
                leftName = "";
            }
            if (rightName == null) {
                rightName = "";
            }
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
            // letters have lower code points; two unnamed entities compare equal.
            return leftName.compareTo(rightName);
        }
    };

    private final LUID locationId;

    private final Comparator<? super LightEntity> comparator;

    private final Client client;

    private LightCollection lightCollection;

    /**
     * Sorted in place by refresh, which replaces it only for locations other than the default one,
     * so it keeps its starting empty list while the adapter shows the default location.
     */
    private List<Group> groups = Collections.emptyList();

    /**
     * Null means there is no unconfigured section; when non-null, every position calculation
     * assumes a header row at groups.size() followed by these groups.
     */
    private List<Group> defaultGroups = null;

    /**
     * Filled lazily by loadGroupLights and emptied on each refresh; between refreshes a group's
     * cached list is reused, and getChildAt reloads it when an index runs past its end.
     */
    private final Map<LUID, List<Light>> lightsCache = new ArrayMap<>();

    private int groupLayoutId;

    private UnconfiguredDisplayMode unconfiguredMode = UnconfiguredDisplayMode.None;

    private int childLayoutId;

    private String title = null;

    public LightsListAdapter(Client client, LUID locationId, int groupLayoutId, int childLayoutId, Comparator<? super LightEntity> comparator) {
        super();

        // A null comparator falls back to NAME_COMPARATOR.
        if (comparator == null) {
            Timber.w("Using default comparator, localised defaults won't be used");
            this.comparator = NAME_COMPARATOR;
        } else {
            this.comparator = comparator;
        }

        this.client = client;
        this.groupLayoutId = groupLayoutId;
        this.childLayoutId = childLayoutId;
        this.locationId = locationId;

        // Called last because it reads client, locationId and comparator, which must already be
        // assigned.
        refresh();
    }

    private void refresh() {
        Location location = client.getLocation(locationId);
        // An unknown location id leaves no groups and an empty light collection, so the list shows
        // no location rows.
        if (location == null) {
            lightCollection = new LightCollection();
            groups = Collections.emptyList();

            Timber.w("No location with id: %s", locationId);
        } else {
            lightCollection = location.getLights();
            // For the default location its groups are not shown as normal rows; they can appear
            // only through defaultGroups.
            if (!LUID.DEFAULT_LOCATION_ID.equals(location.getId())) {
                groups = location.getGroups();
            }

            // This fixes the group positions used by every index-based method until the next
            // refresh.
            Collections.sort(groups, comparator);

            if (unconfiguredMode != UnconfiguredDisplayMode.None) {
                // This branch requires the client to return a default location. The size check and
                // the copy run while holding the collection's monitor, so code that updates it
                // under the same lock cannot change it partway through.
                Collection<Group> ungrouped = client.getLocation(LUID.DEFAULT_LOCATION_ID).getGroups();
                synchronized (ungrouped) {
                    // An empty collection becomes null rather than an empty list, so no header row
                    // is added; with two unconfigured groups, getGroupCount becomes groups.size()
                    // + 3.
                    if (ungrouped.size() == 0) {
                        defaultGroups = null;
                    } else {
                        defaultGroups = new ArrayList<>(ungrouped);
                    }
                }
            } else {
                defaultGroups = null;
            }
        }

        // Cleared every time because group membership or order may have changed since the lists
        // were cached.
        lightsCache.clear();
    }

    @Override
    public void onEntitiesUpdated(Collection<LUID> updatedEntityIds) {
        // A change to the location, to any of its groups or to the default location rebuilds
        // everything; otherwise only a change to a light shown here triggers a redraw, without a
        // refresh.
        boolean locationChanged = updatedEntityIds.contains(locationId);
        if (!locationChanged) {
            for (LightEntity group : groups) {
                if (updatedEntityIds.contains(group.getId())) {
                    locationChanged = true;
                    break;
                }
            }

            locationChanged = locationChanged || updatedEntityIds.contains(LUID.DEFAULT_LOCATION_ID);
        }

        if (locationChanged) {
            refresh();
            notifyDataSetChanged();
        } else {
            boolean shouldNotify = false;
            for (LUID id : updatedEntityIds) {
                // Only device ids found in this location's light collection count here; location
                // and group ids were handled above.
                if (id.isDeviceLUID() && lightCollection.get(id) != null) {
                    shouldNotify = true;
                    break;
                }
            }

            if (!shouldNotify) {
                Location unconfigured = client.getLocation(LUID.DEFAULT_LOCATION_ID);
                if (unconfigured != null) {
                    // Loops over a copy of the unconfigured lights rather than the collection
                    // returned by the location.
                    for (Light light : new ArrayList<>(unconfigured.getLights())) {
                        if (updatedEntityIds.contains(light.getId())) {
                            shouldNotify = true;
                            break;
                        }
                    }
                }
            }

            if (shouldNotify) {
                notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onScheduleUpdated(UpdateType type) {
    }

    @Override
    public void onSceneUpdated(UpdateType type) {
    }


    /**
     * Returns the packed position of a group or light, or 0xFFFFFFFFL, ExpandableListView's "no
     * position" value, when the entity is not shown. For a light, only the first group containing
     * it is checked in each section. For example, with three location groups, the second
     * unconfigured group is at group position 3 + 1 + 1 = 5.
     */
    public long getPackedPosition(LightEntity entity) {
        if (entity instanceof Group) {
            int groupPosition = groups.indexOf(entity);
            if (groupPosition >= 0) {
                return ExpandableListView.getPackedPositionForGroup(groupPosition);
            }

            if (defaultGroups != null && (groupPosition = defaultGroups.indexOf(entity)) >= 0) {
                // The offset skips the location groups and the header row.
                return ExpandableListView.getPackedPositionForGroup(groups.size() + 1 + groupPosition);
            }
        } else if (entity instanceof Light) {
            int idx, groupPosition = 0;

            for (Group g : groups) {
                if (g.getLights().contains(entity)) {
                    // The index comes from the cached sorted list, so it matches the order
                    // getChildView draws; if that list lacks the light, the search leaves the
                    // location groups and tries the unconfigured section.
                    if ((idx = getGroupLights(groupPosition).indexOf(entity)) >= 0) {
                        return ExpandableListView.getPackedPositionForChild(groupPosition, idx);
                    }

                    break;
                }

                groupPosition++;
            }

            if (defaultGroups != null) {
                for (int j = 0; j < defaultGroups.size(); j++) {
                    if (defaultGroups.get(j).getLights().contains(entity)) {
                        if ((idx = getGroupLights(groups.size() + 1 + j).indexOf(entity)) >= 0) {
                            return ExpandableListView.getPackedPositionForChild(groups.size() + 1 + j, idx);
                        }
                        break;
                    }
                }
            }
        }

        return 0xFFFFFFFFL;
    }

    @Override
    public int getGroupCount() {
        // Without unconfigured groups this is just the location's groups; otherwise it adds one
        // header row plus the unconfigured groups, for example 4 + 1 + 2 = 7.
        if (defaultGroups == null) {
            return groups.size();
        }

        return groups.size() + 1 + defaultGroups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // The header row never has children.
        if (i == groups.size() && defaultGroups != null) {
            return 0;
        }

        return (i > groups.size() && defaultGroups != null) ? getGroupAt(i).getLights().size() : getGroupAt(i).getLights().size();
    }

    /**
     * Positions below groups.size() map to groups, and the header row maps to null. Later
     * positions index defaultGroups from groups.size() + 1, so with 3 groups, position 5 is
     * defaultGroups.get(1). Without unconfigured groups, positions at or past groups.size() also
     * give null.
     */
    public Group getGroupAt(int i) {
        Group ret = null;

        if (i == groups.size() && defaultGroups != null) {
            // the unconfigured header row has no group
        } else {
            if (i > groups.size() && defaultGroups != null) {
                ret = defaultGroups.get(i - (1 + groups.size()));
            } else {
                if (i < groups.size()) {
                    ret = groups.get(i);
                }
            }
        }

        return ret;
    }

    public List<Light> getGroupLights(int i) {
        return loadGroupLights(i, false);
    }

    /**
     * i must be a row that has a Group, because the header row's null group would fail on getId.
     * forceReload ignores the cached list and replaces it with a freshly copied and sorted one.
     */
    private List<Light> loadGroupLights(int i, boolean forceReload) {
        List<Light> ret;
        Group g = getGroupAt(i);

        ret = forceReload ? null : lightsCache.get(g.getId());

        if (ret == null) {
            ret = new ArrayList<>(getGroupAt(i).getLights());
            Collections.sort(ret, comparator);
            lightsCache.put(g.getId(), ret);
        }

        return ret;
    }

    public LightEntity getChildAt(int i, int i2) {
        List<Light> group = getGroupLights(i);

        // A short cached list may mean the group gained lights after it was cached, so it is
        // reloaded once. If it is still too short, the list is told to redraw and a
        // PlaceholderEntity is returned so the current row can still be built.
        if (i2 >= group.size()) {
            group = loadGroupLights(i, true);

            if (i2 >= group.size()) {
                notifyDataSetChanged();
                return new PlaceholderEntity();
            }
        }

        return group.get(i2);
    }

    @Override
    public long getGroupId(int i) {
        long ret;

        // The header row reports the shared unconfiguredGroupId, and every other row uses its
        // Group's id; hasStableIds depends on these ids.
        if (i == groups.size() && defaultGroups != null) {
            ret = unconfiguredGroupId.toLong();
        } else {
            ret = getGroupAt(i).getId().toLong();
        }

        return ret;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChildAt(groupPosition, childPosition).getId().toLong();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int i, boolean expanded, View view, ViewGroup viewGroup) {
        // Type 0 is a normal group row, and types 1 and 2 are the header row; getGroupTypeCount
        // returns 3 so recycled views are reused only for rows of the same type.
        int groupType = getGroupType(i);

        switch(groupType) {
            case 0: {
                Group group;

                if (view == null) {
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(groupLayoutId, viewGroup, false);
                }

                group = getGroupAt(i);
                bindEntity(view, group);

                updateGroupCount(view, group.getLights().size(), expanded);
                break;
            }
            case 1:
            case 2: {
                ToggleButton powerBtn;

                if (view == null) {
                    int layout = groupLayoutId;

                    // The header layout is swapped only when the caller uses the standard group
                    // layout; any other group layout is also used for the header.
                    if (groupLayoutId == R.layout.list_item_group) {
                        switch (unconfiguredMode) {
                            case AsGroup:
                                layout = R.layout.list_item_group_current_network;
                                break;
                            case AsLights:
                                layout = R.layout.list_item_group_current_network_divider;
                                break;
                        }
                    }

                    view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);

                    // When this adapter shows the default location itself, the divider header is
                    // hidden.
                    if (locationId.equals(LUID.DEFAULT_LOCATION_ID) && layout == R.layout.list_item_group_current_network_divider) {
                        view.setVisibility(View.GONE);
                    }
                }

                powerBtn = ButterKnife.findById(view, com.qualeno.app.R.id.btn_power);

                // Binds the header to the default location, which also tags the view with that
                // location's id for findEntityForView.
                bindEntity(view, client.getLocation(LUID.DEFAULT_LOCATION_ID));

                // Only the expand icon from this call stays visible, because the lines below
                // overwrite text1 with the Wi-Fi SSID and text2 with the number of unconfigured
                // lights.
                updateGroupCount(view, defaultGroups.size(), expanded);

                TextView title = ButterKnife.findById(view, android.R.id.text1);
                if (title != null) {
                    title.setText(DisplayUtil.getWifiSsid(viewGroup.getContext()));
                }

                TextView bulbCount = ButterKnife.findById(view, android.R.id.text2);
                if (bulbCount != null) {
                    bulbCount.setText(String.format("(%d)", client.getLocation(LUID.DEFAULT_LOCATION_ID).getLights().size()));
                }

                // In AsLights mode the header expands itself every time it is drawn.
                if (unconfiguredMode == UnconfiguredDisplayMode.AsLights && viewGroup instanceof ExpandableListView) {
                    ((ExpandableListView) viewGroup).expandGroup(i);
                }

                break;
            }
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean b, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(childLayoutId, viewGroup, false);
        }

        bindEntity(view, getChildAt(groupPosition, childPosition));

        return view;
    }

    /**
     * Both views are optional in the row layout, and a missing one is skipped.
     */
    private void updateGroupCount(View view, int count, boolean expanded) {
        TextView bulbCount = ButterKnife.findById(view, android.R.id.text2);
        if (bulbCount != null) {
            bulbCount.setText(String.format("(%d)", count));
        }

        ImageView thumb = ButterKnife.findById(view, android.R.id.icon);
        if (thumb != null) {
            thumb.setImageResource(expanded ? R.drawable.ic_group_expanded : R.drawable.ic_group);
        }
    }

    public void bindEntity(View view, LightEntity entity) {
        if (entity != null) {
            bindTarget(view, entity, entity.getLightTarget());
        }
    }

    private void bindTarget(View view, LightEntity entity, LightTarget target) {
        if (entity != null) {
            // findEntityForView reads this tag when a power button in the row is toggled.
            view.setTag(com.qualeno.app.R.id.tag_target, entity.getId());

            if (target == null) {
                target = entity.getLightTarget();
            }

            TextView nameText = ButterKnife.findById(view, android.R.id.text1);
            if (nameText != null) {
                nameText.setText(DisplayUtil.getEntityDisplayName(view.getContext(), entity));
            }

            // Only collection targets show a count; for example, a group of 4 lights shows "(4)".
            if (target instanceof LightCollection) {
                TextView bulbCount = ButterKnife.findById(view, android.R.id.text2);
                if (bulbCount != null) {
                    bulbCount.setText(String.format("(%d)", ((LightCollection)target).size()));
                }
            }
        }

        if (target != null) {
            View colorIndicator = ButterKnife.findById(view, com.qualeno.app.R.id.color_indicator);
            if (colorIndicator != null) {
                colorIndicator.setBackgroundColor(ColorUtil.hsbkToColor(target.getColor(), 0.4f, 1.0f));
            }

            ToggleButton powerBtn = ButterKnife.findById(view, com.qualeno.app.R.id.btn_power);
            if (powerBtn != null) {
                powerBtn.setEnabled(DisplayUtil.isTargetReachable(target));
                powerBtn.setChecked(DisplayUtil.isPoweredOn(target));
                // The listener is attached after setChecked. On a recycled row, a listener from an
                // earlier bind may still be set, so setChecked can reach onCheckedChanged, which
                // ignores the change because the button is not pressed.
                powerBtn.setOnCheckedChangeListener(this);
            }
        }
    }

    @Override
    public boolean isChildSelectable(int i, int i2) {
        return true;
    }
    @Override
    public int getGroupTypeCount() {
        return 3;
    }

    @Override
    public int getGroupType(int i) {
        // Every row is type 0 except the header row, which exists only while defaultGroups is
        // non-null.
        int ret = 0;

        if (i == groups.size() && defaultGroups != null) {
            switch (unconfiguredMode) {
                case AsGroup:
                    ret = 1;
                    break;
                case AsLights:
                    ret = 2;
                    break;
            }
        }

        return ret;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d("Button View id pressed!");
        // Ignores changes made in code, such as setChecked during binding, and acts only on user
        // presses.
        if (!buttonView.isPressed()) {
            return;
        }

        LightEntity entity = findEntityForView(buttonView);
        if (entity != null) {
            final Context appContext = buttonView.getContext();

            // Any reactive effect running for this location and entity is stopped before the power
            // state command is sent.
            ReactiveEffectService.sendStopRequest(appContext, locationId, entity, false);
            new UpdatePowerStateCommand(entity.getLightTarget(), PowerState.fromBoolean(isChecked)).execute();
        }
    }

    /**
     * Climbs from the given view through its parents until one carries a LUID tag or a ListView is
     * reached. The id is then looked up in this location, then among unconfigured entities, and
     * finally as the default location itself, which is how the header row's power button resolves.
     */
    public LightEntity findEntityForView(View view) {
        LightEntity light = null;
        LUID luid = null;
        do {
            Object target = view.getTag(com.qualeno.app.R.id.tag_target);
            if(target instanceof LUID){
                luid = (LUID) target;
            }
            else{
                view = (View)view.getParent();
            }
        } while(luid == null && !((view instanceof ListView)));

        if (luid != null) {
            light = client.getLightEntity(locationId, luid);

            if (light == null && defaultGroups != null) {
                light = client.getLightEntity(LUID.DEFAULT_LOCATION_ID, luid);
            }
            if (light == null && luid.equals(LUID.DEFAULT_LOCATION_ID)) {
                light = client.getLocation(luid);
            }
        }

        return light;
    }

    @Override
    public Object getChild(int i, int i2) {
        return getChildAt(i, i2);
    }

    @Override
    public Object getGroup(int i) {
        return getGroupAt(i);
    }

}
