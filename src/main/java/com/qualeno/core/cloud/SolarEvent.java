/*
 * Holds an immutable solar event description: latitude, longitude, offset and event name. All
 * fields are boxed, so any left null are omitted when Gson serializes the object, and the values
 * are not checked here.
 */
package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

public final class SolarEvent {
    @SerializedName("latitude")
    private final Float latitude;
    @SerializedName("longitude")
    private final Float longitude;
    @SerializedName("offset")
    private final Integer offset;
    @SerializedName("event")
    private final String event;

    public SolarEvent(Float latitude, Float longitude, Integer offset, String event) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.offset = offset;
        this.event = event;
    }

    public final Integer getOffset() {
        return this.offset;
    }

    public final String getEvent() {
        return this.event;
    }

    public final Float getLatitude() {
        return this.latitude;
    }

    public final Float getLongitude() {
        return this.longitude;
    }
}
