/*
 * A group and whether it was added (true) or removed.
 */
package com.qualeno.app.dashboard

import com.qualeno.core.entity.Group

class GroupAddedRemovedEvent(val group: Group, val added: Boolean)
