/*
 * Lets the user build a four-segment daily lighting plan (wake up, day, evening, night) for the
 * bound light and preview it on that light. When a light is bound, onLightBound loads the entity's
 * day dusk schedules from the client into dayDuskData, styles the tiles and graph, and wires every
 * UI event through Rx subscriptions kept in disposables. An edit (segment toggle, editor result
 * via onSegmentChanged, repeat days, master switch) changes dayDuskData first. The data is then
 * saved back as schedules through ScheduleSegmentConvertor, and the color active now is pushed to
 * the light with applyDayDuskState. onLightBound must run before the other methods, because
 * dayDuskData and colorUtil are lateinit and are set there.
 */
package com.qualeno.app.daydusk

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.R
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.views.DayDuskGraphView
import com.qualeno.app.daydusk.segments.DayUIProperties
import com.qualeno.app.daydusk.segments.EveningUIProperties
import com.qualeno.app.daydusk.segments.NightUIProperties
import com.qualeno.app.daydusk.segments.WakeUpUIProperties
import com.qualeno.app.list.tiles.LiveTileButton
import com.qualeno.app.schedules.ScheduleWeekDayPickerFragment
import com.qualeno.app.util.Analytics
import com.qualeno.app.util.DayDuskColorUtil
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.Whites
import com.qualeno.core.Client
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.getLightState
import com.qualeno.core.entity.command.RestoreLightStatesCommand
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.entity.command.UpdateDayDuskStateCommand
import com.qualeno.core.entity.scheduling.CloudErrorException
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.model.daydusk.DayDuskData
import com.qualeno.core.model.daydusk.DayDuskSegment
import com.qualeno.core.model.daydusk.ScheduleSegmentConvertor
import com.qualeno.core.model.daydusk.SegmentId
import com.qualeno.core.model.daydusk.SegmentUIProperties
import com.qualeno.core.util.Log
import com.qualeno.core.util.TimeUtil
import com.qualeno.core.util.WeekDay
import com.qualeno.core.util.WhitesUtil
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.toggleToObservable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Fragment for one light entity. It is also a SegmentChangeListener: openSegmentEditor makes this
 * fragment the target of the SegmentControlScreen it opens, and that editor's results arrive in
 * onSegmentChanged.
 */
class DayDuskScreen : AbstractTabFragment(), SegmentControlScreen.SegmentChangeListener {

    /**
     * In-memory model of the four segments and the repeat days. onLightBound replaces it outright,
     * while reloadSchedules merges into it with put.
     */
    private lateinit var dayDuskData: DayDuskData
    /**
     * Set only when showWalkthrough ran with an activity present; dismissed when the light is
     * unbound.
     */
    private var walkthrough : FeatureWalkthrough? = null
    /**
     * Power state and colors of each light, captured at bind time. They are restored when a graph
     * scrub ends on a day that is not a repeat day.
     */
    lateinit var previousColors: Map<Light, Pair<PowerState, List<HSBKColor>>>
    /**
     * Created in onLightBound only when a context is available. getSegmentColor reads it, so tile
     * coloring must not happen before binding.
     */
    lateinit var colorUtil: DayDuskColorUtil

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(com.qualeno.lifx.R.layout.fragment_day_dusk, null)
    }

    /**
     * Builds the whole screen for the bound entity. If lightEntity, client or context is missing,
     * bound stays false and the screen backs out at the end.
     */
    override fun onLightBound() {
        var bound = false
        val lightEntity = this.lightEntity

        if (lightEntity != null) {
            previousColors = lightEntity.lightTarget.getLightState()
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // The walkthrough opens by itself only when the client has no day dusk schedules for
            // any entity and this preference is still false.
            val showWalkthroughOnLaunch = sharedPreferences.getBoolean("day_dusk_info_shown", false)
            view?.findViewById<View>(R.id.fadeBackground)?.alpha = 0.5f

            client?.let { client ->

                dayDuskData = DayDuskData()

                if (client.dayDuskSchedules.isEmpty() && !showWalkthroughOnLaunch) {
                    showWalkthrough()
                }
                
                // Keeps only the schedules whose target equals this entity.
                val mySchedules = filterSchedulesByTarget(entityId, client.dayDuskSchedules).toList()
                Log.w("found ${mySchedules.size} schedules for $entityId")

                if (mySchedules.isNotEmpty()) {
                    // Schedules exist, so the model is rebuilt from them. The master switch is on
                    // if any one of them is enabled; for example, four schedules with one enabled
                    // turn it on.
                    dayDuskData = ScheduleSegmentConvertor().convertSchedules(mySchedules)
                    setBound(mySchedules.any { it.isEnabled })
                } else {
                    // With no schedules, the plan defaults to every weekday and the master switch
                    // to off.
                    dayDuskData.scheduleRepeatDays.addAll(WeekDay.values())
                    setBound(false)
                }

                // The switch is read after setBound above, so the fade overlay and tile enablement
                // follow the state just chosen.
                val isOn = view!!.findViewById<RadioGroup>(R.id.toggle_switch).findViewById<RadioButton>(R.id.on).isChecked
                setTilesEnabled(isOn)
                view!!.findViewById<View>(R.id.fadeBackground).visibility = if (isOn) View.GONE else View.VISIBLE

                updateRepeatLabel()

            }

            lightTarget?.let {
                // The kelvin range supported by the target bounds the graph here and is passed to
                // the segment editor later.
                val kelvinRange = WhitesUtil.kelvinSupportRange(it)
                context?.let {
                    colorUtil = DayDuskColorUtil(it)
                }
                view!!.findViewById<DayDuskGraphView>(R.id.line_graph).apply {
                    this.kelvinRange = kelvinRange
                    updateData(dayDuskData)
                }

                // Tiles are styled grey first (isEnabled false); the updateTimeLabels call below
                // recolors them from each segment's real enabled state.
                view!!.findViewById<LiveTileButton>(R.id.wakeupTile).let { button ->
                    view!!.findViewById<TextView>(R.id.wakeUpHeading).let { label ->
                        styleSegmentTile(button, label, SegmentId.wakeUp, false)
                    }
                }

                view!!.findViewById<LiveTileButton>(R.id.dayTile).let { button ->
                    view!!.findViewById<TextView>(R.id.dayHeading).let { label ->
                        styleSegmentTile(button, label, SegmentId.day, false)
                    }
                }

                view!!.findViewById<LiveTileButton>(R.id.eveningTile).let { button ->
                    view!!.findViewById<TextView>(R.id.eveningHeading).let { label ->
                        styleSegmentTile(button, label, SegmentId.evening, false)
                    }
                }

                view!!.findViewById<LiveTileButton>(R.id.nightTile).let { button ->
                    view!!.findViewById<TextView>(R.id.nightHeading).let { label ->
                        styleSegmentTile(button, label, SegmentId.nightLight, false)
                    }
                }
            }

            updateTimeLabels()

            // The toggle buttons push into this emitter only while the shared observable has a subscriber
            var segmentsEnabledSubscription: ObservableEmitter<Boolean>? = null
            // The create lambda runs on subscription and stores the emitter; doOnDispose clears
            // it. publish().refCount() shares a single upstream, so only the one subscriber at the
            // master switch pipeline below holds the emitter.
            val segmentsEnabledChange = Observable.create<Boolean> { e ->
                segmentsEnabledSubscription = e
            }.doOnDispose {
                segmentsEnabledSubscription = null
            }.publish().refCount()

            // Only checked == true is forwarded, so one switch flip yields one value; the matching
            // uncheck of the other button is ignored.
            view!!.findViewById<RadioGroup>(R.id.toggle_switch).findViewById<RadioButton>(R.id.on).toggleToObservable().subscribe { checked ->
                if (checked) {
                    segmentsEnabledSubscription?.onNext(true)
                }
            }.captureIn(disposables)

            view!!.findViewById<RadioGroup>(R.id.toggle_switch).findViewById<RadioButton>(R.id.off).toggleToObservable().subscribe { checked ->
                if (checked) {
                    segmentsEnabledSubscription?.onNext(false)
                }
            }.captureIn(disposables)

            // Before the feature is turned on or off, other schedules on this light that conflict
            // with it are looked for. If any are found, the user decides in a dialog.
            segmentsEnabledChange
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { isEnabled ->

                        val context = context ?: return@subscribe
                        client?.let { client ->
                            val dayDuskConflictTester = DayDuskConflictTester(context, client)
                            val conflictingSchedules = dayDuskConflictTester.findConflictingScheduleIdsFor(lightEntity)

                            if (conflictingSchedules.isNotEmpty()) {
                                dayDuskConflictTester.showDayDuskConflictDialog(dayDuskConflictTester.client, lightEntity, conflictingSchedules)
                                        .subscribe {applyMySchedule ->
                                            activity?.run {
                                                Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "Day Dusk Conflict Dialog", applyMySchedule)
                                            }
                                            // A true result applies the new state. A false result
                                            // sets the switch back to off instead.
                                            if (applyMySchedule) {
                                                setDayDuskEnabled(isEnabled)
                                            } else {
                                                setBound(false)
                                            }
                                        }.captureIn(disposables)
                            } else {
                                setDayDuskEnabled(isEnabled)
                            }
                        }
                    }.captureIn(disposables)

            // Tapping a tile turns that segment on or off; tapping a time label opens the editor
            // for that segment.
            view!!.findViewById<LiveTileButton>(R.id.wakeupTile).clickToObservable().subscribe {
                toggleSegmentPower(SegmentId.wakeUp)
            }.captureIn(disposables)

            view!!.findViewById<LiveTileButton>(R.id.dayTile).clickToObservable().subscribe {
                toggleSegmentPower(SegmentId.day)
            }.captureIn(disposables)

            view!!.findViewById<LiveTileButton>(R.id.eveningTile).clickToObservable().subscribe {
                toggleSegmentPower(SegmentId.evening)
            }.captureIn(disposables)

            view!!.findViewById<LiveTileButton>(R.id.nightTile).clickToObservable().subscribe {
                toggleSegmentPower(SegmentId.nightLight)
            }.captureIn(disposables)

            view!!.findViewById<View>(R.id.wakeup_label).clickToObservable().subscribe {
                openSegmentEditor(SegmentId.wakeUp)
            }.captureIn(disposables)

            view!!.findViewById<View>(R.id.day_label).clickToObservable().subscribe {
                openSegmentEditor(SegmentId.day)
            }.captureIn(disposables)

            view!!.findViewById<View>(R.id.evening_label).clickToObservable().subscribe {
                openSegmentEditor(SegmentId.evening)
            }.captureIn(disposables)

            view!!.findViewById<View>(R.id.night_label).clickToObservable().subscribe {
                openSegmentEditor(SegmentId.nightLight)
            }.captureIn(disposables)

            // The picker's selection stream feeds onRepeatDaysChanged, and that subscription is
            // kept in disposables like the others.
            view!!.findViewById<View>(R.id.repeat_section).clickToObservable().subscribe {
                activity?.run {
                    Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "User tapped repeat bar")
                }
                createWeekDayPicker().apply {
                    getSelectionSubject().subscribe { weekDays ->
                        onRepeatDaysChanged(weekDays)
                    }.captureIn(disposables)
                }.show(fragmentManager, "weekDay")
            }.captureIn(disposables)

            view!!.findViewById<ImageView>(R.id.info_button).clickToObservable().subscribe {
                activity?.run {
                    Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "User tapped info button")
                }
                showWalkthrough()
            }.captureIn(disposables)

            view!!.findViewById<DayDuskGraphView>(R.id.line_graph).also { graph ->

                val graphChanges = graph.graphReferenceChanges.publish().refCount()

                graphChanges
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            updateGraphDescription()
                        }

                // throttleLast sends at most one preview command per 100 ms window while the user
                // drags, emitting the latest position.
                graphChanges
                        .throttleLast(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if (graph.touchActive) {
                                // currentPoint is treated as a fraction of a day and scaled by
                                // 1440 minutes; for example, 0.5 gives 720, which is noon.
                                val timeInMinutes = (graph.currentPoint * TimeUnit.DAYS.toMinutes(1)).toInt()
                                // Previews the color of the touched time on the light. The command
                                // takes 50 here, against 300 in applyDayDuskState.
                                val command = UpdateDayDuskStateCommand(lightEntity.lightTarget, dayDuskData.getActiveColor(timeInMinutes), null, false, 50, false, false)
                                command.execute()
                            }
                        }.captureIn(disposables)

                // When the finger lifts, the light goes to the state for now if today is a repeat
                // day; otherwise the colors captured at bind time are restored.
                graph.graphTouchReleased.observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if (!applyDayDuskState(lightEntity)) {
                                RestoreLightStatesCommand(previousColors).execute()
                            }
                        }.captureIn(disposables)
            }

            // The animating mask is attached to the graph only on API 21 and above; on older
            // versions it is hidden.
            if (Build.VERSION.SDK_INT >= 21) {
                view!!.findViewById<DayDuskGraphView>(R.id.line_graph).animatingView = view!!.findViewById(R.id.animating_mask_view)
            } else {
                view!!.findViewById<View>(R.id.animating_mask_view).visibility = View.GONE
            }

            // If day dusk is already on for this entity when the screen opens, conflicts are
            // shown. The dialog result is only sent to analytics and changes nothing here.
            client?.let { client ->
                context?.let{ context ->
                    DayDuskConflictTester(context, client).let { dayDuskConflictTester ->
                        if (client.dayDuskEnabled(entityId)) {
                            val conflictingSchedules = dayDuskConflictTester.findConflictingScheduleIdsFor(lightEntity)
                            if (conflictingSchedules.isNotEmpty()) {
                                dayDuskConflictTester.showDayDuskConflictDialog(dayDuskConflictTester.client, lightEntity, conflictingSchedules)
                                        .subscribe {isMySchedule ->
                                            activity?.run {
                                                Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "Day Dusk Conflict Dialog", isMySchedule)
                                            }
                                        }
                                        .captureIn(disposables)
                            }
                        }
                        updateParentEnabledMessage(client)
                        // Binding counts as complete only once this point is reached with both a
                        // client and a context.
                        bound = true
                    }
                }
            }
        }
        // Without a complete binding the screen cannot work, so it navigates back.
        if (!bound) {
            activity?.onBackPressed()
        }
    }

    /**
     * Shows a notice when the light's group or location has day dusk turned on. Targets that are
     * not a Light leave the notice as it is.
     */
    private fun updateParentEnabledMessage(client: Client) {
        (lightTarget as? Light)?.let {
            view!!.findViewById<TextView>(R.id.parent_enabled_message).apply {
                visibility = if (client.dayDuskEnabled(it.groupID) || client.dayDuskEnabled(it.locationId)) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Order: analytics, parent notice, overlay, tiles, then every segment flag plus a save,
     * labels, and finally the light. Turning on applies the active state; turning off sends the
     * target's current color again with 300.
     */
    private fun setDayDuskEnabled(enabled: Boolean) {
        activity?.run {
            Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "Day Dusk Feature Toggled", enabled)
        }


        client?.let{
            updateParentEnabledMessage(it)
        }

        view!!.findViewById<View>(R.id.fadeBackground).run {
            visibility = if (enabled) View.GONE else View.VISIBLE
        }

        setTilesEnabled(enabled)
        applyEnabledState(enabled)
        updateTimeLabels()
        lightEntity?.let {
            if (enabled) {
                applyDayDuskState(it)
            }else {
                UpdateColorCommand(it.lightTarget, it.lightTarget.color, 300).execute()
            }
        }
    }

    /**
     * Matches on exact equality of LUID; an empty collection gives an empty result.
     */
    private fun filterSchedulesByTarget(target: LUID, schedules: Collection<Schedule>): Collection<Schedule> {
        return schedules.filter { it.target == target }
    }

    /**
     * The text reads as "segment label - description". It takes the graph's color when the segment
     * under the reference line is enabled, and white otherwise.
     */
    private fun updateGraphDescription() {
        view!!.findViewById<DayDuskGraphView>(R.id.line_graph).also { graph ->
            view!!.findViewById<TextView>(R.id.graphDescriptionText).run {
                text = "${getSegmentLabel(graph.currentPoint)} - ${getGraphDescription()}"
            }
            view!!.findViewById<TextView>(R.id.graphDescriptionText).setTextColor(if (isSegmentEnabledAt(graph.currentPoint)) getCurrentGraphColor() else Color.WHITE)
        }
    }

    /**
     * Uses the color under the reference line when there is one, and otherwise the graph's color
     * for the current time.
     */
    private fun getCurrentGraphColor() : Int {
        view!!.findViewById<DayDuskGraphView>(R.id.line_graph).run {
            referenceLineXCoordinate?.let{
                return getColorAtX(it)
            }
        }
        return view!!.findViewById<DayDuskGraphView>(R.id.line_graph).currentTimeGraphColor
    }

    /**
     * Gives an empty string when the fragment has no context.
     */
    private fun getSegmentLabel(timeOfDay: Float): String {
        return context?.run {
            val segment = dayDuskData.getActiveSegment(timeOfDay)
            getString(getSegmentUIProperties(segment.id).label)
        } ?: ""
    }

    private fun isSegmentEnabledAt(timeOfDay: Float) : Boolean {
        return dayDuskData.getActiveSegment(timeOfDay).isEnabled
    }

    /**
     * Finds the label by exact kelvin equality in Whites.temperatureToLabelResource. A kelvin with
     * no entry gives an empty string, and a disabled segment gives the off string.
     */
    fun getGraphDescription(): String {
        val graph = view!!.findViewById<DayDuskGraphView>(R.id.line_graph)
        if (isSegmentEnabledAt(graph.currentPoint)) {
            val segment = dayDuskData.getActiveSegment(graph.currentPoint)
            Whites.temperatureToLabelResource.forEach { (whites, stringRes) ->
                if (whites == segment.kelvin) {
                    return context?.getString(stringRes) ?: ""
                }
            }
            return ""
        } else {
            return context?.getString(com.qualeno.lifx.R.string.daydusk_off) ?: ""
        }
    }

    override fun onLightUnbound() {
        walkthrough?.dismiss()
    }

    /**
     * Both radio buttons are set explicitly, so the pair always shows opposite states.
     */
    fun setBound(bound: Boolean) {
        view!!.findViewById<RadioGroup>(R.id.toggle_switch).findViewById<RadioButton>(R.id.on).isChecked = bound
        view!!.findViewById<RadioGroup>(R.id.toggle_switch).findViewById<RadioButton>(R.id.off).isChecked = !bound
    }

    /**
     * Resets the tile and draws it as a tinted circle with the segment icon. The minimum size is
     * 64 dp on phones and 48 dp on tablets; at density 2.0 that is 128 px or 96 px.
     */
    private fun styleSegmentTile(button: LiveTileButton, label: TextView, id: SegmentId, isEnabled: Boolean) {
        button.reset()
        val tileColor = getSegmentColor(id, isEnabled)
        button.setCircleColor(tileColor)
        button.setDrawImageScaling(0.4f)
        button.setDrawCircle(true)
        val uiProperties = getSegmentUIProperties(id)
        button.setCenterImage(uiProperties.icon)
        button.setImageColor(tileColor)
        var calculatedTileSize = (64 * button.resources.displayMetrics.density).toInt()
        if (DisplayUtil.isTablet(button.context)) {
            val multiplier = 48
            calculatedTileSize = (multiplier * button.resources.displayMetrics.density).toInt()
        }

        label.setTextColor(tileColor)
        label.textSize = 10f
        button.minimumWidth = calculatedTileSize
        button.minimumHeight = calculatedTileSize
        button.ensureMinSize(calculatedTileSize)
        button.setPopulateImageCache(false)
        button.refreshImage()
        button.invalidate()
    }

    /**
     * Returns 0 when detached. A disabled segment gets the widget_grey resource; an enabled one
     * gets the color colorUtil derives from its settings.
     */
    private fun getSegmentColor(id: SegmentId, isEnabled: Boolean): Int {
        context ?: return 0
        val color = colorUtil.getColorForSegment(dayDuskData[id])
        return if (isEnabled) {
            color
        } else {
            ContextCompat.getColor(context!!, com.qualeno.lifx.R.color.widget_grey)
        }
    }

    /**
     * The repeat value is enabled or disabled along with the tiles and time labels, so the whole
     * editing area follows the master switch.
     */
    private fun setTilesEnabled(enabled: Boolean) {
        arrayOf<View>(view!!.findViewById(R.id.wakeupTile),
                view!!.findViewById(R.id.dayTile),
                view!!.findViewById(R.id.eveningTile),
                view!!.findViewById(R.id.nightTile),
                view!!.findViewById(R.id.wakeup_label),
                view!!.findViewById(R.id.day_label),
                view!!.findViewById(R.id.evening_label),
                view!!.findViewById(R.id.night_label),
                view!!.findViewById(R.id.schedule_repeat_value)
        ).forEach { it.isEnabled = enabled }
    }

    /**
     * Sets all four segments to the same flag, saves with the default isUserForced = true (a
     * reload follows), then redraws the graph.
     */
    private fun applyEnabledState(enabled: Boolean) {
        dayDuskData.allSegments.forEach { it.isEnabled = enabled }
        saveDayDuskSchedules()
        view!!.findViewById<DayDuskGraphView>(R.id.line_graph).refresh()
    }

    /**
     * Flips one segment, redraws the graph from the model before saving, then refreshes the labels
     * and description and pushes the new state to the light.
     */
    private fun toggleSegmentPower(id: SegmentId) {
        var segment = dayDuskData[id]
        segment.isEnabled = !segment.isEnabled
        view!!.findViewById<DayDuskGraphView>(R.id.line_graph).also {
            it.updateData(dayDuskData)
        }
        updateSegment(segment, true)
        updateTimeLabels()
        updateGraphDescription()
        activity?.run {
            Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "Segment Power State Changed", segment.isEnabled)
        }
        lightEntity?.let {
            applyDayDuskState(it)
        }
    }

    /**
     * resetSchedules is passed on as isUserForced, so the default true also reloads schedules
     * after a successful save.
     */
    private fun updateSegment(segment: DayDuskSegment, resetSchedules: Boolean = true) {
        dayDuskData.update(segment)
        saveDayDuskSchedules(resetSchedules)
    }

    /**
     * The editor replaces the tab container and is put on the back stack, so Back returns to this
     * screen.
     */
    private fun openSegmentEditor(id: SegmentId) {
        activity?.run {
            Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "User edited segment", id)
        }
        lightTarget?.let {
            val segmentControlScreen = SegmentControlScreen().newInstance(id, dayDuskData, WhitesUtil.kelvinSupportRange(it))
            segmentControlScreen.setTargetFragment(this, 0)
            fragmentManager?.run {
                beginTransaction()
                        .replace(R.id.control_tab_container, segmentControlScreen, "daydusksegments")
                        .addToBackStack("daydusksegments")
                        .commit()
            }
        }
    }

    /**
     * The stored segment is copied before the update, so the analytics checks compare against the
     * values from before the edit. The graph's currentSegment is then cleared before it is
     * refreshed.
     */
    override fun onSegmentChanged(segment: DayDuskSegment) {
        val oldSegment = dayDuskData[segment.id].copy()
        activity?.run {
            if (segment.startTime != oldSegment.startTime) {
                Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "Individual Segment Time Changed", segment.startTime)
            }
            if (segment.kelvin != oldSegment.kelvin) {
                Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "Individual Segment Kelvin Changed", null, segment.kelvin)
            }
            if (segment.brightness != oldSegment.brightness) {
                Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "Individual Segment Brightness Changed", null, segment.brightness)
            }
        }
        updateSegment(segment)
        view?.findViewById<DayDuskGraphView>(R.id.line_graph)?.also {
            it.currentSegment = null
            it.refresh()
        }
        updateTimeLabels()
        updateGraphDescription()
        lightEntity?.let{
            applyDayDuskState(it)
        }
    }

    /**
     * Acts only when today is one of the repeat days. Returns whether a command was sent, and
     * callers such as the touch-release handler fall back when it was not.
     */
    private fun applyDayDuskState(lightEntity: LightEntity) : Boolean{
        if (dayDuskData.scheduleRepeatDays.contains(TimeUtil.getCurrentDayOfWeek())) {
            val currentTime = TimeUtil.getCurrentTimeInMinutes()
            val updateDayDuskStateCommand = UpdateDayDuskStateCommand(lightEntity.lightTarget, dayDuskData.getActiveColor(currentTime), dayDuskData.getActiveTransition(currentTime), true, 300, false, false)
            updateDayDuskStateCommand.execute()
            return true
        }
        return false
    }

    private fun updateTimeLabels() {
        // Follows the device's 12/24 hour setting; for example, 19:30 shows as "19:30" or as "7:30
        // PM".
        fun formatTime(date: Date): CharSequence {
            return if (DateFormat.is24HourFormat(context))
                DateFormat.format("HH:mm", date)
            else
                DateFormat.format("h:mm aa", date)
        }

        fun updateTile(tile: LiveTileButton?, label: View?, heading: TextView?, id: SegmentId) {
            dayDuskData[id].apply {
                // An empty start time is replaced by the segment default before the label is
                // formatted, so a segment never shows a blank time.
                if (startTime == "") {
                    startTime = defaultValues.startTime
                }
            }.run {
                label?.apply {
                    findViewById<TextView>(R.id.tile_label).run {
                        text = formatTime(time)
                    }
                }
                val color = getSegmentColor(id, isEnabled)
                heading?.setTextColor(color)
                tile?.apply {
                    setCircleColor(color)
                    setImageColor(color)
                    invalidate()
                }
            }
        }

        updateTile(view?.findViewById(R.id.wakeupTile), view?.findViewById(R.id.wakeup_label), view?.findViewById(R.id.wakeUpHeading), SegmentId.wakeUp)
        updateTile(view?.findViewById(R.id.dayTile), view?.findViewById(R.id.day_label), view?.findViewById(R.id.dayHeading), SegmentId.day)
        updateTile(view?.findViewById(R.id.eveningTile), view?.findViewById(R.id.evening_label), view?.findViewById(R.id.eveningHeading), SegmentId.evening)
        updateTile(view?.findViewById(R.id.nightTile), view?.findViewById(R.id.night_label), view?.findViewById(R.id.nightHeading), SegmentId.nightLight)
    }

    /**
     * Stamps the entity on every segment, converts the model to schedules and saves them. When
     * isUserForced is set, the schedules are reloaded after completion; a failure shows a toast.
     * The empty error handler in subscribe stops RxJava from treating a failure as unhandled,
     * while doOnError does the reporting.
     */
    fun saveDayDuskSchedules(isUserForced : Boolean = true) {
        client?.let{
            val target = it.getEntity(entityId)
            dayDuskData.allSegments.forEach { it.target = target }

            val scheduleSegmentConvertor: ScheduleSegmentConvertor = ScheduleSegmentConvertor()
            val schedules = scheduleSegmentConvertor.convertSegments(dayDuskData)
            it.saveDayDuskSchedules(schedules)
                    .doOnComplete {
                        if (isUserForced) {
                            reloadSchedules()
                        }
                    }
                    .doOnError { showErrorToast(it, com.qualeno.lifx.R.string.schedule_edit_failed) }
                    .subscribe({}, {})
                    .captureIn(disposables)
        }
    }

    private fun showErrorToast(exception: Throwable, message: Int) {
        if (exception is CloudErrorException) {
            Log.w("Finished edit with Cloud error exception : ${exception.error?.code} ${exception.error?.description ?: null}")
        }

        Toast.makeText(context, getString(message), Toast.LENGTH_SHORT).show()
    }

    /**
     * Reloads every schedule from the client and merges this entity's day dusk schedules into the
     * model. An empty result leaves the model unchanged.
     */
    private fun reloadSchedules() {
        client?.let {
            it.loadSchedulesReactive()!!
                    .doOnComplete {
                        val mySchedules = filterSchedulesByTarget(entityId, it.dayDuskSchedules).toList()
                        Log.w("found ${mySchedules.size} schedules for $entityId")
                        if (mySchedules.isNotEmpty()) {
                            dayDuskData.put(ScheduleSegmentConvertor().convertSchedules(mySchedules))
                        }
                    }
                    .doOnError {
                        Log.w("failed to schedules")
                    }
                    .subscribe()
                    .captureIn(disposables)
        }
    }

    /**
     * Index i of the array stands for WeekDay.values()[i]; an entry is true when that day is in
     * the repeat set.
     */
    private fun createWeekDayPicker(): ScheduleWeekDayPickerFragment {
        var weekDays = BooleanArray(7)
        for (i in weekDays.indices) {
            weekDays[i] = dayDuskData.scheduleRepeatDays.contains(WeekDay.values()[i])
        }

        val dialogTitle = getString(com.qualeno.lifx.R.string.schedule_days_dialog_title)
        return ScheduleWeekDayPickerFragment.newInstance(weekDays, dialogTitle)
    }

    /**
     * Rebuilds the repeat set from scratch. For example, entries true at 0 and 6 add
     * WeekDay.fromInt(0) and WeekDay.fromInt(6), and an index that fromInt cannot map is skipped.
     */
    fun onRepeatDaysChanged(weekDays: ArrayList<Boolean>) {
        dayDuskData.scheduleRepeatDays.clear()
        weekDays.indices.filter { weekDays[it] }.forEach {
            WeekDay.fromInt(it)?.run {
                dayDuskData.scheduleRepeatDays.add(this)
            }
        }
        activity?.run {
            Analytics.sendEvent(LifxApplication.getAnalytics(application as AnalyticsApplication), "Day Dusk Screen", "Day Dusk", "User selected new day", DisplayUtil.getScheduleDaysText(context, dayDuskData.scheduleRepeatDays))
        }

        updateRepeatLabel()
        saveDayDuskSchedules()
    }

    /**
     * The label shows the text DisplayUtil builds from the current repeat set.
     */
    private fun updateRepeatLabel() {
        DisplayUtil.getScheduleDaysText(context, dayDuskData.scheduleRepeatDays).run {
            view!!.findViewById<TextView>(R.id.schedule_repeat_value).apply {
                text = this@run
            }
        }
    }

    private fun showWalkthrough() {
        // Pairs of view id and text resource, shown in this order, step by step.
        val views = listOf(
                view!!.findViewById<RadioGroup>(R.id.toggle_switch).id to com.qualeno.lifx.R.string.day_dusk_walkthrough_text_1,
                view!!.findViewById<LiveTileButton>(R.id.wakeupTile).id to com.qualeno.lifx.R.string.day_dusk_walkthrough_text_2,
                view!!.findViewById<View>(R.id.wakeup_label).id to com.qualeno.lifx.R.string.day_dusk_walkthrough_text_3,
                view!!.findViewById<DayDuskGraphView>(R.id.line_graph).id to com.qualeno.lifx.R.string.day_dusk_walkthrough_text_4,
                view!!.findViewById<TextView>(R.id.schedule_repeat_value).id to com.qualeno.lifx.R.string.day_dusk_walkthrough_text_5,
                view!!.findViewById<ImageView>(R.id.info_button).id to com.qualeno.lifx.R.string.day_dusk_walkthrough_text_6
        )

        activity?.let {
           // The overlay is attached to the grandparent of the fragment's root layout.
           val viewGroup: ViewGroup = view!!.findViewById<ConstraintLayout>(R.id.day_dusk_fragment).parent.parent as ViewGroup
            walkthrough = FeatureWalkthrough(it, viewGroup)
            walkthrough?.startWalkthrough(views)
        }

    }

    fun hideWalkthrough() {
        walkthrough?.dismiss()
    }

    /**
     * False when no walkthrough has been created.
     */
    fun isWalkthroughShowing(): Boolean {
        return walkthrough?.isShowing() ?: false
    }

    companion object {
        /**
         * Maps each of the four segment ids to its icon and label properties, and returns a new
         * instance on every call.
         */
        fun getSegmentUIProperties(segment: SegmentId): SegmentUIProperties {
            return when (segment) {
                SegmentId.wakeUp -> WakeUpUIProperties()
                SegmentId.day -> DayUIProperties()
                SegmentId.evening -> EveningUIProperties()
                SegmentId.nightLight -> NightUIProperties()
            }
        }
    }
}
