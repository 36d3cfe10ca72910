/*
 * In-memory group manager for tests: tests fill the public groups and locations lists, and each
 * lookup returns the first match by id or name, or null when nothing matches.
 */
package com.qualeno.core

import com.qualeno.core.entity.Group
import com.qualeno.core.entity.IGroupManager
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Location

class TestGroupManager : IGroupManager {
    val groups = mutableListOf<Group>()
    val locations = mutableListOf<Location>()

    override fun getGroup(groupID: LUID) = groups.firstOrNull { it.id == groupID }

    override fun getLocation(luid: LUID?) = locations.firstOrNull { it.id == luid }

    override fun getLocationByName(name: String) = locations.firstOrNull({ it.name == name })
}
