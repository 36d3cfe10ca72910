/*
 * Mutable data pair holding a key code together with its KeyEvent.
 */
package com.qualeno.extensions

import android.view.KeyEvent

data class ItemKeyEvent(
    var keyCode: Int,
    var keyEvent: KeyEvent
)
