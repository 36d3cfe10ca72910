/*
 * A pager adapter implements this to put an icon above each tab's title.
 */
package com.qualeno.app.controller

/**
 * Gives the icon of a pager page, or null for none; SlidingTabIconLayout shows it on the tab.
 */
interface IDrawableProvider {
    fun getDrawable(position: Int): Int?
}
