package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

/**
 * Colour as hue, saturation and kelvin, mapped to those JSON keys. Boxed types let each field stay
 * null when its key is absent.
 */
public final class CloudDeviceColor {

    @SerializedName("hue")
    private Float hue;

    @SerializedName("saturation")
    private Float saturation;

    @SerializedName("kelvin")
    private Integer kelvin;

    public CloudDeviceColor()
    {
    }

    /**
     * Gets the hue component of the color.
     * @return The hue component of the color.
     */
    public final Float getHue() {
        return hue;
    }

    /**
     * Sets the hue component of the color.
     * @param hue The hue component.
     */
    public final void setHue(Float hue) {
        this.hue = hue;
    }

    /**
     * Gets the saturation value of the color.
     * @return The saturation value of the color.
     */
    public final Float getSaturation() {
        return saturation;
    }

    /**
     * Sets the saturation value of the color.
     * @param saturation The saturation value.
     */
    public final void setSaturation(Float saturation) {
        this.saturation = saturation;
    }

    /**
     * Gets the kelvin value of the color.
     * @return The kelvin value of the color.
     */
    public final Integer getKelvin() {
        return kelvin;
    }

    /**
     * Sets the kelvin value of the color.
     * @param kelvin The kelvin value.
     */
    public final void setKelvin(Integer kelvin) {
        this.kelvin = kelvin;
    }

}
