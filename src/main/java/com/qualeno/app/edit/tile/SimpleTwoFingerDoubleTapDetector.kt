package com.qualeno.app.edit.tile

import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Detects two fingers tapped twice, finishing within the double-tap timeout plus 100 ms of the
 * first down.
 */
abstract class SimpleTwoFingerDoubleTapDetector {
    private var firstDownTime: Long = 0L
    private var firstTapUp = false
    private var twoFingerLifts: Byte = 0

    private fun reset(downTime: Long) {
        firstDownTime = downTime
        firstTapUp = false
        twoFingerLifts = 0
    }

    abstract fun onTwoFingerDoubleTap(x: Float, y: Float)

    /**
     * Returns true only for the ACTION_UP that completes the gesture; every other event is left
     * unconsumed.
     */
    fun handleTouch(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // start a new sequence if none is running or the last one has expired
                if (firstDownTime == 0L || event.eventTime - firstDownTime > DOUBLE_TAP_WINDOW_MS) {
                    reset(event.downTime)
                }
            }
            MotionEvent.ACTION_UP -> {
                // the first lift ends the first tap, a later one completes the gesture
                if (!firstTapUp) {
                    firstTapUp = true
                } else if (twoFingerLifts.toInt() == 2) {
                    if (event.eventTime - firstDownTime < DOUBLE_TAP_WINDOW_MS) {
                        // This was genuinely a double tap.
                        onTwoFingerDoubleTap(event.x, event.y)
                        // Zero marks no running sequence, so the next ACTION_DOWN starts fresh.
                        firstDownTime = 0L
                        return true // event consumed
                    }
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // count lifts from a two-finger touch; anything else cancels the sequence
                if (event.pointerCount == 2) {
                    ++twoFingerLifts
                } else {
                    firstDownTime = 0L
                }
            }
        }
        return false // Default, the event was not consumed
    }

    companion object {
        /**
         * With a 300 ms double-tap timeout the window is 400 ms.
         */
        private val DOUBLE_TAP_WINDOW_MS = ViewConfiguration.getDoubleTapTimeout() + 100
    }
}
