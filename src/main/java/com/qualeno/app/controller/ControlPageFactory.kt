/*
 * Describes one control-screen page. createFragment by default just returns the fragment property,
 * so an implementation may override it to build a new one.
 */
package com.qualeno.app.controller

/**
 * One page of the control screen: its tab, icon and title, and the fragment that shows it.
 * isEnabled turns true once the fragment has been created.
 */
interface ControlPageFactory {
    val tab: ControlTab
    val iconResId: Int
    val titleResId: Int
    val isEnabled: Boolean
    val fragment: AbstractTabFragment

    fun createFragment(): AbstractTabFragment = fragment
}
