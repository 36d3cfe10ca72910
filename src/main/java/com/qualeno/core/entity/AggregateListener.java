/*
 * Funnels change events from locations, groups and lights into a single OnEntityUpdatedListener.
 * When a location or group is added, this object subscribes itself to every entity beneath it, so
 * events from nested groups and lights keep arriving. Removal unsubscribes the same subtree. Each
 * event ends in onEntityUpdated for the affected entity, and membership changes also report the
 * parent.
 */
package com.qualeno.core.entity;

import com.qualeno.core.Client;
import com.qualeno.core.OnEntityUpdatedListener;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;

public class AggregateListener implements Client.LocationUpdateListener, Group.GroupListener, Light.LightListener, Location.LocationListener {

    private final OnEntityUpdatedListener mListener;

    public AggregateListener(OnEntityUpdatedListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onLocationWasAdded(Location location) {
        //listen for updates to group members etc so we can update view appropriately
        location.addListener(this);
        // Only groups and lights present at this moment are subscribed. A light added later still
        // arrives through onLightAdded, because its group already carries this listener.
        for (Group g : location.getGroups()) {
            g.addListener(this);
            for (Light l : g.getLights()) {
                l.addListener(this);
            }
        }
        // The location is reported only after the subscriptions are in place.
        mListener.onEntityUpdated(location);
    }

    @Override
    public void onLocationWasRemoved(Location location) {
        // A null location is ignored, and no update is sent.
        if (location != null) {
            location.removeListener(this);
            for (Group g : location.getGroups()) {
                g.removeListener(this);
                for (Light l : g.getLights()) {
                    l.removeListener(this);
                }
            }
            // The location is still reported after unsubscribing, so views can drop it.
            mListener.onEntityUpdated(location);
        }
    }

    @Override
    public void onNameWasUpdated(Location location, String name) {
        mListener.onEntityUpdated(location);
    }

    @Override
    public void onGroupWasAdded(Location location, Group g) {
        g.addListener(this);
        for (Light l : g.getLights()) {
            l.addListener(this);
        }
        // Both the location and the new group are reported, so views of either refresh.
        mListener.onEntityUpdated(location);
        mListener.onEntityUpdated(g);
    }

    @Override
    public void onGroupWasRemoved(Location location, Group g) {
        // A null group is ignored, and no update is sent.
        if (g != null) {
            g.removeListener(this);
            for (Light l : g.getLights()) {
                l.removeListener(this);
            }

            mListener.onEntityUpdated(location);
            mListener.onEntityUpdated(g);
        }
    }

    @Override
    public void onNameUpdated(Group group, String name) {
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onLightAdded(Group group, Light l) {
        // The light is subscribed before any report. When group is null, only the light itself is
        // reported.
        l.addListener(this);
        if (group != null) {
            mListener.onEntityUpdated(group);
        }
        mListener.onEntityUpdated(l);
    }

    @Override
    public void onLightRemoved(Group group, Light l) {
        l.removeListener(this);
        if (group != null) {
            mListener.onEntityUpdated(group);
        }
        mListener.onEntityUpdated(l);
    }

    @Override
    public void onColorChanged(Group group, HSBKColor color) {
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onPowerStateChanged(Group group, PowerState state) {
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onReachableCountChanged(Group group, int reachableCount) {
        mListener.onEntityUpdated(group);
    }

    @Override
    public void onPropertyChanged(Light light, String key, Object oldValue, Object newValue, PropertySource source) {
        // Every property change reports the light, whatever the key, values or source.
        mListener.onEntityUpdated(light);
    }
}
