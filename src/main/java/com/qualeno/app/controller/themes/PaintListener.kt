/*
 * A single callback with no arguments, so a listener learns only that the mode changed, not what
 * it changed to.
 */
package com.qualeno.app.controller.themes

/**
 * Told when the paint or fill mode of a PaintModel changes.
 */
interface PaintListener {
    fun onPaint()
}
