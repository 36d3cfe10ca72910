/*
 * Pairs a zone list with a count read from the "count" key. The count is stored as received and is
 * not computed from the size of zones.
 */
package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class CloudZones {
    @SerializedName("count")
    private int count;
    @SerializedName("zones")
    private List<CloudZone> zones;

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final List<CloudZone> getZones() {
        return this.zones;
    }

    public final void setZones(List<CloudZone> zones) {
        this.zones = zones;
    }
}
