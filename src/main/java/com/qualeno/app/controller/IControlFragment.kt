/*
 * Covers the entity shown, tab switching and editing, plus unbind, which may hand back a tab
 * fragment or null.
 */
package com.qualeno.app.controller

import com.qualeno.core.entity.LUID

/**
 * The control screen as MainActivity sees it.
 */
interface IControlFragment {
    val entityId: LUID
    fun unbind(): AbstractTabFragment?
    fun switchTabs(tab: ControlTab, integer: Int?)
    fun editEntity()
}
