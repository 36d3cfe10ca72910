/*
 * Wraps one lighting theme as a Parcelable model built either from a cloud ThemeItem or from a
 * title plus a colour list. It holds an id, a display title, an analytics label, an ordering
 * value, the colours as HSBKPortable values and an optional image URL. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them. Equality and hashing use only uuid,
 * title and colours.
 */
package com.qualeno.app.controller.themes

import android.os.Parcel
import android.os.Parcelable

import com.qualeno.core.cloud.ThemeItem
import com.qualeno.core.entity.LUID
import com.qualeno.core.model.HSBKColor

class Theme : Parcelable {

    private val uuid: String
    val title: String
    val analyticsTitle: String
    private val order: Int
    val colors: List<HSBKPortable>
    val imageUrl: String?

    constructor(cloudTheme: ThemeItem) {
        // Any missing cloud field gets a default: the LUID.NULL string for the id, "" for the
        // titles, -1 for the order, 0 for each missing colour component, and an empty list when
        // there are no colours.
        uuid = cloudTheme.uuid ?: LUID.NULL.toString()
        title = cloudTheme.title ?: ""
        analyticsTitle = cloudTheme.analyticsTitle ?: ""
        order = cloudTheme.order ?: -1
        colors = cloudTheme.colors?.map { HSBKPortable(it.hue ?: 0f, it.saturation ?: 0f, it.brightness ?: 0f, it.kelvin ?: 0) } ?: emptyList()
        imageUrl = cloudTheme.imageUrl
    }

    @Suppress("unused")
    constructor(themeTitle: String, themeColors: List<HSBKColor>) {
        uuid = LUID.NULL.toString()
        title = themeTitle
        analyticsTitle = themeTitle
        colors = themeColors.map { HSBKPortable(it) }
        order = -1
        // Themes built here get "" as the image URL, while the cloud constructor passes through a
        // possible null.
        imageUrl = ""
    }

    override fun toString(): String {
        // Gives "uuid : title : " followed by each colour, each ending with a newline.
        return "" + uuid + " : " + title + " : " + colors.joinToString("") { "" + it + "\n" }
    }

    /**
     * Reads in write order: uuid, title, analyticsTitle, order, colours, imageUrl. Reordering
     * either side corrupts every later field.
     */
    constructor(parcel: Parcel) {
        uuid = parcel.readString()
        title = parcel.readString()
        analyticsTitle = parcel.readString()
        order = parcel.readInt()
        val newColors = mutableListOf<HSBKPortable>()
        // readTypedList fills the empty list using HSBKPortable.CREATOR for each element.
        parcel.readTypedList(newColors, HSBKPortable.CREATOR)
        colors = newColors
        imageUrl = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid)
        parcel.writeString(title)
        parcel.writeString(analyticsTitle)
        parcel.writeInt(order)
        parcel.writeTypedList(colors)
        parcel.writeString(imageUrl)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Theme) {
            // Themes that differ only in order, analyticsTitle or imageUrl compare equal.
            return uuid == other.uuid && title == other.title && colors == other.colors
        } else {
            return false
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Combines the same three fields as equals, so equal themes share a hash.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + colors.hashCode()
        return result
    }

    /**
     * Android finds this CREATOR to rebuild Theme instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Theme> {
        override fun createFromParcel(parcel: Parcel): Theme {
            return Theme(parcel)
        }

        override fun newArray(size: Int): Array<Theme?> {
            return arrayOfNulls(size)
        }
    }
}
