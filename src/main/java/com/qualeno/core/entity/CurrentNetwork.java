/*
 * A Location for the default user and location, named "Current Network". It also holds two
 * built-in groups outside the normal group set: a combined legacy/unconfigured group and a guest
 * group. setUpSpecialCaseGroups must run before the two getters return groups or getGroup can find
 * them. getGroup asks the base Location first and falls back to these built-in groups.
 */
package com.qualeno.core.entity;

import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CurrentNetwork extends Location {

    public static final String CURRENT_NETWORK_NAME = "Current Network";

    public static final String GUEST_GROUP_NAME = "Guest";

    public static final String COMBINED_GROUP_NAME = "Legacy + Unconfigured";

    /**
     * Of the four fixed ids, only the combined and guest ones get Group instances in this class.
     */
    private static final String LEGACY_UNCONFIG_COMBINED_HEX_LUID = "06000000000000000000000000000005";
    public static final LUID LEGACY_UNCONFIG_COMBINED_ID = new LUID(LEGACY_UNCONFIG_COMBINED_HEX_LUID);

    private static final String LEGACY_HEX_LUID = "06000000000000000000000000000003";
    public static final LUID LEGACY_GROUP_ID = new LUID(LEGACY_HEX_LUID);

    private static final String UNCONFIGURED_HEX_LUID = "06000000000000000000000000000004";
    public static final LUID UNCONFIGURED_GROUP_ID = new LUID(UNCONFIGURED_HEX_LUID);

    private static final String GUEST_HEX_LUID = "06000000000000000000000000000006";
    public static final LUID GUEST_GROUP_ID = new LUID(GUEST_HEX_LUID);

    /**
     * Each call to setUpSpecialCaseGroups appends to this list, so a second call adds duplicate
     * entries. getGroup returns the first match.
     */
    public final List<Group> GENERAL_GROUPS = new ArrayList<>();
    private Group unconfiguredLights;
    private Group guestLights;

    private IGroupManager mGroupManager;

    public CurrentNetwork(GroupManager groupManager) {
        super(LUID.DEFAULT_USER_ID, LUID.DEFAULT_LOCATION_ID, CURRENT_NETWORK_NAME, false);
        mGroupManager = groupManager;
    }

    /**
     * Creates the combined legacy / unconfigured group and the guest group in the default location
     */
    void setUpSpecialCaseGroups() {
        // Both groups take their location from the manager's lookup of the default location id,
        // not from this object.
        unconfiguredLights = new Group(LEGACY_UNCONFIG_COMBINED_ID, COMBINED_GROUP_NAME, mGroupManager.getLocation(LUID.DEFAULT_LOCATION_ID));
        guestLights = new Group(GUEST_GROUP_ID, GUEST_GROUP_NAME, mGroupManager.getLocation(LUID.DEFAULT_LOCATION_ID));

        GENERAL_GROUPS.add(unconfiguredLights);
        GENERAL_GROUPS.add(guestLights);
    }

    public Group getUnconfiguredLights() {
        return unconfiguredLights;
    }

    public Group getGuestGroup() {
        return guestLights;
    }

    @Override
    public Group getGroup(LUID id) {
        // The base lookup wins. For example, GUEST_GROUP_ID, when absent from the base groups,
        // resolves to guestLights from GENERAL_GROUPS.
        Group g = super.getGroup(id);
        if (g == null) {
            for (Group group : GENERAL_GROUPS) {
                if (group.getId().equals(id)) {
                    return group;
                }
            }
        } else {
            return g;
        }
        return null;
    }

    @Override
    public void addGroupInternal(Group group) {
        Log.d("Added Group %s", group.getName());
        super.addGroupInternal(group);
    }

    @Override
    public void removeGroupInternal(Group group) {
        Log.d("Removed Group %s", group.getName());
        super.removeGroupInternal(group);
    }

    public boolean hasMultiZones() {
        // Always false for this location.
        return false;
    }
}
