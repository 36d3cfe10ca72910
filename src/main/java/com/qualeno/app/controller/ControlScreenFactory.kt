/*
 * Builds a ControlScreen fragment whose arguments carry the entity id, an optional location id, a
 * virtual flag, the starting tab and tab and menu flags. All keys start with the simple name of
 * ControlTab; some use an underscore suffix and some a dot, so any reader must use these exact
 * strings.
 */
package com.qualeno.app.controller

import android.os.Bundle

import com.qualeno.core.entity.LUID

object ControlScreenFactory {
    private val defaultTab = 0
    private val tabPrefix = ControlTab::class.java.simpleName
    private val currentTabKey = "${tabPrefix}_CURRENT_TAB"
    val includeLightsTabKey = "${tabPrefix}_INCLUDE_LIGHTS_TAB"
    private val includeColorsTabKey = "${tabPrefix}_INCLUDE_COLORS_TAB"
    private val loadOptionsMenuKey = "${tabPrefix}_LOAD_OPTIONS_MENU"
    private val virtualKey = "${tabPrefix}.virtual"

    val entityKey = "${tabPrefix}.entity"
    val locationKey = "${tabPrefix}.location"

    @JvmStatic
    fun createControlScreen(
            locationId: LUID?,
            entityId: LUID,
            isVirtual: Boolean,
            includeLightsTab: Boolean,
            includeColorsTab: Boolean,
            loadOptionsMenu: Boolean): ControlScreen {
        val args = Bundle()

        args.putString(entityKey, entityId.toString())
        args.putBoolean(virtualKey, isVirtual)
        args.putInt(currentTabKey, defaultTab)  // always start on default tab
        args.putBoolean(includeLightsTabKey, includeLightsTab)
        args.putBoolean(includeColorsTabKey, includeColorsTab)
        args.putBoolean(loadOptionsMenuKey, loadOptionsMenu)

        // With no location the bundle has no location entry at all, rather than a null string.
        if (locationId != null)
            args.putString(locationKey, locationId.toString())

        val fragment = ControlScreen()
        fragment.setHasOptionsMenu(true)
        fragment.arguments = args
        return fragment
    }
}
