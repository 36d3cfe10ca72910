package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName

/**
 * One tile's user position in a TileConfigurationLog.
 */
class TileConfigurationPosition(@SerializedName("x") val x: Float, @SerializedName("y") val y: Float)
