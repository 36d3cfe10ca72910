/*
 * Builds a control view that pairs a color ring with a vertical saturation seek bar placed over
 * it. The ring's angle selects hue and its center button toggles power. User input from both
 * children flows through the listener methods into two shared streams, hueChanges and
 * saturationChanges. The setters and animateSaturation update the children without emitting
 * anything. The suppressSaturationEvents flag is the shared state that keeps code-driven
 * saturation updates apart from user ones. setupChildren must run before any property is read,
 * because the lateinit children exist only after it.
 */
package com.qualeno.app.controller.color

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.SeekBar

import com.qualeno.app.controller.views.ColorRingSelectionView
import com.qualeno.app.controller.views.RingSelectionView
import com.qualeno.app.controller.views.VerticalSeekBar
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.util.Log
import com.qualeno.extensions.radiansToHue
import com.qualeno.lifx.R

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class ColorController : LightController, SeekBar.OnSeekBarChangeListener, ColorRingSelectionView.OnAngleChangedListener, RingSelectionView.OnCenterButtonToggleListener {
    private lateinit var wheel_color: ColorRingSelectionView
    private lateinit var saturation_slider: VerticalSeekBar

    /**
     * True while the slider is being changed by code or by an animation, so onProgressChanged
     * emits nothing.
     */
    private var suppressSaturationEvents = false

    private var saturationEmitter: ObservableEmitter<Float>? = null
    /**
     * The create block runs once, when the first subscriber connects through refCount, and
     * captures the emitter. After the last subscriber disposes, the emitter is cleared and
     * progress changes are dropped until someone subscribes again.
     */
    val saturationChanges = Observable.create<Float> { emitter ->
        saturationEmitter = emitter
    }.doOnDispose {
        saturationEmitter = null
    }.publish().refCount()

    private var hueEmitter: ObservableEmitter<Float>? = null
    val hueChanges = Observable.create<Float> { emitter ->
        hueEmitter = emitter
    }.doOnDispose {
        hueEmitter = null
    }.publish().refCount()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setupChildren(context: Context) {
        wheel_color = ColorRingSelectionView(context, null, R.style.color_wheel)

        saturation_slider = VerticalSeekBar(context).apply {
            thumb = ResourcesCompat.getDrawable(context.resources, R.drawable.slider_thumb, null)
            progressDrawable = ResourcesCompat.getDrawable(context.resources, R.drawable.progress_drawable, null)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        addView(wheel_color)
        addView(saturation_slider)
        // Listeners are attached only after both children have been added and the base setup has
        // run.
        super.setupChildren(context)

        wheel_color.setOnAngleChangedListener(this)
        saturation_slider.setOnSeekBarChangeListener(this)
        wheel_color.setOnCenterButtonToggledListener(this)
    }

    override var powerState: Boolean
        get() = wheel_color.centerButtonState
        set(powerOn) {
            wheel_color.updateCenterButton(false, powerOn)
            // Reads back the wheel's center button state after updating it, giving a fully opaque
            // ring when on and a dimmed ring at alpha 75 when off.
            if (powerState) {
                alphaValue = 255
            } else {
                alphaValue = 75
            }
        }

    private var alphaValue: Int
        get() = wheel_color.ringAlpha
        set(alpha) {
            wheel_color.ringAlpha = alpha
            this.invalidate()
        }


    /**
     * Returns the raw ring angle, not the converted value that hueChanges emits.
     */
    var hue: Float
        get() = wheel_color.ringAngle
        set(angle) = wheel_color.updateAngle(angle, false)

    var saturation: Int
        get() = saturation_slider.progress
        set(saturation) {
            //avoid saturation 0
            val newSaturation = if (saturation == 0) 1 else saturation
            // Setting progress calls onProgressChanged synchronously, so the flag keeps this
            // code-driven change out of saturationChanges.
            suppressSaturationEvents = true
            saturation_slider.progress = newSaturation
            suppressSaturationEvents = false
        }

    /**
     * Events stay suppressed from animation start to animation end, so intermediate progress
     * values are never emitted.
     */
    fun animateSaturation(targetValue: Int) {
        saturation_slider.animateProgress(targetValue, object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animator: Animator) {
                suppressSaturationEvents = true
            }

            override fun onAnimationEnd(animator: Animator) {
                suppressSaturationEvents = false
            }
        })
    }

    fun applyColor(newColor: HSBKColor) = saturation_slider.updateColor(newColor)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (changed) {
            wheel_color.layout(0, 0, this.measuredWidth, this.measuredHeight)
            val center = this.measuredWidth / 2
            val radius = RingSelectionView.innerRadius(wheel_color.radius)
            val sliderSize = resources.getDimensionPixelSize(R.dimen.slider_thumb_size)
            // Centers the slider horizontally at the thumb's width and runs it from just above the
            // top down to the ring's inner radius. For example, a width of 600 and a thumb of 40
            // give left 280 and right 320.
            saturation_slider.layout(center - sliderSize / 2, -2, center + sliderSize / 2, radius.toInt() + 4)
        }
        super.onLayout(changed, this.left, this.top, this.right, this.bottom)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!suppressSaturationEvents) {
            // Progress is scaled to a fraction, so a progress of 50 is emitted as 0.5.
            saturationEmitter?.onNext((seekBar.progress / 100f))
        }
    }

    /**
     * Signals the start of a color change; the elvis operator yields Unit when no emitter is set.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) = onColorChangesStartEmitter?.onNext(true) ?: Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        //nothing
    }

    /**
     * Ending a ring drag sends the same true value as starting a slider touch.
     */
    override fun onDragEnded() = onColorChangesStartEmitter?.onNext(true) ?: Unit

    override fun onAngleAnimated(view: ColorRingSelectionView, angle: Float, fromUser: Boolean, duration: Long?) {
        if(fromUser) {
            hueEmitter?.onNext(radiansToHue(view.ringAngle))
        } else {
            Log.d("hue changes to ${radiansToHue(view.ringAngle)}")
        }
    }

    /**
     * Only user changes reach hueChanges, converted from the ring's current angle rather than the
     * angle parameter; code-driven changes are only logged.
     */
    override fun onAngleChanged(view: ColorRingSelectionView, angle: Float, fromUser: Boolean) {
        if (fromUser) {
            hueEmitter?.onNext(radiansToHue(view.ringAngle))
        } else {
            Log.d("hue changes to ${radiansToHue(view.ringAngle)}")
        }
    }
}
