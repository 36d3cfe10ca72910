/*
 * Holds one location's name, groups and lights, and notifies registered LocationListener objects
 * when the name changes or a group is added or removed. Name updates are ordered by timestamp, so
 * an older update never replaces a newer one. Group changes go through synchronized methods that
 * edit mGroups and then call the listeners on the calling thread.
 */
package com.qualeno.core.entity;

import com.qualeno.core.entity.scheduling.IScheduleManagerKt;

import java.util.ArrayList;

public class Location implements LightEntity {

    public static interface LocationListener {
        void onNameWasUpdated(Location loc, String name);

        void onGroupWasAdded(Location loc, Group group);

        void onGroupWasRemoved(Location loc, Group group);
    }

    /**
     * Listeners are added without duplicates and called in registration order.
     */
    private final ArrayList<LocationListener> mListeners = new ArrayList<Location.LocationListener>();

    private String mName;
    private LUID mID;
    private LUID mOwnerAccountID;
    public final boolean isOwnedByUser;
    private final LightCollection mLights = new LightCollection();
    private final ArrayList<Group> mGroups = new ArrayList<Group>();

    /**
     * Timestamp of the newest accepted name; it starts at 0, so the first update needs a positive
     * timestamp.
     */
    private long mNameTimeStamp = 0;


    public Location(LUID ownerAccountId, LUID locId, String locName, Boolean ownedByUser) {
        isOwnedByUser = ownedByUser;
        mOwnerAccountID = ownerAccountId;
        mID = locId;
        mName = locName;
    }

    public LightCollection getLights() {
        return mLights;
    }

    public ArrayList<Group> getGroups() {
        // A shallow copy, so callers can iterate while groups change; the Group objects themselves
        // are shared.
        return (ArrayList<Group>) mGroups.clone();
    }

    public synchronized Group getGroup(LUID groupId) {
        for (Group grp : mGroups) {
            if (grp.getId().equals(groupId)) return grp;
        }
        return null;
    }

    public LUID getOwnerAccountID() {
        return mOwnerAccountID;
    }

    public synchronized Group getGroupByName(String name) {
        for (Group group : mGroups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    public Light getLight(LUID lightId) {
        return mLights.get(lightId);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public LUID getId() {
        return mID;
    }

    @Override
    public String getSelectorName() {
        return String.format("location_id:%s", getId().toString());
    }

    @Override
    public LightCollection getLightTarget() {
        return getLights();
    }


    public void addListener(Location.LocationListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(Location.LocationListener listener) {
        mListeners.remove(listener);
    }

    void setNameInternal(String name, long timestamp) {
        // A matching name only advances the timestamp, without notifying. For example, with name A
        // at 100: (A,150) moves the timestamp to 150, (B,120) is dropped as older, and (B,200)
        // stores B and notifies. A null name can also be stored.
        if (name != null && name.equals(mName)) {
            if (timestamp > mNameTimeStamp) {
                mNameTimeStamp = timestamp;
            }
        } else if (timestamp > mNameTimeStamp) {
            mNameTimeStamp = timestamp;
            mName = name;
            onNameWasUpdated(name);
        }
    }

    public synchronized void addGroupInternal(Group grp) {
        if (!mGroups.contains(grp)) {
            mGroups.add(grp);
            onGroupWasAdded(grp);
        }
    }

    public synchronized void removeGroupInternal(Group grp) {
        // Listeners are notified even when the group was not in the list.
        mGroups.remove(grp);
        onGroupWasRemoved(grp);
    }

    private void onNameWasUpdated(String name) {
        for (Location.LocationListener l : mListeners) {
            l.onNameWasUpdated(this, name);
        }
    }

    private void onGroupWasAdded(Group grp) {
        for (Location.LocationListener l : mListeners) {
            l.onGroupWasAdded(this, grp);
        }
    }

    private void onGroupWasRemoved(Group grp) {
        for (Location.LocationListener l : mListeners) {
            l.onGroupWasRemoved(this, grp);
        }
    }

    public void removeEmptyGroups() {
        // Loops over a copy because removeGroupInternal edits mGroups during the loop.
        ArrayList<Group> groups = new ArrayList<>(mGroups);
        for (Group group : groups) {
            LightCollection lights = group.getLights();
            if (lights.isEmpty()) {
                removeGroupInternal(group);
            }
        }
    }

    @Override
    public boolean getHasMultiZones() {
        return false;
    }

    @Override
    public boolean getDayDuskEnabled() {
        return IScheduleManagerKt
                .dayDuskEnabled(this);
    }

    @Override
    public boolean getDayDuskEnabledOrInherited() {
        // Gives the same value as getDayDuskEnabled.
        return IScheduleManagerKt
                .dayDuskEnabled(this);
    }

    @Override
    public int hashCode() {
        return mID.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Identity comparison while hashCode uses mID, so two instances with the same ID are
        // unequal but hash alike.
        return obj != null && obj instanceof Location && this == obj;
    }
}
