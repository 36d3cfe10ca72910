/*
 * Holds the current paint color and two flags, paint mode and fill mode, that never both stay
 * true. Turning one flag on turns the other off through its setter. Each actual flag change
 * notifies the registered listeners. observeState adapts those notifications into an RxJava stream
 * of (mode, color) pairs.
 */
package com.qualeno.app.controller.themes

import com.qualeno.core.model.HSBKColor
import io.reactivex.Observable

class PaintModel {

    /**
     * A LinkedHashSet notifies in registration order and ignores duplicates, so addListener
     * returns false for a listener that is already registered.
     */
    private val listeners: MutableSet<PaintListener> = LinkedHashSet()

    var color: HSBKColor? = null
    set(value) {
        // Changing the color notifies no listener, so subscribers only see a new color with the
        // next mode change.
        if (field != value) field = value
    }

    private var paintEnabled = false
    var isPaintEnabled: Boolean
        get() = paintEnabled
        set(paintEnabled) {
            // Tracing from fill on: setting paint to true stores it, then turns fill off, which
            // notifies once. Paint then notifies again, so listeners get two calls. Turning a flag
            // off leaves the other flag as it is, so both can be false.
            if (this.paintEnabled != paintEnabled) {
                this.paintEnabled = paintEnabled
                if (paintEnabled) {
                    isFillEnabled = !this.paintEnabled
                }
                for (listener in listeners) {
                    listener.onPaint()
                }
            }
        }

    private var fillEnabled = false
    var isFillEnabled: Boolean
        get() = fillEnabled
        set(fillEnabled) {
            if (this.fillEnabled != fillEnabled) {
                this.fillEnabled = fillEnabled
                if (fillEnabled) {
                    isPaintEnabled = !this.fillEnabled
                }

                for (listener in listeners) {
                    listener.onPaint()
                }
            }
        }

    fun addListener(listener: PaintListener): Boolean {
        return listeners.add(listener)
    }

    private fun removeListener(listener: PaintListener): Boolean {
        return listeners.remove(listener)
    }

    /**
     * Nothing is emitted when subscribing; each value comes from a later flag change.
     */
    fun observeState(): Observable<Pair<PaintMode, HSBKColor?>> {
        return Observable.create { emitter ->
            val listener = object: PaintListener {
                override fun onPaint() {
                    // FILL is reported whenever paint is off, including when fill is off too.
                    emitter.onNext(Pair(if (isPaintEnabled) PaintMode.PAINT else PaintMode.FILL, color))
                }
            }
            addListener(listener)
            // Disposing the subscription unregisters its listener, so each subscriber adds exactly
            // one listener while it is active.
            emitter.setCancellable {
                removeListener(listener)
            }
        }
    }

    enum class PaintMode {
        FILL,
        PAINT
    }
}
