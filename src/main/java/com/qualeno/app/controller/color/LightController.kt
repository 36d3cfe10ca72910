/*
 * A square frame view that hosts a brightness slider inside a rounded, centred inner frame and
 * turns the slider and toggle callbacks into Rx streams. Each public Observable keeps its emitter
 * in a field only while it has subscribers: the first subscription stores the emitter,
 * publish().refCount() shares it, and disposal clears the field, so events fired with no
 * subscriber are dropped. Slider scrolls feed brightnessChanges, centre touches feed both start
 * streams, and centre-button toggles feed powerChanges.
 */
package com.qualeno.app.controller.color

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.qualeno.app.controller.views.BackgroundGradientView
import com.qualeno.app.controller.views.BaseColorScrollBar
import com.qualeno.app.controller.views.RingSelectionView
import com.qualeno.app.controller.views.RoundedLinearLayout
import com.qualeno.core.util.Log
import com.qualeno.extensions.scrollToFraction

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

abstract class LightController : FrameLayout, BaseColorScrollBar.ScrollChanged, RingSelectionView.OnCenterButtonToggleListener {
    companion object {}
    
    lateinit var brightness_slider: BaseColorScrollBar
    private lateinit var colorBrightnessFrame: RoundedLinearLayout
    private lateinit var intensityGradient: BackgroundGradientView
    /**
     * Sets the gradient's height as a multiple of this view's height, making the scroll content
     * taller than the slider: a 400 px view with 3 gives a 1200 px gradient inside a 200 px
     * slider.
     */
    var brightnessScrollMultiplier = 3


    protected var onPowerButtonPressedEmitter: ObservableEmitter<Boolean>? = null
    var onBrightnessChangeEmitter: ObservableEmitter<Pair<Float,String>>? = null
    var onBrightnessChangeStartsEmitter: ObservableEmitter<Boolean>? = null
    var onColorChangesStartEmitter: ObservableEmitter<Boolean>? = null

    val powerChanges : Observable<Boolean> = Observable.create<Boolean>({ emitter -> onPowerButtonPressedEmitter = emitter}).doOnDispose { this.onPowerButtonPressedEmitter = null}.publish().refCount()
    val brightnessChanges : Observable<Pair<Float, String>> = Observable.create<Pair<Float,String>>({ emitter -> onBrightnessChangeEmitter = emitter}).doOnDispose { this.onBrightnessChangeEmitter = null}.publish().refCount()
    val brightnessChangesStart : Observable<Boolean> = Observable.create<Boolean>({ emitter -> onBrightnessChangeStartsEmitter = emitter}).doOnDispose { this.onBrightnessChangeStartsEmitter = null}.publish().refCount()
    val colorChangesStart : Observable<Boolean> = Observable.create<Boolean>({ emitter -> onColorChangesStartEmitter = emitter}).doOnDispose { this.onColorChangesStartEmitter = null}.publish().refCount()
    
    abstract var powerState: Boolean
    /**
     * Reads and writes brightness as the slider's scroll position expressed as a fraction.
     */
    open var brightness : Float
        get() = brightness_slider.scrollFraction
        set(value) {
            brightness_slider.scrollToFraction(value)
        }
    
    constructor(context: Context) : super(context) {
        setupChildren(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupChildren(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupChildren(context)
    }
    
    /**
     * Every constructor calls this, so an override runs before the subclass's own property
     * initializers. The slider must exist before the listener is registered on it.
     */
    open fun setupChildren(context: Context) {
        colorBrightnessFrame = RoundedLinearLayout(context)
        brightness_slider = BaseColorScrollBar(context)

        intensityGradient = BackgroundGradientView(context)

        addView(colorBrightnessFrame)
        colorBrightnessFrame.addView(brightness_slider)
        brightness_slider.addView(intensityGradient)

        brightness_slider.setOnScrollChangedListener(this)
    }
    
    fun resetScroll() {
        brightness_slider.scrollY = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Forces an even square from the smaller side, so later halving is exact: 301x500 gives
        // min(150, 250) * 2 = 300.
        val desiredDim = Math.min(measuredHeight / 2, measuredWidth / 2) * 2

        this.setMeasuredDimension(desiredDim, desiredDim)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        // A value of -1 marks that nothing needs restoring when the layout has not changed.
        var previousBrightness = -1F
        
        if (changed) {
            // Keep the current brightness across the relayout without dispatching scroll events
            previousBrightness = brightness_slider.scrollFraction
            brightness_slider.setOnScrollChangedDispatchDisabled(true)
            
            val halfWidth = measuredWidth / 2
            val halfHeight = measuredHeight / 2

            // Centres the inner frame at half size: in a 300 px square, halfWidth is 150, so the
            // frame spans 75 to 225.
            colorBrightnessFrame.layout(
                    halfWidth / 2,
                    halfHeight / 2,
                    halfWidth / 2 + halfWidth,
                    halfHeight / 2 + halfHeight
            )

            brightness_slider.layout(
                    0,
                    0,
                    halfWidth,
                    halfHeight)

            intensityGradient.layout(
                    0,
                    0,
                    halfWidth,
                    measuredHeight * brightnessScrollMultiplier
            )

            brightness_slider.setOnScrollChangedDispatchDisabled(false)

            // Scrolls back to the saved fraction only after dispatch is enabled again.
            if (previousBrightness >= 0F) {
                brightness_slider.scrollToFraction(previousBrightness)
            }
        }
    }


    override fun onToggled(toggled: Boolean) {
        // When power is switched off during a scroll, dispatch is disabled and the slider
        // smooth-scrolls to its current offset to halt the motion without emitting brightness
        // changes.
        if (!toggled) {
            if (brightness_slider.scrolling) {
                Log.w("WhiteOnlyController.onCenterButtonToggled - Disable scroll change messages")
                brightness_slider.setOnScrollChangedDispatchDisabled(true)
                brightness_slider.smoothScrollTo(0, brightness_slider.scrollY)
            }
        }

        // The toggle state is emitted whether it is on or off.
        onPowerButtonPressedEmitter?.onNext(toggled)
    }

    override fun onScrolled(scrollView: BaseColorScrollBar) {
        onBrightnessChangeEmitter?.onNext(Pair(scrollView.scrollFraction, "Scroll"))
    }

    /**
     * One centre touch marks the start of both a brightness change and a color change.
     */
    override fun onCenterTouched(scrollView: BaseColorScrollBar) {
        onBrightnessChangeStartsEmitter?.onNext(true)
        onColorChangesStartEmitter?.onNext(true)
    }

    
}
