/*
 * Shows one group of lights as a dashboard grid tile and keeps its gauge and label in step with
 * the group. bindViews first drops the subscriptions of any earlier bind, then wires a click that
 * toggles power and a long press that toggles power with a chosen fade. It also subscribes to
 * changes of the light target and to lights joining or leaving, and each change reruns
 * updateProperties. That method rewrites the one properties object that the binding and the label
 * share. Every subscription goes into disposables, so the next bind releases it.
 */
package com.qualeno.app.dashboard.item

import android.content.Context
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import com.qualeno.app.dashboard.DashboardViewHolder
import com.qualeno.app.dashboard.HostFunctionality
import com.qualeno.app.dashboard.SelectOptionDialog
import com.qualeno.app.dashboard.lightTargetChanges
import com.qualeno.app.databinding.ExperimentalLightsGridGroupBinding
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.UpdatePowerStateCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.PowerState
import com.qualeno.extensions.clicks
import com.qualeno.extensions.longClicks
import com.qualeno.lifx.R

/**
 * The item id is the hash of the entity id, so the tile keeps the same id for the same entity
 * across rebuilds.
 */
class LightGroupItem(val hostFunctionality: HostFunctionality, val context: Context, private val entity: LightEntity, private val name: String? = null) : BaseItem(R.layout.experimental_lights_grid_group, entity.id.hashCode()), LightTargetGroup {
    private val properties = BindableLightGroupProperties()
    private val target = entity.lightTarget
    override fun getLight() = target
    override fun getLightEntity() = entity

    override fun bindViewHolder(holder: DashboardViewHolder) = bindViews(holder.binding as ExperimentalLightsGridGroupBinding)

    private fun updateProperties() {
        with(properties) {
            // A name passed to the constructor takes priority over the entity's display name.
            title = name ?: entity.getDisplayName(context)
            centerImage = if (light.isReachable2()) R.drawable.light_list_group else R.drawable.dashboard_light_unreachable
            // MIXED counts as on even when the group is unreachable; a group that is unreachable
            // and ON shows as off, with a gray colour and an arc of 0.
            val isPowerOn = (light.isReachable2() && light.powerState === PowerState.ON) || light.powerState === PowerState.MIXED
            lightColors = if (isPowerOn) light.getPreviewColors(context) else listOf(ResourcesCompat.getColor(context.resources, R.color.lifx_gray, null))
            arc = if (isPowerOn) light.color.brightness else 0f
            // The count is left blank when the group is unreachable, not shown as a stale number.
            count = if (light.isReachable2()) light.lights.size.toString() else ""

            // A running app effect takes precedence over day/dusk, so only one status icon is ever
            // shown.
            when {
                light.appEffectRunning -> {
                    showStatusImage = true
                    statusImage = R.drawable.tab_effects
                }
                entity.getDayDuskEnabledOrInherited() -> {
                    showStatusImage = true
                    statusImage = R.drawable.tab_daydusk
                }
                else -> {
                    showStatusImage = false
                    statusImage = 0
                }
            }
        }
    }

    fun bindViews(viewBinding: ExperimentalLightsGridGroupBinding) {
        // Drop the subscriptions of a previous bind
        disposables.clear()

        viewBinding.gauge.clicks().subscribe {
            // Only OFF turns on; ON and MIXED both turn off.
            UpdatePowerStateCommand(light, if (light.powerState === PowerState.OFF) PowerState.ON else PowerState.OFF).execute()
        }.captureIn(disposables)

        // A long press lets the user pick a fade duration for the power change
        viewBinding.gauge.longClicks(true).subscribe {
            val options = FadeOptions.instance.options
            // The dialog title depends on the direction the toggle will take. The result emits the
            // index of the chosen option.
            hostFunctionality.showDialog(SelectOptionDialog.newInstance(if (light.powerState === PowerState.OFF) R.string.long_press_dialog_title_on else R.string.long_press_dialog_title_off, options.map { context.getString(it.first) }), "selectFadeOption").result.subscribe({
                // Power state is read again when the choice arrives, so a change made while the
                // dialog was open is taken into account.
                val powerState = if (light.powerState === PowerState.OFF) PowerState.ON else PowerState.OFF
                // The index maps back into the same options list, and the third element of the
                // chosen entry is the fade duration.
                val duration = FadeOptions.instance.options[it].third

                UpdatePowerStateCommand(light, powerState, duration.toLong()).execute()
            }, {
                // errors are ignored
            }).captureIn(disposables)
        }.captureIn(disposables)

        viewBinding.label?.let { label ->
            label.root.clicks().subscribe {
                hostFunctionality.setLightColor(entity.id, viewBinding.root.x.toInt(), viewBinding.root.y.toInt(), viewBinding.root.width)
                animateTextColor(label.title, Color.GRAY, Color.WHITE)
            }.captureIn(disposables)
        }

        light.lightTargetChanges().subscribe {
            updateProperties()
        }.captureIn(disposables)

        light.lights.bindLightCountChanges().subscribe {
            updateProperties()
        }.captureIn(disposables)

        // This initial call fills the properties before they are assigned, so the tile shows the
        // current state before any change event arrives.
        updateProperties()
        viewBinding.properties = properties

        // The label binding can be null, so it gets the same properties only when it exists.
        viewBinding.label?.apply {
            properties = this@LightGroupItem.properties
        }
    }
}
