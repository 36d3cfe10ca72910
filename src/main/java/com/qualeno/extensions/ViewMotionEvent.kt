package com.qualeno.extensions

import android.view.MotionEvent
import android.view.View

/**
 * A view paired with a motion event and a result flag.
 */
data class ViewMotionEvent(val view: View, val event: MotionEvent, var result: Boolean)
