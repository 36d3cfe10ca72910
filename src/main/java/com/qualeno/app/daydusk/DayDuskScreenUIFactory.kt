/*
 * Supplies the day/dusk tab's type, icon, title and screen to the controller, creating
 * DayDuskScreen only on first access of fragment.
 */
package com.qualeno.app.daydusk

import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab
import com.qualeno.lifx.R

class DayDuskScreenUIFactory : ControlPageFactory {

    private var fragmentCreated = false

    /**
     * Reading fragment runs this once, which flips fragmentCreated, so isEnabled stays false until
     * then.
     */
    override val fragment: AbstractTabFragment by lazy { fragmentCreated = true; DayDuskScreen() }
    override val isEnabled: Boolean
        get() = fragmentCreated

    override val tab: ControlTab
        get() = ControlTab.DAY_DUSK


    override val iconResId: Int
        get() = R.drawable.tab_daydusk

    override val titleResId: Int
        get() = R.string.day_dusk_title
}
