/*
 * Wraps a ThemeApplicationStyle for passing in a Parcel, where only its enum ordinal is written.
 */
package com.qualeno.app.list.remotecontent

import android.os.Parcel
import android.os.Parcelable
import com.qualeno.core.entity.command.ThemeApplicationStyle

class ThemeApplicationContainer (val style: ThemeApplicationStyle): Parcelable {
    /**
     * Reordering or removing ThemeApplicationStyle constants changes what a written ordinal
     * decodes to, and an out-of-range value throws.
     */
    constructor(parcel: Parcel) : this(ThemeApplicationStyle.values()[parcel.readInt()])

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(style.ordinal)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ThemeApplicationContainer> {
        override fun createFromParcel(parcel: Parcel) = ThemeApplicationContainer(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ThemeApplicationContainer>(size)
    }


}
