/*
 * Forwards every entity update it receives to the client's notifyTargetUpdated.
 */
package com.qualeno.core

import com.qualeno.core.entity.Entity

class EntityUpdatedListener(val client: Client) : OnEntityUpdatedListener {
    override fun onEntityUpdated(entity: Entity) {
        client.notifyTargetUpdated(entity)
    }
}
