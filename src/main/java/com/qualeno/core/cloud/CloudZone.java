/*
 * Holds one zone's colour state, mapped by Gson from JSON keys of the same names: hue, saturation,
 * brightness, kelvin and the zone index. Every field has a plain getter and setter, and primitive
 * fields absent from the JSON stay 0 after parsing.
 */
package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

public final class CloudZone {
    @SerializedName("brightness")
    private float brightness;
    @SerializedName("hue")
    private float hue;
    @SerializedName("kelvin")
    private float kelvin;
    @SerializedName("saturation")
    private float saturation;
    /**
     * Identifies which zone these values belong to.
     */
    @SerializedName("zone")
    private int zone;

    public final float getHue() {
        return this.hue;
    }

    public final void setHue(float hue) {
        this.hue = hue;
    }

    public final float getSaturation() {
        return this.saturation;
    }

    public final void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public final float getBrightness() {
        return this.brightness;
    }

    public final void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public final float getKelvin() {
        return this.kelvin;
    }

    public final void setKelvin(float kelvin) {
        this.kelvin = kelvin;
    }

    public final int getZone() {
        return this.zone;
    }

    public final void setZone(int zone) {
        this.zone = zone;
    }
}
