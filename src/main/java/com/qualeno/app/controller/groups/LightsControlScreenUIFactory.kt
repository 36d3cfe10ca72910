/*
 * Describes the lights tab: fixed tab, icon and title resources, and a LightsControlScreen created
 * lazily.
 */
package com.qualeno.app.controller.groups

import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab
import com.qualeno.lifx.R

class LightsControlScreenUIFactory: ControlPageFactory {
    override val tab: ControlTab
    get() = ControlTab.LIGHTS

    override val iconResId: Int
    get() = tabIconRes

    override val titleResId: Int
    get() = titleRes

    override val isEnabled: Boolean
        get() = fragmentCreated

    private var fragmentCreated = false
    private val tabIconRes: Int = R.drawable.tab_lights
    private val titleRes: Int = R.string.main_lights
    /**
     * Reading this the first time sets fragmentCreated, which is what isEnabled reports, so the
     * tab counts as enabled only after its fragment exists.
     */
    override val fragment: AbstractTabFragment by lazy {
        fragmentCreated = true
        LightsControlScreen()
    }
}
