/*
 * Gson-mapped segment holding a label, an integer value and a color string that is parsed lazily
 * into an Int.
 */
package com.qualeno.core.util

import com.google.gson.annotations.SerializedName

class KelvinSegment {
    @SerializedName("label")
    lateinit var label: String

    @SerializedName("value")
    var value: Int = 0

    @SerializedName("color")
    lateinit var color: String

    val uiColor by lazy {
        // Drops the first character and parses the rest as hex, e.g. "#00FF00" gives 65280.
        color.substring(1).toLong(16).toInt()
    }
}
