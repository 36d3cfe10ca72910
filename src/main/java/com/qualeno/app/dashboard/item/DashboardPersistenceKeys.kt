/*
 * Gives each dashboard header the preference key for its expanded state; changing a string makes
 * that header's saved state be forgotten.
 */
package com.qualeno.app.dashboard.item

/**
 * Keys under which the dashboard keeps each header's expansion.
 */
object DashboardPersistenceKeys {
    fun favouritesKey() = "dashboard_favourites_expanded"
    fun locationKey() = "dashboard_location_expanded"
    fun locationFavouritesKey() = "dashboard_location_groups_expanded"
    fun guestKey() = "dashboard_guest_expanded"
    fun defaultLocationKey() = "dashboard_default_location_expanded"
    fun scenesKey() = "dashboard_scenes_expanded"
    fun schedulesKey() = "dashboard_schedules_expanded"
    fun hostKey() = "dashboard_integrations_expanded"
}
