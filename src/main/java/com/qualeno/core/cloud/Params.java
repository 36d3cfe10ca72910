/*
 * Holds immutable request parameters that Gson serializes under the names given in
 * @SerializedName. Every field uses a boxed or reference type, so any value left null is omitted
 * by Gson's default settings and only the supplied parameters appear in the JSON.
 */
package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

public final class Params {
    @SerializedName("duration")
    private final Integer duration;
    @SerializedName("operation")
    private final String operation;
    @SerializedName("selector")
    private final String selector;
    @SerializedName("brightness")
    private final Float brightness;
    @SerializedName("color")
    private final String color;
    @SerializedName("power")
    private final String power;
    @SerializedName("infrared")
    private final Float infrared;

    /**
     * Order matters: brightness and infrared are both Float, and operation, selector, color and
     * power are all String. Swapped arguments of the same type still compile and are sent under
     * the wrong keys.
     */
    public Params(Integer duration, String operation, String selector, Float brightness, String color, String power, Float infrared) {
        this.duration = duration;
        this.operation = operation;
        this.selector = selector;
        this.brightness = brightness;
        this.color = color;
        this.power = power;
        this.infrared = infrared;
    }

    public final Integer getDuration() {
        return this.duration;
    }

    public final String getOperation() {
        return this.operation;
    }

    public final String getSelector() {
        return this.selector;
    }

    public final Float getBrightness() {
        return this.brightness;
    }

    public final String getColor() {
        return this.color;
    }

    public final String getPower() {
        return this.power;
    }

    public final Float getInfrared() {
        return this.infrared;
    }
}
