/*
 * A list entry whose refresh runs its click action; getTitle ignores its context and returns an
 * empty string for a null title.
 */
package com.qualeno.app.edit

import android.content.Context

data class EntryItem(
        val entryTitle: String?,
        val click: () -> Unit,
        private val selectedItem: Boolean = false) : IEditLightItem {

    fun isSelected(): Boolean = selectedItem

    fun getTitle(context: Context): String = entryTitle ?: ""

    override fun refresh() {
        click.invoke()
    }
}
