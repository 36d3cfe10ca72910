/*
 * Implementers supply each default for a segment; startTime is a string whose format is not fixed
 * here.
 */
package com.qualeno.core.model.daydusk

/**
 * Default values for a day/dusk segment. Fade-in duration is boxed, so it may be null.
 */
interface ISegmentDefaultProperties {
    val kelvin: Int
    val brightness: Float
    val startTime: String
    val fadeInDuration: Int?
    val tag: String
}
