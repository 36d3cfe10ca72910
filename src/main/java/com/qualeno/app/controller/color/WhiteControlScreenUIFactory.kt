/*
 * Describes the whites tab: its identity, icon and title, and one lazily created
 * WhiteControlScreen shared by every createFragment call. isEnabled reads false until that screen
 * is first built.
 */
package com.qualeno.app.controller.color

import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab
import com.qualeno.lifx.R

class WhiteControlScreenUIFactory : ControlPageFactory {
    override val tab: ControlTab = ControlTab.WHITES
    override val iconResId = R.drawable.tab_whites
    override val titleResId = R.string.main_whites
    private var initialized = false

    // Marks the factory as initialized the first time the fragment is created
    override val fragment by lazy {
        initialized = true
        WhiteControlScreen()
    }

    /**
     * Returns the same lazily built instance on each call.
     */
    override fun createFragment(): AbstractTabFragment = fragment

    override val isEnabled: Boolean get() = initialized
}
