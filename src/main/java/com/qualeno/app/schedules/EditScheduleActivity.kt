package com.qualeno.app.schedules

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.NavUtils
import android.support.v7.app.AppCompatActivity
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.qualeno.app.util.ColorUtil
import com.qualeno.app.util.DialogPrompts
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.ViewUtil
import com.qualeno.app.util.Whites
import com.qualeno.core.Client
import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.Location
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.util.TimeUtil
import com.qualeno.core.util.WeekDay
import com.qualeno.extensions.clicks
import com.qualeno.lifx.R
import com.qualeno.lifx.service.EntityUpdateReceiver
import com.qualeno.lifx.service.LifxService
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Detail view and editor for a schedule item.
 */
class EditScheduleActivity : AppCompatActivity(),
    ScheduleBrightnessPickerFragment.OnBrightnessChangeListener,
    ScheduleColorPickerFragment.OnColorChangeListener,
    ScheduleDurationPickerFragment.OnDurationChangeListener,
    ScheduleInfraredPickerFragment.OnInfaredChangeListener,
    ScheduleOperationPickerFragment.OnOperationChangeListener,
    ScheduleStartTimeSelectFragment.OnTimeSetListener,
    ScheduleTargetPicker.OnTargetChangeListener,
    ScheduleWeekDayPickerFragment.OnDaysSetListener,
    EntityUpdateReceiver.OnEntityUpdatedListener,
    LifxService.OnBindListener
{
    companion object {
        private val packageName = "com.qualeno.app.schedules"

        /**
         * The id key of the schedule we're editing.
         */
        val idKey: String
            get() = scheduleIdKey

        /**
         * The target key of the schedule identifier to edit.
         *
         * Used if the schedule we're creating doesn't exist yet.
         */
        val targetKey: String
            get() = scheduleTargetKey

        private val scheduleIdKey = "$packageName.SCHEDULE_ID_KEY"
        private val scheduleTargetKey = "$packageName.SCHEDULE_TARGET_KEY"
    }

    // Registered in onResume and unregistered in onPause, so updates only arrive while the screen
    // is in front.
    private val entityReceiver: EntityUpdateReceiver = EntityUpdateReceiver(this)
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Our schedule object.
     */
    lateinit var schedule: Schedule

    /**
     * The connection we're using to the Lifx service.
     */
    private var serviceConnection: ServiceConnection? = null

    /**
     * Our active client.
     */
    private var client: Client? = null

    /**
     * The time select fragment we keep a reference to so that
     * we can apply its selection when backing out of it.
     */
    private var timeSelectFragment: ScheduleStartTimeSelectFragment? = null

    /**
     * The current time as a string.
     */
    private fun currentTime(): String {
        TimeZone.setDefault(TimeZone.getDefault())
        val time = Calendar.getInstance()
        return TimeUtil.getTime(time)
    }

    /**
     * The default schedule name based on the number of schedules we have
     * and required localization.
     */
    private fun defaultScheduleName(): String {
        var scheduleCount: Int = 0

        val schedules = client?.schedules
        if (schedules != null) {
            scheduleCount = schedules.size
        }

        // The count is incremented before formatting, so with 3 existing schedules the name ends
        // in 4. With no client it ends in 1.
        return String.format(Locale.getDefault(), "%s %d", getString(R.string.schedule), ++scheduleCount)
    }

    private fun isSceneTarget() : Boolean {
        return schedule.targetType == Schedule.TargetType.SCENE
    }

     // The theme must be applied before setContentView so the layout is inflated with it.
     override fun onCreate(savedInstanceState: Bundle?) {
        ViewUtil.applyTheme(this);

        setContentView(R.layout.fragment_schedule_info);

        super.onCreate(savedInstanceState)
    }

    /**
     * Returns the context we're running in.
     */
    override fun getContext() : Context {
        // Returns the application context, which is what formatTimeText uses for the 24-hour
        // setting.
        return applicationContext
    }

    /**
     * Returns the active client.
     */
    override fun getClient() : Client? {
        return client
    }

        /** Delete the current schedule.  */
    private fun deleteSchedule() {
        // Deletion needs a client. After confirming, the schedule is looked up again by id. If it
        // is gone, nothing happens and no progress is shown.
        if (client != null) {
            DialogPrompts.showConfirmDialog(this, R.string.schedule_delete,
                R.string.schedule_delete_confirm,
                DialogInterface.OnClickListener { dialog, id ->
                when (id) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        client?.let { client ->
                            client.getSchedule(schedule.id)?.let { schedule ->
                                showProgress()
                                // The result arrives later through onScheduleUpdated, which hides
                                // the progress bar.
                                client.deleteSchedule(schedule)
                            }
                        }
                    }
                } })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_schedule, menu)
        updateTitle()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                val fm = supportFragmentManager
                // While a fragment is on the back stack, the up press is left unconsumed, so the
                // activity stays open instead of navigating up.
                if (fm.backStackEntryCount > 0) {
                    false
                } else {
                    NavUtils.navigateUpFromSameTask(this)
                    true
                }
            }
            R.id.action_done -> {
                saveSchedule()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Save the current schedule.
     */
    private fun saveSchedule() {
        val r = client
        if (r != null) {
            showProgress()
            val name = findViewById<EditText>(R.id.schedule_name)
            // The label is read from the field only at save time, not on each keystroke.
            schedule.label = name.text.toString();
            r.saveSchedule(schedule)
        }
    }

    private fun showProgress() {
        val progress = findViewById<ProgressBar>(R.id.progressbar)
        progress.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        val progress = findViewById<ProgressBar>(R.id.progressbar)
        progress.visibility = View.GONE
    }

    /**
     * Back up a dialog if we're currently in one.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val fm = supportFragmentManager
        // While a fragment is on the back stack, only BACK does anything: it pops one entry. The
        // pending time choice is applied first so it isn't lost. With an empty back stack, BACK
        // finishes the activity. Other keys go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event)
        }
        if (fm.backStackEntryCount > 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (timeSelectFragment != null) {
                    timeSelectFragment?.applySelection()
                }
                supportFragmentManager.popBackStack()
            }
        } else {
            finish()
        }

        return true
    }

    /**
     * Setup the various click listeners for buttons.
     */
    private fun setupClickListeners() {
        findViewById<LinearLayout>(R.id.schedule_color_select).clicks().subscribe {
            showDialog(createColorDialog(), "color") }.captureIn(disposables)

        findViewById<LinearLayout>(R.id.schedule_infrared_select).clicks().subscribe {
            showDialog(createInfraredDialog(), "infrared") }.captureIn(disposables)

        findViewById<LinearLayout>(R.id.schedule_brightness_select).clicks().subscribe {
            showDialog(createBrightnessDialog(), "brightness")}.captureIn(disposables)

        findViewById<LinearLayout>(R.id.schedule_operation_select).clicks().subscribe {
            showDialog(createOperationDialog(), "operation")}.captureIn(disposables)

        findViewById<LinearLayout>(R.id.schedule_duration_select).clicks().subscribe {
            showDialog(createDurationDialog(), "duration")}.captureIn(disposables)

        findViewById<LinearLayout>(R.id.schedule_target_select).clicks().subscribe {
            showDialog(createTargetDialog(), "target")}.captureIn(disposables)

        findViewById<LinearLayout>(R.id.schedule_repeat).clicks().subscribe {
            showDialog(createWeekDayDialog(), "weekDay")}.captureIn(disposables)

        findViewById<Button>(R.id.btn_delete_schedule).clicks().subscribe {
            deleteSchedule()}.captureIn(disposables)

        findViewById<LinearLayout>(R.id.schedule_time_select).clicks().subscribe {
            timeSelectFragment = createTimeFragment()

            supportFragmentManager
                .beginTransaction()
                .add(R.id.frame_container, timeSelectFragment as Fragment)
                .addToBackStack("time")
                .commit()
        }.captureIn(disposables)
    }

    /**
     * Show a dialog, ensuring we don't show too many.
     */
    @Synchronized private fun showDialog(fragment: DialogFragment?, tag: String) {
        // Null fragments are ignored, as are fragments already added or visible.
        if (fragment != null && !fragment.isAdded && !fragment.isVisible) {
            fragment.show(supportFragmentManager, tag)
        }
    }

    /**
     * Create the color dialog.
     */
    private fun createColorDialog() : DialogFragment {
        val sceneTarget = isSceneTarget()
        val fragment = ScheduleColorPickerFragment.newInstance(sceneTarget, schedule.color)
        return fragment as DialogFragment
    }

    /**
     * Create the brightness dialog.
     */
    private fun createBrightnessDialog() : DialogFragment {
        val sceneTarget = isSceneTarget()
        val fragment = ScheduleBrightnessPickerFragment.newInstance(sceneTarget, schedule.brightness)
        return fragment as DialogFragment
    }

    /**
     * Create the infrared dialog.
     */
    private fun createInfraredDialog() : DialogFragment {
        val sceneTarget = isSceneTarget()
        val fragment = ScheduleInfraredPickerFragment.newInstance(sceneTarget, schedule.infrared)
        return fragment as DialogFragment
    }

    /**
     * Create a new duration dialog
     */
    private fun createDurationDialog() : DialogFragment {
        return ScheduleDurationPickerFragment.newInstance(
            schedule.duration,
            getString(R.string.schedule_duration_select_dialog_title))
    }

    /**
     * Create the new operation dialog.
     */
    private fun createOperationDialog() : DialogFragment {
        return ScheduleOperationPickerFragment.newInstance(
            schedule.operation,
            isSceneTarget(),
            getString(R.string.schedule_operation_select_dialog_title)
        )
    }

    /**
     * Create the target dialog.
     */
    private fun createTargetDialog() : DialogFragment {
        return ScheduleTargetPicker.newInstance(
            schedule.target.toString(),
            getString(R.string.schedule_days_dialog_title)
        )
    }

    /**
     * Create the time fragment.
     */
    private fun createTimeFragment() : ScheduleStartTimeSelectFragment {
        var hour = 0
        var minute = 0

        val timeString = schedule.time
        if (timeString != null) {
            // schedule.time is expected as "H:MM", so "07:30" gives hour 7 and minute 30. A string
            // with no colon leaves 0:00, and non-digit parts throw NumberFormatException.
            val index = timeString.indexOf(':')
            if (index != -1) {
                hour = Integer.parseInt(timeString.substring(0, index))
                minute = Integer.parseInt(timeString.substring(index+1, timeString.length))
            }
        }

        var isSunset = false;
        val event = schedule.event
        if (event != null) {
            // Only the exact string "sunset" counts; any other event is passed on as not-sunset.
            if (event == "sunset") {
                isSunset = true;
            }
        }

        return ScheduleStartTimeSelectFragment.newInstance(
            hour,
            minute,
            isSunset,
            schedule.offset,
            schedule.latitude,
            schedule.longitude)
    }

    /**
     * Create a new week day/repeat dialog.
     */
    private fun createWeekDayDialog() : DialogFragment {
        // The array is filled in WeekDay.values() order and sized for 7 days. More than 7 values
        // would overflow it.
        val weekdays = BooleanArray(7)
        var i = 0
        for (day in WeekDay.values()) {
            weekdays[i++] = schedule.days.contains(day)
        }
        return ScheduleWeekDayPickerFragment.newInstance(weekdays, getString(R.string.schedule_days_dialog_title))
    }

    /**
     * Called when the user selects a new time. We'll ensure we clear out
     * sunrise/sunset members in the schedule and then update our text
     * field to display the time.
     */
    override fun onTimeSelected(hourOfDay: Int, minute: Int) {
        val time = String.format(Locale.getDefault(), TimeUtil.TIME_FORMAT_STRING, hourOfDay, minute)
        // A clock time replaces any sun-based start. The sun fields are cleared because
        // formatTimeText gives event priority over time.
        schedule.time = time
        schedule.latitude = null
        schedule.longitude = null
        schedule.event = null
        schedule.offset = null

        findViewById<TextView>(R.id.schedule_time_value).text = formatTimeText()
    }

    /**
     * Called when the user selects a new sunrise/sunset time.
     */
    override fun onSunTimeSelected(offsetText: String, lat: Float, lng: Float, event: String?, offset: Int) {
        // Time is cleared so only the sun event, location and offset describe the start.
        schedule.time = null
        schedule.latitude = lat
        schedule.longitude = lng
        schedule.event = event
        schedule.offset = offset

        findViewById<TextView>(R.id.schedule_time_value).text = offsetText
    }

    /**
     * Called when the repeat days have been set by the user.
     */
    override fun onDaysSet(weekDays: BooleanArray) {
        schedule.days.clear()
        // Indices map back through WeekDay.fromInt, and an index that yields null is skipped. The
        // days set is rebuilt from scratch, so an all-false array leaves it empty.
        for (i in 0..weekDays.size-1) {
            if (weekDays[i]) {
                val day: WeekDay? = WeekDay.fromInt(i)
                if (day != null) {
                    schedule.days.add(day)
                }
            }
        }
        updateDaysText()
    }

    /**
     * Called when a duration value has been changed by the user.
     */
    override fun onDurationChanged(duration: Int) {
        schedule.duration = duration
        val durationLabels = ScheduleDurationPickerFragment.buildDurationLabels(this)

        // indexOfDuration must return a valid index into the labels, or the lookup throws.
        val index = ScheduleDurationPickerFragment.indexOfDuration(schedule.duration)
        findViewById<TextView>(R.id.schedule_duration_value).text = durationLabels[index]
    }

    /** Called when a new operation is selected.  */
    override fun onOperationChanged(operation: Schedule.Operation) {
        schedule.operation = operation
        // Power is dropped so updateOperationText shows "leave unchanged" for this operation.
        if (schedule.operation == Schedule.Operation.LEAVE_UNCHANGED) {
            schedule.power = null
        }
        updateOperationText()
    }

    /** Called when the target changes.
     *
     * Here we update any descriptions or UI elements as well
     * as changing the underlying schedule target and
     * target type.  */
    override fun onTargetChanged(target: String) {
        schedule.target = LUID(target)

        var entity : Entity? = null
        val client = client
        if (client != null) {
            // Without a client, or for an unknown id, entity stays null. The target type is then
            // left as it was, while the operation still becomes TURN_ON.
            entity = client.getEntity(schedule.target)
        }

        if (entity is Scene) {
            schedule.targetType = Schedule.TargetType.SCENE
            schedule.operation = Schedule.Operation.ACTIVATE_SCENE
            // Selectors are prefixed by target kind, for example "group_id:" followed by the
            // target's string form. Lights use the serial number instead.
            schedule.selectorID = "scene_id:" + schedule.target.toString()

            // A scene supplies its own color, brightness and infrared, so these are cleared and
            // the fields show the scene text. An empty color is treated the same as null by
            // formatColor.
            schedule.color = ""
            schedule.brightness = null
            schedule.infrared = null
            findViewById<TextView>(R.id.schedule_color_value).text = getResources().getString(R.string.use_scene)
            findViewById<TextView>(R.id.schedule_brightness_value).text = getResources().getString(R.string.use_scene)
            findViewById<TextView>(R.id.schedule_infrared_value).text = getResources().getString(R.string.use_scene)
        } else {
            if (entity is Light) {
                schedule.targetType = Schedule.TargetType.LIGHT
                schedule.selectorID = "id:" + schedule.target?.serialNumber
            } else if (entity is Group) {
                schedule.targetType = Schedule.TargetType.GROUP
                schedule.selectorID = "group_id:" + schedule.target.toString()
            } else if (entity is Location) {
                schedule.targetType = Schedule.TargetType.LOCATION
                schedule.selectorID = "location_id:" + schedule.target.toString()
            }
            schedule.operation = Schedule.Operation.TURN_ON
            // A null or empty color shows "leave unchanged". Any other color keeps whatever text
            // the field already has.
            if (schedule.color != null) {
                if (schedule.color == "") {
                    findViewById<TextView>(R.id.schedule_color_value).text = getResources().getString(R.string.leave_unchanged)
                }
            } else {
                findViewById<TextView>(R.id.schedule_color_value).text = getResources().getString(R.string.leave_unchanged)
            }
            if (schedule.brightness == null) {
                findViewById<TextView>(R.id.schedule_brightness_value).text = getResources().getString(R.string.leave_unchanged)
            }
            if (schedule.infrared == null) {
                findViewById<TextView>(R.id.schedule_infrared_value).text = getResources().getString(R.string.leave_unchanged)
            }
        }

        updateOperationText()

        val cli  = this.client
        if (cli != null) {
            findViewById<TextView>(R.id.schedule_target_value).text = Schedule.getTargetName(schedule, cli)
        }
    }

    override fun onResume() {
        super.onResume()
        entityReceiver.register(this)
        serviceConnection = LifxService.connect(this, this)
    }

    override fun onPause() {
        hideProgress()

        // Each resume reconnects, but onBound loads the schedule from the intent only once, so
        // unsaved edits survive a pause.
        unbindService(serviceConnection)
        entityReceiver.unregister(this)

        // The click listeners are subscribed again on every bind, so clearing here keeps
        // handlers from piling up across pause and resume.
        disposables.clear()
        super.onPause()
    }

    /**
     * Load in a schedule from the intent.
     */
    private fun loadScheduleFromIntent() {
        // No identifier means we're creating a new schedule, otherwise
        // we're editing an existing one.
        val stringId = intent.getStringExtra(idKey)
        // With no id extra, a new schedule is built: its default name, the current time and the
        // target from the intent. The delete button is hidden.
        if (stringId == null) {
            schedule = Schedule()
            schedule.label = defaultScheduleName()
            schedule.time = currentTime()

            // Preset the target that the sender passed to us via the intent.
            val selectorId = intent.getStringExtra(targetKey)
            onTargetChanged(selectorId)
            // Hide the delete button, because it was a "create schedule"
            val delLayout = findViewById<FrameLayout>(R.id.delete_layout)
            delLayout.visibility = View.GONE

        } else {
            val client = getClient()
            if (client != null) {
                // An id that the client can't resolve ends the screen with
                // IllegalArgumentException.
                schedule = client.getSchedule(LUID(stringId))
                    ?: throw IllegalArgumentException("Couldn't find schedule : $stringId")
            }

            updateTitle()
        }

        refreshViews()
    }

    /**
     * Update the title of the schedule screen.
     */
    private fun updateTitle() {
        // The title depends only on whether an id extra was passed, not on whether loading
        // succeeded.
        setTitle(if (intent.getStringExtra(EditScheduleActivity.idKey)!= null) R.string.schedule_edit_title else R.string.schedule_create_title)
    }

    /**
     * Update all the schedule views with data from the existing schedule.
     */
    private fun refreshViews() {
        // Name
        findViewById<EditText>(R.id.schedule_name).setText(schedule.label, TextView.BufferType.EDITABLE)

        // Time
        findViewById<TextView>(R.id.schedule_time_value).text = formatTimeText()

        // Repeat: Days updates.
        updateDaysText()

        val cli  =  client
        if (cli != null) {
            findViewById<TextView>(R.id.schedule_target_value).setText(Schedule.getTargetName(schedule, cli))
        }
        updateOperationText()

        val durationLabels = ScheduleDurationPickerFragment.buildDurationLabels(this)
        val durationIndex = ScheduleDurationPickerFragment.indexOfDuration(schedule.duration)
        findViewById<TextView>(R.id.schedule_duration_value).text = durationLabels[durationIndex]

        findViewById<TextView>(R.id.schedule_time_zone).text = schedule.timeZone

        // Brightness
        val sceneTarget = isSceneTarget()
        findViewById<TextView>(R.id.schedule_brightness_value).text = formatBrightness(sceneTarget)

        // Color
        findViewById<TextView>(R.id.schedule_color_value).text = formatColor(sceneTarget)

        val sceneIr = findViewById<TextView>(R.id.schedule_infrared_value)
        sceneIr.text = formatInfrared(sceneTarget)

        setupClickListeners()
    }

    private fun formatTimeText(): String {
        val event = schedule.event
        if (event != null) {
            val offset = schedule.offset
            return ScheduleWithTheSun.formatOffset(
                resources,
                event == "sunset",
                offset?.toInt() ?: 0)
        } else if (DateFormat.is24HourFormat(getContext())) {
            return schedule.getTime24Hrs()
        } else {
            // Joins the 12-hour time and the am/pm marker with a single space.
            return schedule.getTime12Hrs().toString() + ' '.toString() + schedule.getAmpm().toString()
        }
    }

    /**
     * Format the brightness for the current schedule.
     *
     *
     * If we have a scene target its a "use scene" text.
     */
    private fun formatBrightness(isSceneTarget: Boolean): String {
        val brightness = schedule.brightness
        if (brightness != null) {
            // Brightness is a fraction scaled to percent and truncated, so 0.755 shows "75%".
            return Integer.toString((brightness * 100).toInt()) + '%'.toString()
        }

        return resources.getString(
            if (isSceneTarget) R.string.use_scene else R.string.leave_unchanged)
    }

    /**
     * Format the infrared for the current schedule.
     *
     *
     * If we have a scene target its a "use scene" text.
     */
    private fun formatInfrared(isSceneTarget: Boolean): String {
        val scene = if (isSceneTarget) R.string.use_scene else R.string.leave_unchanged

        val infrared = schedule.infrared
        if (infrared != null) {
            // Unlike brightness, this formats a Double, so 0.5 shows "50.0%".
            return Math.floor((infrared * 100).toDouble()).toString() + '%'.toString()
        }

        return resources.getString(scene)
    }

    /**
     * Format the current color selection.
     *
     * If we have a named color, we'll display the name. If we have a temperature value (kelvin)
     * we'll convert it to a readable value and if the value is not in our map we'll return
     * an empty string.
     */
    private fun formatColor(isSceneTarget: Boolean) : String {
        var colorResource : Int? = null
        val color = schedule.color
        if (color.isNullOrEmpty()) {
            colorResource =
                if (isSceneTarget) R.string.use_scene else R.string.leave_unchanged
        } else if (color!!.startsWith("kelvin:")) {
            // "kelvin:3500" parses to 3500. A temperature missing from the label map gives an
            // empty string, and a non-numeric value throws NumberFormatException.
            val colorTemp = Integer.parseInt(color.replace("kelvin:", ""))
            if (!Whites.temperatureToLabelResourceMap.containsKey(colorTemp)) {
                return ""
            }

            colorResource = Whites.temperatureToLabelResourceMap[colorTemp]
        } else {
            // A preset name that isn't in the map gives an empty string.
            colorResource = ColorUtil.PRESET_COLOR_NAMES[schedule.color]
        }

        return if (colorResource != null) resources.getString(colorResource) else ""
    }

    /**
     * Update the operation text.
     */
    private fun updateOperationText() {
        val operation = schedule.operation
        if (operation == Schedule.Operation.ACTIVATE_SCENE) {
            findViewById<TextView>(R.id.schedule_operation_value).setText(R.string.scene_activate)
        } else if (!(operation != Schedule.Operation.LEAVE_UNCHANGED || schedule.power != null)) {
            findViewById<TextView>(R.id.schedule_operation_value).setText(R.string.leave_unchanged)
        } else if (operation == Schedule.Operation.TURN_ON) {
            findViewById<TextView>(R.id.schedule_operation_value).setText(R.string.schedule_operation_turn_on)
        } else if (operation == Schedule.Operation.TURN_OFF) {
            findViewById<TextView>(R.id.schedule_operation_value).setText(R.string.schedule_operation_turn_off)
        } else {
            findViewById<TextView>(R.id.schedule_operation_value).setText(R.string.leave_unchanged)
        }
    }

    /**
     * Update the days button text.
     */
    private fun updateDaysText() {
        findViewById<TextView>(R.id.schedule_repeat_value).setText(
            DisplayUtil.getScheduleDaysText(this, schedule.days))
    }

    /**
     * Connect to the Lifx service when it is ready so we can manage schedules.
     */
    override fun onBound(service: LifxService) {
        // The client must be set before loading, because the load path reads schedules and
        // entities from it.
        client = service.client
        if (this::schedule.isInitialized) {
            setupClickListeners()
        } else {
            loadScheduleFromIntent()
        }
    }

    /** Handle service unbinding.  */
    override fun onUnbound() {
        // With no client, save and delete do nothing until the service binds again.
        client = null
    }

    /**
     * Handle events to save alert/edit alert.
     */
    override fun onScheduleUpdated(type: EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType) {
        when (type) {
            // Any success finishes with RESULT_OK. A failure only hides progress and shows a
            // toast, so the user can retry.
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.CREATE_SUCCESS, EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.EDIT_SUCCESS, EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.DELETE_SUCCESS -> finishWithSuccess()
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.CREATE_FAILED -> showErrorToast(R.string.schedule_create_failed)
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.DELETE_FAILED -> showErrorToast(R.string.schedule_delete_failed)
            EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType.EDIT_FAILED -> showErrorToast(R.string.schedule_edit_failed)
            else -> {}
        }
    }

    /** Show an error message for the save operation.  */
    private fun showErrorToast(resId: Int) {
        hideProgress()
        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()
    }

    /** Exit from the activity with a successful result code.  */
    private fun finishWithSuccess() {
        hideProgress()
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /// Not implemented.
    override fun onEntitiesUpdated(entityIds: Collection<LUID>) {}
    override fun onSceneUpdated(type: EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType ) {}

    // A null brightness shows the "use scene" or "leave unchanged" text.
    override fun onBrightnessChanged(brightness: Float?) {
        schedule.brightness = brightness
        findViewById<TextView>(R.id.schedule_brightness_value).text = formatBrightness(isSceneTarget())
    }

    override fun onColorChanged(color: String) {
        schedule.color = color
        findViewById<TextView>(R.id.schedule_color_value).text = formatColor(isSceneTarget())
    }

    override fun onInfraredChanged(infared: Float?) {
        schedule.infrared = infared
        val ir = formatInfrared(isSceneTarget())
        findViewById<TextView>(R.id.schedule_infrared_value).text = ir
    }
}
