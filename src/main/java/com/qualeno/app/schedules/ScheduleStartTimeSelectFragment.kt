/*
 * Lets the user set a schedule start time either as a clock time or relative to a sun event, by
 * swapping one of two lazily built child screens into a frame and underlining the matching tab
 * button. Initial values arrive in the arguments bundle, and onCreateView copies them into fields
 * before onViewCreated first touches the lazy screens, so the screens are built from those values.
 * When the Up/home item is chosen, applySelection reads the visible screen and reports to the host
 * activity through OnTimeSetListener, then pops the back stack.
 */
package com.qualeno.app.schedules

import android.app.TimePickerDialog
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TimePicker
import com.qualeno.app.R
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.requireView
import io.reactivex.disposables.CompositeDisposable

class ScheduleStartTimeSelectFragment : Fragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * Null means the key was absent from the arguments, since newInstance stores only non-null
     * optional values.
     */
    private var initialHour: Int? = null
    private var initialMinute: Int? = null
    private var initialSunset: Boolean? = null
    private var initialOffset: Int? = null
    private var initialLatitude: Float? = null
    private var initialLongitude: Float? = null
    /**
     * Updated by showScreen and read by applySelection to choose which listener callback to call.
     */
    private var timeScreenSelected = true
    /**
     * Lazy so the initial fields are read only after onCreateView has filled them; missing values
     * default to 0, i.e. 00:00.
     */
    private val timeScreen by lazy { ScheduleTimePicker.newInstance(initialHour ?: 0, initialMinute ?: 0) }
    private val withTheSunScreen by lazy { ScheduleWithTheSun.newInstance(initialSunset ?: false, initialOffset, initialLatitude, initialLongitude) }
    /**
     * Holds the button-click subscriptions made in onStart; onStop clears them, so each restart
     * subscribes afresh.
     */
    private val disposables = CompositeDisposable()

    companion object {

        private val className = ScheduleStartTimeSelectFragment::class.java.name

        private val initialHourKey = className + ".initial_hour"
        private val initialMinKey = className + ".initial_min"
        private val initialOffsetKey = className + ".initial_offset"
        private val initialSunsetKey = className + ".initial_sunset"
        private val initialLatitudeKey = className + ".initial_latitude"
        private val initialLongitudeKey = className + ".initial_longitude"

        private val instance: ScheduleStartTimeSelectFragment? = null

        // A null sunset, offset, latitude or longitude is not written to the bundle, so the
        // matching field stays null after onCreateView.
        fun newInstance(hour: Int, minute: Int, sunset: Boolean?, offset: Int?, latitude: Float?, longitude: Float?): ScheduleStartTimeSelectFragment {
            if (instance != null) {
                return instance
            }

            val bundle = Bundle()
            bundle.putInt(initialHourKey, hour)
            bundle.putInt(initialMinKey, minute)
            sunset?.let { bundle.putBoolean(initialSunsetKey, it) }
            offset?.let { bundle.putInt(initialOffsetKey, it) }
            latitude?.let { bundle.putFloat(initialLatitudeKey, it) }
            longitude?.let { bundle.putFloat(initialLongitudeKey, it) }

            val fragment = ScheduleStartTimeSelectFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(true)

        val args = arguments
        // Hour and minute are always stored together, so one key check covers both; latitude and
        // longitude below are likewise read as a pair.
        if (args?.containsKey(initialHourKey) == true) {
            initialHour = args.getInt(initialHourKey)
            initialMinute = args.getInt(initialMinKey)
        }
        if (args?.containsKey(initialOffsetKey) == true) {
            initialOffset = args.getInt(initialOffsetKey)
        }
        if (args?.containsKey(initialSunsetKey) == true) {
            initialSunset = args.getBoolean(initialSunsetKey)
        }
        if (args?.containsKey(initialLatitudeKey) == true) {
            initialLatitude = args.getFloat(initialLatitudeKey)
            initialLongitude = args.getFloat(initialLongitudeKey)
        }
        return inflater.inflate(com.qualeno.lifx.R.layout.fragment_schedule_start_time, container, false)
    }

    /**
     * The `as` casts throw ClassCastException if the host activity does not implement
     * OnTimeSetListener.
     */
    fun applySelection() {
        if (timeScreenSelected) {
            (activity as OnTimeSetListener).onTimeSelected(timeScreen.currentHour, timeScreen.currentMinute)
        } else {
            // Reports the sun screen's label, coordinates, event and offset.
            withTheSunScreen.let {
                (activity as OnTimeSetListener).onSunTimeSelected(
                        it.selectedOffsetLabel,
                        it.latitude,
                        it.longitude,
                        it.selectedSunEvent,
                        it.selectedOffset)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        activity?.title = "Set Time"

        // Removes any items already in the menu; the home arrow is still handled in
        // onOptionsItemSelected.
        menu.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The selection is applied before popping so the activity receives the values while
            // this fragment is still attached.
            android.R.id.home -> {
                applySelection()
                activity?.supportFragmentManager?.popBackStack()
                return true
            }
        }

        // False lets other handlers process items this fragment does not use.
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only initial longitude decides the first screen: newInstance(7, 30, true, 15, 52.1f,
        // 4.3f) opens the sun screen, while the same call with null coordinates opens the clock
        // screen even though sunset is given.
        initialLongitude?.let {
            showScreen(withTheSunScreen)
        } ?: showScreen(timeScreen)
    }

    override fun onStart() {
        super.onStart()

        // Each tap swaps the child screen.
        requireView().findViewById<Button>(R.id.time_button).clickToObservable().subscribe {
            showScreen(timeScreen)
        }.captureIn(disposables)

        requireView().findViewById<Button>(R.id.with_the_sun_button).clickToObservable().subscribe {
            showScreen(withTheSunScreen)
        }.captureIn(disposables)
    }

    private fun showScreen(fragment: Fragment) {
        // Replaces whatever is in time_frame through the activity's fragment manager; commit
        // schedules the change rather than running it at once.
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.time_frame, fragment)?.commit()

        // Comparing against timeScreen forces its lazy creation even when the sun screen is being
        // shown.
        timeScreenSelected = fragment == timeScreen

        if (timeScreenSelected) {
            val timeButton: Button = requireView().findViewById(R.id.time_button)
            val withTheSunButton: Button = requireView().findViewById(R.id.with_the_sun_button)

            highlightButtons(timeButton, withTheSunButton)
        } else {
            // With the sun screen shown, the sun button goes in the first (active) argument, so it
            // is the one underlined.
            val timeButton: Button = requireView().findViewById(R.id.with_the_sun_button)
            val withTheSunButton: Button = requireView().findViewById(R.id.time_button)

            highlightButtons(timeButton, withTheSunButton)
        }
    }

    /**
     * Assigning paintFlags replaces every flag, leaving the active button with only the underline
     * and the inactive one with none.
     */
    private fun highlightButtons(active: Button, inactive: Button) {
        active.paintFlags = Paint.UNDERLINE_TEXT_FLAG

        inactive.paintFlags = 0
    }

    override fun onStop() {
        super.onStop()

        disposables.clear()
    }

    /**
     * Forwards a picked time only when the activity implements OnTimeSetListener; otherwise the
     * value is ignored.
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        val activity = activity
        if (activity is OnTimeSetListener) {
            activity.onTimeSelected(hourOfDay, minute)
        }
    }

    /**
     * Must be implemented by the host activity: onTimeSelected for clock times, onSunTimeSelected
     * for sun-relative times.
     */
    interface OnTimeSetListener {
        fun onTimeSelected(hour: Int, minute: Int)
        fun onSunTimeSelected(name: String, latitude: Float, longitude: Float, event: String?, offset: Int)
    }
}
