/*
 * Enumerates the kinds of grid tile; LiveTile and LiveTileButton each store one through setType
 * and return it from getType.
 */
package com.qualeno.app.list.tiles;

public enum GridElementType {
    LIGHT,
    LIGHTS_ALL,
    LIGHTS_GUEST_ALL,
    GROUP,
    GROUPS_ALL,
    SCENE,
    SCHEDULE,
    NEST,
    IFTTT,
    GOOGLE_ASSISTANT,
    SMART_THINGS,
    AMAZON_ECHO,
    LOGITECH_HARMONY,
    MORE_INTEGRATIONS,
    REMOTE_ITEM
}
