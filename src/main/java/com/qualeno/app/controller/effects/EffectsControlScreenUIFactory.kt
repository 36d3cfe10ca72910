/*
 * Describes the effects tab for the control pages: fixed tab, icon and title resources, and a
 * fragment built lazily on first access.
 */
package com.qualeno.app.controller.effects

import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab
import com.qualeno.lifx.R

class EffectsControlScreenUIFactory: ControlPageFactory {

    override val tab: ControlTab
        get() = ControlTab.EFFECTS

    private val tabIconRes: Int = R.drawable.tab_effects
    override val iconResId: Int
        get() = tabIconRes

    private val titleRes: Int = R.string.main_effects
    override val titleResId: Int
        get() = titleRes

    // Track whether the fragment has been created
    private var fragmentCreated = false
    override val isEnabled: Boolean
        get() = fragmentCreated


    /**
     * isEnabled stays false until this is first read; the lazy block then sets the flag and
     * creates the single EffectsControlScreen kept for later reads.
     */
    override val fragment: EffectsControlScreen by lazy {
        fragmentCreated = true
        EffectsControlScreen()
    }
}
