/*
 * Dashboard tile for a schedule. A tap on the gauge toggles whether it is enabled, and a tap on
 * the label saves it through the host. updateProperties maps the schedule into a properties object
 * shared by the tile and its label, picking a color and a time format. updateSchedule swaps the
 * schedule and reruns that mapping, so a bound view shows the new state.
 */
package com.qualeno.app.dashboard.item

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.text.format.DateFormat
import com.qualeno.app.dashboard.BindableDashboardItem
import com.qualeno.app.dashboard.DashboardViewHolder
import com.qualeno.app.dashboard.HostFunctionality
import com.qualeno.app.databinding.ExperimentalLightsGridScheduleBinding
import com.qualeno.app.schedules.ScheduleUIHelper
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clicks
import com.qualeno.lifx.R
import java.util.Random

/**
 * The item id is the hash of the schedule id. A schedule with no id gets a random id, which
 * differs for each new item instance.
 */
class ScheduleItem(
    private val hostFunctionality: HostFunctionality,
    private val context: Context,
    schedule: Schedule,
    private val subtitle: String?) :
    BaseItem(R.layout.experimental_lights_grid_schedule, schedule.id?.hashCode()?.toLong() ?: Random().nextLong()), BindableDashboardItem {

    private val properties: BindableScheduleProperties = BindableScheduleProperties()
    private var schedule: Schedule = schedule

    override fun bindViewHolder(holder: DashboardViewHolder) {
        bind(holder.binding as ExperimentalLightsGridScheduleBinding)
    }

    fun bind(viewBinding: ExperimentalLightsGridScheduleBinding) {
        disposables.clear()

        viewBinding.gaugeView.clicks().subscribe {
            // Passes the schedule held at tap time, which updateSchedule may have replaced since
            // bind.
            hostFunctionality.toggleScheduleEnabled(schedule)
        }.captureIn(disposables)

        viewBinding.labelBinding?.let { labelBinding ->
            labelBinding.root.clicks().subscribe {
                hostFunctionality.saveSchedule(schedule)
            }.captureIn(disposables)
        }

        updateProperties()
        viewBinding.properties = properties
        viewBinding.labelBinding?.properties = properties as BindableLabelProperties
    }

    private fun updateProperties() {
        properties.title = schedule.label
        // Enabled schedules show blue and disabled ones gray.
        properties.lightColor = if (schedule.isEnabled)
            ResourcesCompat.getColor(context.resources, R.color.lifx_blue, null)
        else
            ResourcesCompat.getColor(context.resources, R.color.lifx_gray, null)
        properties.operation = ScheduleUIHelper.getOperationLabel(context, schedule)
        properties.targetName = subtitle
        // The device setting chooses the format. With 24-hour time the heading uses getTime24Hrs
        // and amPmText is empty. Otherwise getTime12Hrs fills the heading and getAmpm supplies the
        // separate marker.
        properties.headingText = if (DateFormat.is24HourFormat(context)) schedule.getTime24Hrs() else schedule.getTime12Hrs()
        properties.amPmText = if (!DateFormat.is24HourFormat(context)) schedule.getAmpm() else ""
    }

    fun updateSchedule(schedule: Schedule) {
        this.schedule = schedule
        updateProperties()
    }
}
