/*
 * Immutable bundle of the parent, view, position and id that an AdapterView item click reports.
 */
package com.qualeno.extensions

import android.view.View
import android.widget.Adapter
import android.widget.AdapterView

data class ItemClickInfo<T : Adapter> (
    val parent: AdapterView<T>,
    val view: View,
    val position: Int,
    val id: Long
)
