package com.qualeno.core.entity;

import com.qualeno.core.entity.scheduling.IScheduleManagerKt;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named set of lights in a location. Events from its LightCollection are re-sent to its own
 * listeners with the group as the source.
 */
public class Group implements LightEntity {

    /**
     * Copy-on-write lets listeners add or remove themselves during a callback. Each loop iterates
     * over a snapshot.
     */
    private final CopyOnWriteArrayList<GroupListener> mListeners = new CopyOnWriteArrayList<>();
    private final LightCollection mLights = new LightCollection();
    public interface GroupListener {
        void onNameUpdated(Group group, String name);

        /**
         * A light has been added to this group.
         *
         * @param group The group that has changed
         * @param light The light that was added.
         */
        void onLightAdded(Group group, Light light);

        /**
         * A light has been removed from this group.
         *
         * @param group The group that has changed
         * @param light The light that was removed.
         */
        void onLightRemoved(Group group, Light light);

        /**
         * The color of the group has changed, forwarded from the light collection
         *
         * @param group the group that changed color
         * @param newColor the new color
         */
        void onColorChanged(Group group, HSBKColor newColor);

        /**
         * The power state of the group has changed, forwarded from the light collection
         *
         * @param group the group whose power state changed
         * @param newState the new state
         */
        void onPowerStateChanged(Group group, PowerState newState);

        /**
         * The number of lights reachable has changed
         *
         * @param group the group whose reachable count changed
         * @param newCount the new count
         */
        void onReachableCountChanged(Group group, int newCount);
    }

    /**
     * Relays each collection event to every GroupListener, substituting this group for the
     * collection.
     */
    private final LightCollection.LightCollectionListener listener = new LightCollection.LightCollectionListener() {
        @Override
        public void onLightAdded(LightCollection list, Light l) {
            for (GroupListener groupListener : mListeners) {
                groupListener.onLightAdded(Group.this, l);
            }
        }

        @Override
        public void onLightRemoved(LightCollection list, Light l) {
            for (GroupListener groupListener : mListeners) {
                groupListener.onLightRemoved(Group.this, l);
            }
        }

        @Override
        public void onColorChanged(LightCollection list, HSBKColor newColor) {
            for (GroupListener groupListener : mListeners) {
                groupListener.onColorChanged(Group.this, newColor);
            }
        }

        @Override
        public void onPowerStateChanged(LightCollection list, PowerState newState) {
            for (GroupListener groupListener : mListeners) {
                groupListener.onPowerStateChanged(Group.this, newState);
            }
        }

        @Override
        public void onReachableCountChanged(LightCollection list, int newCount) {
            for (GroupListener groupListener : mListeners) {
                groupListener.onReachableCountChanged(Group.this, newCount);
            }
        }
    };
    private String mName;
    private LUID mId;
    private Location mLocation;
    private long mNameTimeStamp = 0;

    public Group(LUID id, String name, Location location) {
        mLocation = location;
        mName = name;
        mId = id;
        // Subscribed once here. mLights is final, so this subscription stays valid for the group's
        // lifetime.
        mLights.addListener(listener);
    }



    public void addListener(GroupListener l) {
        // The contains check keeps a listener from being registered twice, so each event reaches
        // it once.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public boolean getHasMultiZones() {
        return false;
    }

    public void removeListener(GroupListener l) {
        mListeners.remove(l);
    }

    public LightCollection getLights() {
        return mLights;
    }

    public String getName() {
        return mName;
    }


    public LUID getId() {
        return mId;
    }

    public String getSelectorName() {
        // For example, this gives "group_id:" followed by the id's toString.
        return String.format("group_id:%s", getId().toString());
    }

    public Location getLocation() {
        return mLocation;
    }

    @Override
    public LightCollection getLightTarget() {
        return getLights();
    }

    @Override
    public boolean getDayDuskEnabled() {
        return IScheduleManagerKt.dayDuskEnabled(this);
    }

    @Override
    public boolean getDayDuskEnabledOrInherited() {
        return IScheduleManagerKt.dayDuskEnabledOrInherited(this);
    }

    void setNameInternal(String value, long timestamp) {
        // Names are last-writer-wins by timestamp. The same name only advances the timestamp, with
        // no notification. A different name applies only with a strictly newer timestamp: after
        // stamp 100, another 100 is ignored and 101 applies.
        if (value != null && value.equals(mName)) {
            if (timestamp > mNameTimeStamp)
                mNameTimeStamp = timestamp;
        } else {
            if (timestamp > mNameTimeStamp) {
                mNameTimeStamp = timestamp;
                mName = value;
                onGroupNameUpdated(mName);
            }
        }
    }

    private void onGroupNameUpdated(String name) {
        for (GroupListener gl :
                mListeners) {
            gl.onNameUpdated(Group.this, name);
        }
    }

    @Override
    public int hashCode() {
        // Uses the id. Since equals is identity-based, equal groups always share a hash.
        return mId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by identity only, so two Group objects with the same id are not equal.
        if (obj != null && obj instanceof Group) {
            Group other = (Group) obj;
            if (this == other) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
