/*
 * Single-method callback that is passed an updated Entity.
 */
package com.qualeno.core;

import com.qualeno.core.entity.Entity;

public interface OnEntityUpdatedListener
{
    void onEntityUpdated(Entity entity);
}
