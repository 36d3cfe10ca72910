/*
 * Gets the tapped view and its adapter position in the palette.
 */
package com.qualeno.app.controller.themes

import android.view.View

/**
 * Told when a palette swatch is tapped.
 */
interface ItemClickListener {
    fun onItemClick(view: View, position: Int)
}
