/*
 * Extends LightController with a WhiteOnlyRingSelectionView layered under the inherited children,
 * and relays the ring's input. Ring taps become brightness events tagged "Wheel", and center
 * touches signal that brightness and color changes are starting. Turning the power off dims the
 * ring to alpha 75. Any brightness set on the controller is mirrored onto the ring.
 */
package com.qualeno.app.controller.color

import android.content.Context
import android.util.AttributeSet
import com.qualeno.app.controller.views.BaseColorScrollBar
import com.qualeno.app.controller.views.WhiteOnlyRingSelectionView
import com.qualeno.core.util.KelvinSegment
import com.qualeno.extensions.scrollToFraction
import com.qualeno.lifx.R

class WhiteOnlyController : LightController, WhiteOnlyRingSelectionView.OnRingTapListener {
    /**
     * Restores full ring opacity, emits the tapped fraction with source "Wheel", and moves the
     * slider to the same fraction.
     */
    override fun onRingTapped(fraction: Float) {
        setAlphaValue(255)
        onBrightnessChangeEmitter?.onNext(fraction to "Wheel")
        brightness_slider.scrollToFraction(fraction)
    }

    override var brightness: Float
        get() = super.brightness
        set(value) {
            super.brightness = value
            whiteOnlyWheel.brightness = value
        }

    /* View */

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun setupChildren(context: Context) {
        // Added before super.setupChildren, so the inherited children draw over the ring.
        // Listeners are attached once those children exist.
        whiteOnlyWheel = WhiteOnlyRingSelectionView(context, null, R.style.white_wheel)
        addView(whiteOnlyWheel)
        super.setupChildren(context)
        whiteOnlyWheel.setOnCenterButtonToggledListener(this)
        whiteOnlyWheel.setOnRingTappedListener(this)

    }

    fun updateBrightness(brightness: Float) {
        // falls back to the given brightness while this controller has none set
        when {
            this.brightness.isNaN() -> whiteOnlyWheel.brightness = brightness
            else -> whiteOnlyWheel.brightness = this.brightness
        }
        // postInvalidate lets this be called from threads other than the UI thread.
        whiteOnlyWheel.postInvalidate()
    }

    private fun setAlphaValue(alpha: Int) {
        whiteOnlyWheel.ringAlpha = alpha
        invalidate()
    }

    var kelvin: Int
        get() = whiteOnlyWheel.segmentValue(1)
        set(value) {
        }

    /* Power State */

    override var powerState: Boolean
        get() = whiteOnlyWheel.centerButtonState
        set(value) {
            whiteOnlyWheel.updateCenterButton(false, value)
            // Reads the state back from the center button after updating it: alpha 255 when on, 75
            // when off.
            if (powerState) setAlphaValue(255) else setAlphaValue(75)
        }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (changed) whiteOnlyWheel.layout(0, 0, measuredWidth, measuredHeight)
        super.onLayout(changed, left, top, right, bottom)
    }


    override fun onCenterTouched(scrollView: BaseColorScrollBar) {
        onBrightnessChangeStartsEmitter?.onNext(true)
        onColorChangesStartEmitter?.onNext(true)
    }

    /**
     * Built from the first segment as "{value}K {label}".
     */
    fun getKelvinLabel() = "${whiteOnlyWheel.segmentValue(0)}K ${whiteOnlyWheel.segmentLabel(0)}"

    fun setKelvinRange(range: List<KelvinSegment>) {
        whiteOnlyWheel.segments = range
    }

    private lateinit var whiteOnlyWheel: WhiteOnlyRingSelectionView
}
