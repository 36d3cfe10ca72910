/*
 * Supplies the UNREACHABLE tab's single UnreachableScreen, built lazily; isEnabled stays false
 * until that fragment has first been built, because the lazy initializer sets selected.
 */
package com.qualeno.app.controller.unreachable

import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab

class UnreachableScreenFactory : ControlPageFactory {
    override val isEnabled: Boolean
        get() = selected

    override val iconResId = 0

    // Title
    override val titleResId: Int = 0

    /**
     * Every call returns the same lazy instance, and the first call also turns isEnabled true.
     */
    override fun createFragment(): AbstractTabFragment {
        return fragment
    }

    // Tab
    override val tab: ControlTab = ControlTab.UNREACHABLE

    private var selected = false
    override val fragment: UnreachableScreen by lazy {
        selected = true
        UnreachableScreen()
    }
}
