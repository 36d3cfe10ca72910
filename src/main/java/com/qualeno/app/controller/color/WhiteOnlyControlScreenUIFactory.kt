/*
 * Supplies the white-only tab's icon, title and fragment. The fragment is built lazily on first
 * access, and the tab reports itself enabled only after that has happened.
 */
package com.qualeno.app.controller.color

import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab
import com.qualeno.lifx.R

class WhiteOnlyControlScreenUIFactory : ControlPageFactory {

    override val iconResId: Int = R.drawable.tab_white
    override val titleResId: Int = R.string.brightness_wheel_view_controller_title
    override val tab = ControlTab.WHITE_ONLY
    private var fragmentCreated = false
    override val isEnabled get() = fragmentCreated

    override val fragment: WhiteOnlyControlScreen by lazy {
        fragmentCreated = true
        WhiteOnlyControlScreen()
    }
}
