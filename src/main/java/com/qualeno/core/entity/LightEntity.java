package com.qualeno.core.entity;

/**
 * An Entity that exposes a light target plus multizone and day/dusk flags.
 */
public interface LightEntity extends Entity {
    LightTarget getLightTarget();

    boolean getHasMultiZones();

    boolean getDayDuskEnabled();

    boolean getDayDuskEnabledOrInherited();
}
