/*
 * Edits one day/dusk segment's colour temperature, brightness, start time and on/off state, and
 * redraws the segment graph as each change is made. `newInstance` puts the segment id in the
 * arguments and sets `originalData` and `kelvinRange` directly as fields. `onCreate` reads the id
 * and the target-fragment listener. Each `onResume` copies the segment, binds every control and
 * subscribes to it; the subscriptions change the copy and refresh the graph and labels. `onPause`
 * passes the copy to the listener if anything changed, then clears the subscriptions, so
 * `onResume` must run again before the controls respond.
 */
package com.qualeno.app.daydusk

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.res.Resources
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.controller.views.DayDuskGraphView
import com.qualeno.app.util.DayDuskColorUtil
import com.qualeno.app.util.Whites
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.daydusk.DayDuskData
import com.qualeno.core.model.daydusk.DayDuskSegment
import com.qualeno.core.model.daydusk.SegmentId
import com.qualeno.core.model.daydusk.parseTimeString
import com.qualeno.core.util.KelvinSegment
import com.qualeno.core.util.Log
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.navigationClickToObservable
import com.qualeno.extensions.progressObservable
import com.qualeno.extensions.timeChangedObservable
import com.qualeno.extensions.toggleToObservable
import com.qualeno.lifx.R
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SegmentControlScreen : Fragment() {

    /**
     * Implemented by the target fragment. `onPause` calls it with the edited copy, and only when
     * `changed` is true.
     */
    interface SegmentChangeListener {
        fun onSegmentChanged(segment: DayDuskSegment)
    }

    lateinit var kelvinRange: List<KelvinSegment>
    /**
     * Set only by `newInstance` and never stored in the Bundle. `onResume` checks it is
     * initialized and leaves the screen if it is not. Only the power toggle writes back into it
     * through `update`; the other controls change just the copy.
     */
    lateinit var originalData: DayDuskData
    /**
     * Built in `onResume` once a context is available. `applyColor`, `setKelvinGradient` and the
     * kelvin slider callback all read it, so they must run after that point.
     */
    lateinit var colorUtil: DayDuskColorUtil

    /**
     * Read from the arguments under the same "id" key that `newInstance` writes, so the key and
     * `argumentKey` must stay equal.
     */
    private var segmentId: SegmentId? = null
    /**
     * A copy of `originalData[segmentId]`, made again on every `onResume`. Every control changes
     * this object rather than the shared data.
     */
    lateinit var segmentToUpdate: DayDuskSegment
    /**
     * Set by brightness, kelvin, time and power edits. `onPause` reads it to decide whether to
     * notify the listener.
     */
    var changed = false
    private var listener: SegmentChangeListener? = null
    private val disposables = CompositeDisposable()

    /**
     * Height that `collapse` animates to. The time button treats any height up to this value plus
     * one as collapsed.
     */
    private var collapsedHeight = 0
    /**
     * Passed straight to `layoutParams.height` by `expand`, so it is a pixel value.
     */
    private val expandedHeight = 200
    val animationDuration = 500L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            segmentId = SegmentId.valueOf(it.getString(argumentKey))
        }
        // The target fragment (DayDuskScreen sets itself) must implement SegmentChangeListener, or
        // this cast throws. Without one the listener stays null and changes are never reported.
        listener = targetFragment as SegmentChangeListener?
    }

    /**
     * Builds a new fragment instead of configuring this one. The id goes into the arguments, while
     * the data and kelvin range are plain fields that the arguments do not carry.
     */
    fun newInstance(id: SegmentId, dayDuskData: DayDuskData, kelvinRange: List<KelvinSegment>): SegmentControlScreen {
        val instance = SegmentControlScreen()
        val args = Bundle().apply { putString("id", id.toString()) }

        instance.arguments = args
        instance.originalData = dayDuskData
        instance.kelvinRange = kelvinRange

        return instance
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        val root = LayoutInflater.from(context).inflate(
                R.layout.fragment_segment_control_dialog,
                container,
                false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_menu_back)
    }

    /**
     * Finds the picker's internal hour, minute and AM/PM `NumberPicker`s by asking the system
     * resources for their ids by name, then restyles each one.
     */
    fun TimePicker.styleTimePicker() {
        val system = Resources.getSystem()
        val hourId = system.getIdentifier("hour", "id", "android")
        val minuteId = system.getIdentifier("minute", "id", "android")
        val amPmId = system.getIdentifier("amPm", "id", "android")
        val hourPicker = findViewById<NumberPicker>(hourId)
        val minutePicker = findViewById<NumberPicker>(minuteId)
        val amPmPicker = findViewById<NumberPicker>(amPmId)

        styleNumberPicker(hourPicker)
        styleNumberPicker(minutePicker)
        styleNumberPicker(amPmPicker)
    }

    /**
     * Replaces the picker's selection divider with a transparent drawable. Reflection failures are
     * logged and ignored, so the picker still works with its default divider.
     */
    fun TimePicker.styleNumberPicker(numberPicker: NumberPicker) {
        for (i in 0 until numberPicker.childCount) {
            try {
                // The selection divider is only reachable through reflection
                val field = numberPicker.javaClass.getDeclaredField("mSelectionDivider")
                field.isAccessible = true

                val selectionDivider = ColorDrawable(ContextCompat.getColor(
                        context,
                        R.color.transparent))

                field.set(numberPicker, selectionDivider)
                numberPicker.invalidate()
            } catch (e : NoSuchFieldException) {
                Log.w("setNumberPickerTxtClr", e)
            } catch (e : IllegalAccessException) {
                Log.w("setNumberPickerTxtClr", e)
            } catch (e : IllegalArgumentException) {
                Log.w("setNumberPickerTxtClr", e)
            }
        }
    }

    /**
     * Animates the view's layout height from its current height to `targetHeight`, setting it and
     * requesting layout on each frame. The view is made visible first so it shows while it grows,
     * including after `collapse` has set it to GONE.
     */
    fun expand(v: View, duration: Long, targetHeight: Int) {
        val prevHeight = v.height
        v.visibility = View.VISIBLE

        val animator = ValueAnimator.ofInt(prevHeight, targetHeight)

        animator.addUpdateListener { animation ->
            v.layoutParams.height = animation.animatedValue as Int
            v.requestLayout()
        }
        animator.interpolator = DecelerateInterpolator()
        animator.duration = duration

        animator.start()
    }

    /**
     * Mirrors `expand` but shrinks the height. `AnimationListener` sets the view to GONE when the
     * animation ends, so a collapsed view takes no space even at a height of 0.
     */
    fun collapse(v: View, duration: Long, targetHeight: Int) {
        val animator = ValueAnimator.ofInt(v.height, targetHeight).apply {
            interpolator = DecelerateInterpolator()

            addListener(AnimationListener(v))
            addUpdateListener { animation ->
                v.layoutParams.height = animation.animatedValue as Int
                v.requestLayout()
            }

            interpolator = DecelerateInterpolator()
            this.duration = duration
        }

        animator.start()
    }

    override fun onResume() {
        super.onResume()

        // `originalData` exists only if `newInstance` set it, so an instance created any other way
        // leaves the screen at once.
        if (!::originalData.isInitialized) {
            fragmentManager?.popBackStack()
            return
        }

        segmentId?.let {
            // Copying keeps slider and time edits out of `originalData` until the listener or the
            // power toggle applies them.
            segmentToUpdate = originalData[it].copy()
        }

        view!!.let {
            it.findViewById<DayDuskGraphView>(R.id.live_graph).currentSegment = segmentId
            it.findViewById<DayDuskGraphView>(R.id.live_graph).kelvinRange = kelvinRange
            it.findViewById<DayDuskGraphView>(R.id.live_graph).updateData(originalData)
            it.findViewById<TimePicker>(R.id.timePicker).setIs24HourView(true)

            // All control binding happens inside this block, so nothing is bound while the
            // fragment has no context.
            context?.let { ctx ->
                colorUtil = DayDuskColorUtil(ctx)

                val properties = DayDuskScreen.getSegmentUIProperties(segmentToUpdate.id)

                val toolbar = it.findViewById<Toolbar>(R.id.toolbar)
                toolbar.title = "${ctx.resources.getString(R.string.edit)} ${ctx.getString(properties.label)}"

                updateProperties()
                it.findViewById<ImageView>(R.id.segment_icon).setImageResource(properties.icon)
                applyColor(colorUtil.getColorForSegment(segmentToUpdate))

                val brightnessSlider = it.findViewById<SeekBar>(R.id.brightnessSlider)
                // Brightness is stored as 0..1 and the slider runs 0..100. For example, 0.45
                // becomes progress 45, and the callback divides by 100 to turn 45 back into 0.45.
                brightnessSlider.progress = (segmentToUpdate.brightness * 100).toInt()
                setThumbColor(brightnessSlider, Color.WHITE)

                brightnessSlider.progressObservable()
                        .subscribe { brightness ->
                            segmentToUpdate.brightness = brightness / 100f

                            updateUI()
                        }
                        .captureIn(disposables)

                val brightnessControls = listOf<View>(
                        brightnessSlider,
                        it.findViewById(R.id.brightness_low_icon),
                        it.findViewById(R.id.brightness_high_icon))

                // Both this button and the kelvin button open the shared container and close the
                // time picker. They differ only in which slider is visible inside it.
                it.findViewById<ConstraintLayout>(R.id.brightness_button).clickToObservable().subscribe { _ ->
                    // Show the brightness controls in place of the kelvin slider
                    brightnessControls.forEach { control -> control.visibility = View.VISIBLE }
                    it.findViewById<SeekBar>(R.id.kelvinSlider).visibility = View.GONE
                    expand(it.findViewById(R.id.brightnessKelvinContainer), animationDuration, expandedHeight)
                    collapse(it.findViewById(R.id.timePicker), animationDuration, collapsedHeight)
                }.captureIn(disposables)
                it.findViewById<ConstraintLayout>(R.id.kelvin_button).clickToObservable().subscribe { _ ->
                    // Show the kelvin slider in place of the brightness controls
                    brightnessControls.forEach { control -> control.visibility = View.GONE }
                    it.findViewById<SeekBar>(R.id.kelvinSlider).visibility = View.VISIBLE
                    expand(it.findViewById(R.id.brightnessKelvinContainer), animationDuration, expandedHeight)
                    collapse(it.findViewById(R.id.timePicker), animationDuration, collapsedHeight)
                }.captureIn(disposables)

                // Toggles the time picker. If it is taller than collapsed, it is closed; otherwise
                // the picker opens to 300 pixels, the brightness/kelvin container closes, and both
                // mode buttons return to full opacity.
                it.findViewById<ConstraintLayout>(R.id.time_button).clickToObservable().subscribe { _ ->
                    if (it.findViewById<TimePicker>(R.id.timePicker).height > collapsedHeight + 1) {
                        collapse(it.findViewById(R.id.timePicker), animationDuration, collapsedHeight)
                    } else {
                        it.findViewById<ConstraintLayout>(R.id.brightness_button).alpha = 1f
                        it.findViewById<ConstraintLayout>(R.id.kelvin_button).alpha = 1f
                        expand(it.findViewById(R.id.timePicker), animationDuration, 300)
                        collapse(it.findViewById(R.id.brightnessKelvinContainer), animationDuration, collapsedHeight)
                    }
                }

                updateTimeLabel()

                // The slider works as an offset from the lowest kelvin, so `kelvinRange` must be
                // non-empty and ordered from low to high. For example, with a range of 2500..9000
                // the slider max is 6500, and 4000K gives progress 1500.
                val sliderMin = kelvinRange.first().value
                val sliderMax = kelvinRange.last().value
                val sliderRange = sliderMax - sliderMin
                it.findViewById<SeekBar>(R.id.kelvinSlider).max = sliderRange

                it.findViewById<SeekBar>(R.id.kelvinSlider).progress = segmentToUpdate.kelvin - sliderMin

                setKelvinGradient(segmentToUpdate)

                // Reverses the offset: progress 1500 plus a minimum of 2500 gives 4000K. The
                // thumb, icon and name are then recoloured to match the new temperature.
                it.findViewById<SeekBar>(R.id.kelvinSlider).progressObservable().subscribe { progress ->
                    segmentToUpdate.kelvin = progress + sliderMin

                    val color = colorUtil.getColorForSegment(segmentToUpdate)
                    setThumbColor(it.findViewById(R.id.kelvinSlider), color)
                    applyColor(color)

                    updateUI()
                }

                it.findViewById<TextView>(R.id.segment_name).text = ctx.getString(properties.label)

                val timePicker: TimePicker = it.findViewById(R.id.timePicker)
                // Sets the picker to the segment's time before subscribing, so the starting value
                // does not count as a user change.
                setTimePickerTime(segmentToUpdate.startTime)
                timePicker.styleTimePicker()

                // Each picked time is clamped between the neighbouring segments by `adjustTime`
                // and stored as "H:MM". For example, 75 minutes becomes "1:15". The clamped time
                // is written back to the picker so the picker shows the time actually used.
                timePicker.timeChangedObservable().subscribe { minutes ->
                    val adjustedTime = adjustTime(minutes, segmentToUpdate,
                            originalData.getPreviousSegment(segmentToUpdate.id),
                            originalData.getNextSegment(segmentToUpdate.id))

                    segmentToUpdate.startTime = String.format(Locale.getDefault(), "%d:%02d", adjustedTime / 60, adjustedTime % 60)

                    it.findViewById<DayDuskGraphView>(R.id.live_graph).updateSegment(segmentToUpdate)
                    setTimePickerTime(segmentToUpdate.startTime)

                    changed = true
                    updateTimeLabel()
                }.captureIn(disposables)

                // The two radio buttons start out showing the opposite states of `isEnabled`. Only
                // the "on" button is watched, because its checked state alone says whether the
                // segment is enabled.
                val onRadioButton = it.findViewById<RadioGroup>(R.id.toggle_switch).findViewById<RadioButton>(R.id.on)
                onRadioButton.isChecked = segmentToUpdate.isEnabled

                val offRadioButton = it.findViewById<RadioGroup>(R.id.toggle_switch).findViewById<RadioButton>(R.id.off)
                offRadioButton.isChecked = !segmentToUpdate.isEnabled

                val powerSwitch = it.findViewById<RadioGroup>(R.id.toggle_switch).findViewById<RadioButton>(R.id.on)
                powerSwitch.toggleToObservable().subscribe { isChecked ->
                    segmentToUpdate.isEnabled = isChecked

                    if (isChecked) {
                        // Turning a segment on restores its default brightness. Turning it off
                        // leaves the brightness as it is.
                        segmentToUpdate.brightness = segmentToUpdate.defaultValues.brightness
                    }

                    // Unlike the other controls, the power toggle writes the copy into the shared
                    // data at once and redraws the whole graph from that data.
                    originalData.update(segmentToUpdate)
                    it.findViewById<DayDuskGraphView>(R.id.live_graph).updateData(originalData)

                    changed = true

                    activity?.let {
                        LifxApplication.getAnalytics(it.application as AnalyticsApplication).sendEvent(
                                screenTitle,
                                groupName,
                                "Segment Power State Changed",
                                isChecked)
                    }
                }.captureIn(disposables)

                it.findViewById<Toolbar>(R.id.toolbar).navigationClickToObservable().subscribe { dismissScreen() }.captureIn(disposables)
            }
        }
    }

    /**
     * Uses the same colour as multiplier and offset in the `LightingColorFilter`, and for the
     * stroked circle behind the icon, so the icon, its ring and the name text share one tint.
     */
    private fun applyColor(color: Int) {
        view!!.let {
            val icon = it.findViewById<ImageView>(R.id.segment_icon)
            icon.setColorFilter(LightingColorFilter(color, color))

            val background = CircleDrawable().apply {
                paint.color = color
                paint.strokeWidth = resources.getDimension(R.dimen.daydusk_segment_icon_stroke)
            }

            icon.background = background
            it.findViewById<TextView>(R.id.segment_name).setTextColor(color)
        }
    }

    private fun updateTimeLabel() {
        // In `SimpleDateFormat`, "kk" counts hours 1..24, so midnight shows as 24:00 in the
        // 24-hour form.
        val timeFormat =
                if (android.text.format.DateFormat.is24HourFormat(context))
                    SimpleDateFormat("kk:mm")
                else
                    SimpleDateFormat("h:mm aa")

        view!!.let {
            val label = it.findViewById<TextView>(R.id.time_label)
            label.text = String.format(getString(R.string.day_dusk_time_label), timeFormat.format(segmentToUpdate.time))
        }
    }

    /**
     * Builds a three-stop gradient from the colours of the first, middle and last kelvin values.
     * The middle is at index `size / 2`; for example, index 2 of a five-entry range.
     */
    private fun setKelvinGradient(segment: DayDuskSegment) {
        view!!.let {
            // Kelvin slider
            val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                    colorUtil.getColorForKelvin(kelvinRange.first().value),
                    colorUtil.getColorForKelvin(kelvinRange[kelvinRange.size / 2].value),
                    colorUtil.getColorForKelvin(kelvinRange.last().value)

            )).apply {
                cornerRadius = 0f
            }

            val kelvinSlider = it.findViewById<SeekBar>(R.id.kelvinSlider)
            kelvinSlider.progressDrawable = gradientDrawable
            setThumbColor(kelvinSlider, colorUtil.getColorForSegment(segment))
        }
    }

    /**
     * Expects the thumb to be a `LayerDrawable` whose `day_dusk_slider_thumb` layer is a
     * `GradientDrawable`, or the casts throw. A null colour leaves the thumb unchanged.
     */
    private fun setThumbColor(bar: SeekBar, color: Int?) {
        val layerDrawable: LayerDrawable = bar.thumb as LayerDrawable
        val thumb = layerDrawable.findDrawableByLayerId(R.id.day_dusk_slider_thumb) as GradientDrawable

        if (color != null) {
            thumb.setColor(color)
        }
    }

    /**
     * Shared by the brightness and kelvin callbacks. It redraws just this segment on the graph,
     * refreshes the text, and marks the screen as changed.
     */
    private fun updateUI() {
        view!!.findViewById<DayDuskGraphView>(R.id.live_graph).updateSegment(segmentToUpdate)
        updateProperties()

        changed = true
    }

    private fun updateProperties() {
        // Produces text such as "<label> 4000K 45%", where the label comes from the resource
        // `Whites` picks for the current kelvin.
        val temperature = context?.getString(Whites.findLabelResource(segmentToUpdate.kelvin))
        view!!.findViewById<TextView>(R.id.segment_properties).text =
                "$temperature ${segmentToUpdate.kelvin}K ${(segmentToUpdate.brightness * 100).toInt()}%"
    }

    fun dismissScreen() {
        fragmentManager?.popBackStack()
    }

    /**
     * Does nothing if the view is gone. It uses the hour and minute setters on API 23 and later,
     * and the deprecated ones before that.
     */
    private fun setTimePickerTime(time: String) {
        val picker = view?.findViewById<TimePicker>(R.id.timePicker)
        picker ?: return

        val cal = time.parseTimeString()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.hour = cal.get(Calendar.HOUR_OF_DAY)
            picker.minute = cal.get(Calendar.MINUTE)
        } else {
            @Suppress("deprecation")
            picker.currentHour = cal.get(Calendar.HOUR_OF_DAY)
            @Suppress("deprecation")
            picker.currentMinute = cal.get(Calendar.MINUTE)
        }
    }

    override fun onPause() {
        super.onPause()

        // The listener receives the edited copy each time the fragment pauses with edits pending.
        if (changed) {
            listener?.onSegmentChanged(segmentToUpdate)
        }

        // `clear` disposes the current subscriptions but leaves the composite usable, so the next
        // `onResume` can add fresh ones without duplicating callbacks.
        disposables.clear()
    }

    /**
     * Used only by `collapse`. It hides the view when the height animation ends and ignores the
     * other animation events.
     */
    class AnimationListener(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationStart(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            view.visibility = View.GONE
        }
    }

    companion object {
        private var argumentKey = "id"
        /**
         * Minimum gap in minutes that `adjustTime` keeps between a segment's start and each
         * neighbour's boundary.
         */
        var offsetMins = 30

        var screenTitle = "Day Dusk Segment Control Screen"
        var groupName = "Day Dusk"

        // Keeps the new start time between the neighbouring segments, wrapping around midnight
        fun adjustTime(newTime: Int, targetSegment: DayDuskSegment, preceedingSegment: DayDuskSegment, succeedingSegment: DayDuskSegment): Int {
            // Earliest allowed start: the preceding segment's start plus this segment's fade-in
            // plus the gap. For example, a start of 360 with a fade-in of 30 gives 360 + 30 + 30 =
            // 420.
            val earlierBoundary = preceedingSegment.getTimeInMins() + (targetSegment.fadeInDuration ?: 0) + offsetMins
            // Latest allowed start: the succeeding segment's start minus its fade-in and the gap.
            // For example, 1080 - 60 - 30 = 990.
            val laterBoundary = succeedingSegment.getTimeInMins() - (succeedingSegment.fadeInDuration ?: 0) - offsetMins

            // When the later boundary is below the earlier one, the allowed window crosses
            // midnight. For example, with an earlier boundary of 1350 and a later one of 30, the
            // upper bound becomes 1470.
            val upperBound =
                    if (laterBoundary < earlierBoundary) laterBoundary + 1440
                    else laterBoundary

            // In a window that crosses midnight, a time more than an hour before the earlier
            // boundary is read as next-day time. For example, 10 becomes 1450; a time within the
            // hour before the boundary is not shifted.
            var adjusted: Int = if (laterBoundary < earlierBoundary && newTime < earlierBoundary && newTime - earlierBoundary < -60)
                newTime + 1440
            else
                newTime

            // Clamps the time into [earlier, upper] and folds it back into one day. For example,
            // 1450 gives 10, 1540 is capped at 1470 and gives 30, and 300 against a window of
            // [420, 990] gives 420.
            return abs(max(earlierBoundary, min(adjusted, upperBound))) % 1440
        }
    }
}
