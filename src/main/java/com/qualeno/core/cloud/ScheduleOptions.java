/*
 * Holds immutable schedule timing options that Gson maps to the keys recurrence, time, timezone
 * and solar_event. Null fields are left out of serialized JSON by Gson's defaults.
 */
package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

public final class ScheduleOptions {
    @SerializedName("recurrence")
    private final Recurrence recurrence;
    @SerializedName("time")
    private final String time;
    /**
     * Serialized as "timezone" although the field is named timeZone.
     */
    @SerializedName("timezone")
    private final String timeZone;
    @SerializedName("solar_event")
    private final SolarEvent solarEvent;

    public ScheduleOptions(Recurrence recurrence, String time, String timeZone, SolarEvent solarEvent) {
        this.recurrence = recurrence;
        this.time = time;
        this.timeZone = timeZone;
        this.solarEvent = solarEvent;
    }

    public final Recurrence getRecurrence() {
        return this.recurrence;
    }

    public final String getTime() {
        return this.time;
    }

    public final String getTimeZone() {
        return this.timeZone;
    }

    public final SolarEvent getSolarEvent() {
        return this.solarEvent;
    }
}
