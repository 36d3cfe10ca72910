package com.qualeno.core.entity;

/**
 * Implementers support structured interactions with lifx groups
 */
public interface IGroupManager {
    /**
     * Locations can be looked up by LUID or by name; groups are looked up by LUID.
     */
    Location getLocation(LUID location);

    Location getLocationByName(String string);

    Group getGroup(LUID deviceGroup);
}
