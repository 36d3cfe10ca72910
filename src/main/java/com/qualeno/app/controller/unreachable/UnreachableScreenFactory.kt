package com.qualeno.app.controller.unreachable

import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab

class UnreachableScreenFactory : ControlPageFactory {
    override fun isEnabled(): Boolean {
        return selected
    }

    private var iconResId = 0

    // Title
    override fun getTitleResId(): Int {
        return titleResId
    }

    override fun createFragment(): AbstractTabFragment {
        return fragment
    }

    // Tab
    override fun getTab(): ControlTab {
        return tab
    }

    private var titleResId: Int = 0
    private var selected = false
    private val tab: ControlTab = ControlTab.UNREACHABLE
    /**
     * The first access creates the screen once and switches isEnabled to true; until then
     * isEnabled reports false.
     */
    val fragment: UnreachableScreen by lazy {
        selected = true
        UnreachableScreen()
    }

    override fun getIconResId(): Int {
        return iconResId
    }
}
