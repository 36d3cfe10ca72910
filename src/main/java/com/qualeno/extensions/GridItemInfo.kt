/*
 * Mutable data holder that pairs an entity ID string with a LiveTile.
 */
package com.qualeno.extensions

import com.qualeno.app.list.tiles.LiveTile

data class GridItemInfo(
    var entityID: String,
    var tile : LiveTile)
