/*
 * Extends Entity with the light target to address, a multizone flag and two day/dusk queries that
 * implementers supply.
 */
package com.qualeno.core.entity

/**
 * An Entity that exposes a light target plus multizone and day/dusk flags.
 */
interface LightEntity : Entity {
    val lightTarget: LightTarget

    val hasMultiZones: Boolean

    fun getDayDuskEnabled(): Boolean

    fun getDayDuskEnabledOrInherited(): Boolean
}
