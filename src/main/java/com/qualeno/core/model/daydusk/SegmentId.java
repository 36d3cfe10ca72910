/*
 * Lists four segment identifiers: wakeUp, day, evening and nightLight.
 */
package com.qualeno.core.model.daydusk;

public enum SegmentId {
    wakeUp,
    day,
    evening,
    nightLight
}
