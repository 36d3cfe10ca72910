/*
 * Carries an HSBKColor's hue, saturation, brightness and kelvin as a Parcelable, so the color can
 * pass through Android Parcels. It is built from an HSBKColor or from raw values, and toColor
 * builds a new HSBKColor from the stored fields. writeToParcel writes three floats and then an
 * int, and the Parcel constructor reads them back in that same order. CREATOR is what rebuilds
 * instances from a Parcel.
 */
package com.qualeno.app.controller.themes

import android.os.Parcel
import android.os.Parcelable
import com.qualeno.core.model.HSBKColor

class HSBKPortable : Parcelable {

    val hue: Float
    val saturation: Float
    val brightness: Float
    val kelvin: Int

    constructor(hsbk: HSBKColor) {
        this.hue = hsbk.hue
        this.saturation = hsbk.saturation
        this.brightness = hsbk.brightness
        this.kelvin = hsbk.kelvin
    }

    constructor(hue: Float, saturation: Float, brightness: Float, kelvin: Int) {
        this.hue = hue
        this.saturation = saturation
        this.brightness = brightness
        this.kelvin = kelvin
    }

    /**
     * The reads must follow writeToParcel's order (hue, saturation, brightness, kelvin), or the
     * fields get swapped values.
     */
    constructor(parcel: Parcel) {
        this.hue = parcel.readFloat()
        this.saturation = parcel.readFloat()
        this.brightness = parcel.readFloat()
        this.kelvin = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(destination: Parcel, flags: Int) {
        destination.writeFloat(this.hue)
        destination.writeFloat(this.saturation)
        destination.writeFloat(this.brightness)
        destination.writeInt(this.kelvin)
    }

    override fun toString(): String {
        // This joins the values with spaces, for example "0.5 1.0 0.8 3500".
        return java.lang.Float.toString(hue) + " " + saturation + " " + brightness + " " + kelvin
    }

    fun toColor(): HSBKColor {
        return HSBKColor(hue, saturation, brightness, kelvin)
    }

    /**
     * Two instances are equal only when all four fields match exactly.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj is HSBKPortable) {
            val other = obj as HSBKPortable?
            return this.hue == other!!.hue && this.saturation == other.saturation && this.brightness == other.brightness && this.kelvin == other.kelvin
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        // This combines the four fields with the usual multiply-by-31 step, adding kelvin as its
        // plain int value.
        var result = java.lang.Float.valueOf(hue).hashCode()
        result = 31 * result + java.lang.Float.valueOf(saturation).hashCode()
        result = 31 * result + java.lang.Float.valueOf(brightness).hashCode()
        result = 31 * result + Integer.valueOf(kelvin)!!
        return result
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcel looks up
     * by name.
     */
    companion object CREATOR : Parcelable.Creator<HSBKPortable> {
        override fun createFromParcel(parcel: Parcel): HSBKPortable {
            return HSBKPortable(parcel)
        }

        override fun newArray(size: Int): Array<HSBKPortable?> {
            return arrayOfNulls(size)
        }
    }
}
