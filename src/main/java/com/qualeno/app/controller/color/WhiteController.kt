/*
 * Wraps a WhiteRingSelectionView as a light control. kelvin is read from and written to ring
 * segments, and powerState drives the center button and the ring's alpha. setupChildren must run
 * before any property is used, since it creates the wheel. User segment picks reach kelvinChanges
 * through one stored emitter, and every segment change signals onColorChangesStartEmitter.
 */
package com.qualeno.app.controller.color

import android.content.Context
import android.util.AttributeSet

import com.qualeno.app.controller.views.RingSelectionView
import com.qualeno.app.controller.views.WhiteRingSelectionView
import com.qualeno.core.util.KelvinSegment
import com.qualeno.lifx.R

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class WhiteController : LightController, RingSelectionView.OnCenterButtonToggleListener, WhiteRingSelectionView.OnSegmentChangedListener {

    private lateinit var whiteWheel: WhiteRingSelectionView

    /**
     * The getter returns the selected segment's value. The setter selects whichever segment
     * segmentIndexForValue gives, so reading back yields that segment's value.
     */
    var kelvin: Int
        get() {
            val segment = whiteWheel.getSegment()
            return whiteWheel.segmentValue(segment)
        }
        set(value) {
            val segment = whiteWheel.segmentIndexForValue(value)
            whiteWheel.setSegment(segment)
        }

    override var powerState: Boolean
        get() = whiteWheel.centerButtonState
        set(powerOn) {
            whiteWheel.updateCenterButton(false, powerOn)
            // Reads the getter back after the update, so alpha follows the button: 255 when on, 75
            // when off.
            if (powerState) {
                setAlphaValue(255)
            } else {
                setAlphaValue(75)
            }
        }

    private var kelvinEmitter: ObservableEmitter<Int>? = null
    /**
     * publish().refCount() shares one upstream, so only one emitter is stored. It is cleared when
     * the last subscriber leaves, and with no subscriber, emissions are dropped.
     */
    val kelvinChanges: Observable<Int> = Observable.create<Int> { emitter ->
        kelvinEmitter = emitter
    }.doOnDispose {
        kelvinEmitter = null
    }.publish().refCount()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setupChildren(context: Context) {
        whiteWheel = WhiteRingSelectionView(context, null, R.style.white_wheel)
        addView(whiteWheel)
        super.setupChildren(context)

        whiteWheel.setOnSegmentChangedListener(this)
        whiteWheel.setOnCenterButtonToggledListener(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (changed) {
            whiteWheel.layout(0, 0, measuredWidth, measuredHeight)
        }
        // Passes the view's own current bounds rather than the given ones
        super.onLayout(changed, this.left, this.top, this.right, this.bottom)
    }

    override fun onSegmentChanged() {
        onColorChangesStartEmitter?.onNext(true)
    }

    fun setAlphaValue(value: Int) {
        whiteWheel.ringAlpha = value
        invalidate()
    }

    override fun onSegmentSelected(view: WhiteRingSelectionView?, segment: Int, fromUser: Boolean) {
        if (fromUser) {
            // Only fromUser selections are emitted, so programmatic segment changes are not pushed
            // to subscribers.
            kelvinEmitter?.onNext(view!!.segmentValue(segment))
        }
    }

    fun kelvinTextOf(kelvin: Int): String {
        val segment = whiteWheel.segmentIndexForValue(kelvin)
        // The text is the segment's value, then "K ", then its label, so the shown number is the
        // snapped one, not the argument.
        return whiteWheel.segmentValue(segment).toString() + "K " + whiteWheel.segmentLabel(segment)
    }

    fun setKelvinRange(range: List<KelvinSegment>) {
        whiteWheel.segments = range
    }
}
