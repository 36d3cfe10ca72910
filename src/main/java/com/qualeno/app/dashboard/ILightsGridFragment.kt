/*
 * Lets MainActivity drive the grid: filtering by name, replacing the lights, passing on entity
 * updates and configuration changes, opening scene or schedule creation, and toggling zoom.
 */
package com.qualeno.app.dashboard

import android.content.res.Configuration
import com.qualeno.core.entity.LightEntity
import com.qualeno.lifx.service.EntityUpdateReceiver

/**
 * What MainActivity asks of the grid fragment it shows.
 */
interface ILightsGridFragment {
    fun setFilter(displayName: String)
    fun updateLights(entityIds: MutableCollection<LightEntity>)
    fun onEntityUpdated(type: EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType?)
    fun onConfigurationChanged(configuration: Configuration?)
    fun showNewScene()
    fun showNewSchedule()
    fun toggleZoom()
}
