package com.qualeno.core.entity

/**
 * Encapsulates the range of brightness values which the device associated with this
 * model object supports.
 */
data class BrightnessSupportRange(val min: Float, val max: Float)
