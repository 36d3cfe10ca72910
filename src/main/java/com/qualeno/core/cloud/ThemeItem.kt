/*
 * Each JSON key maps to one read-only property through SerializedName, so the Kotlin names can
 * differ from the wire names, as analyticsTitle does from analytics_title. Callers must null-check
 * every property, order and colors included.
 */
package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName

/**
 * One curated theme as the cloud sends it. Filled by Gson; any key absent from the JSON stays null.
 */
class ThemeItem {
    @SerializedName("uuid")
    val uuid: String? = null
    @SerializedName("title")
    val title: String? = null
    @SerializedName("analytics_title")
    val analyticsTitle: String? = null
    @SerializedName("order")
    val order: Int? = null
    @SerializedName("colors")
    val colors: List<FullColor>? = null
    @SerializedName("image_url")
    val imageUrl: String? = null
}
