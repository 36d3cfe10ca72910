/*
 * Converts between HSBKColor and share-link text, both built on the shareColorUrl string resource
 * and shaped as base/hue,saturation,brightness with an optional kelvin. toShareUrl writes this
 * format and parseShareColor reads it back, including from the clipboard. It also wraps radians
 * into a hue and rejects NaN components.
 */
@file:JvmName("ColorExtensionsKt")

package com.qualeno.extensions

import android.content.ClipboardManager
import android.content.Context
import com.qualeno.core.model.HSBKColor
import com.qualeno.lifx.R
import java.util.Locale

fun radiansToHue(radians: Float) : Float {
    var hue = Math.toDegrees(radians.toDouble()).toFloat()
    // Only one correction is applied. Example: -π/2 gives -90, which becomes 270.
    if (hue < 0) hue += 360f else if (hue > 360) hue -= 360f
    return hue
}

fun Context.readColorFromClipboard() : HSBKColor? {
    //Parse a shared color link from the android clipboard
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    return clipboard.primaryClip?.let {
        if (it.itemCount > 0) {
            val item = it.getItemAt(0)
            // This return exits the whole function, and an empty clip falls through to null.
            return item.text?.toString()?.parseShareColor(this)
        }
        null
    }
}

fun String.parseShareColor(context: Context) : HSBKColor? {
    val deeplink = context.resources.getString(R.string.shareColorUrl)
    if (this.startsWith(deeplink)) {
        val path = this.replace("$deeplink/", "")
        val values = path.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Kelvin stays 0 when the fourth field is missing or is not an integer.
        var kelvin = 0
        if (values.size > 3) {
            try {
                kelvin = values[3].toInt()
            } catch (e: NumberFormatException) {
            }
        }
        // Fewer than three fields throws an index exception, which yields null like a bad number.
        try {
            return HSBKColor(values[0].toFloat(), values[1].toFloat(), values[2].toFloat(), kelvin)
        } catch (e: NumberFormatException) {
            return null
        } catch (e: IndexOutOfBoundsException) {
            return null
        }
    }
    return null
}

fun HSBKColor.toShareUrl(context: Context) : String {
    return with(StringBuilder()) {
        append(context.getString(R.string.shareColorUrl)).append("/")
        // Locale.ENGLISH keeps the decimal separator as '.', so commas only separate fields and
        // toFloat can parse them back. Example: a hue of 120.456 is written as 120.46.
        append(String.format(Locale.ENGLISH, "%.2f", hue)).append(",")
        append(String.format(Locale.ENGLISH, "%.1f", saturation)).append(",")
        append(String.format(Locale.ENGLISH, "%.1f", brightness))
        // Only whites carry kelvin, so parsing a non-white link gives kelvin 0.
        if (this@toShareUrl.isWhite()) {
            append(",").append(kelvin)
        }
        toString() //End StringBuilder chain
    }
}

fun HSBKColor.validateColor() {
    // Rejects NaN in hue, saturation or brightness; kelvin is an Int and cannot be NaN.
    if(this.hue.isNaN() || this.saturation.isNaN() || this.brightness.isNaN()) {
        throw IllegalArgumentException(" HSBK color properties can not have NaN values ")
    }
}
