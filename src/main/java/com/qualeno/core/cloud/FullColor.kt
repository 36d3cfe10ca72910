/*
 * Copies the four HSBK components of a color into nullable fields that Gson serializes under the
 * keys hue, saturation, kelvin and brightness.
 */
package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName
import com.qualeno.core.model.HSBKColor

class FullColor(color: HSBKColor) {
    @SerializedName("hue")
    val hue: Float? = color.hue
    @SerializedName("saturation")
    val saturation: Float? = color.saturation
    @SerializedName("kelvin")
    val kelvin: Int? = color.kelvin
    @SerializedName("brightness")
    val brightness: Float? = color.brightness
}
