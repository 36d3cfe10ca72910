/*
 * Drives one dashboard grid tile for a light, group or location, turning the state of its light
 * target into bindable tile properties and turning taps into light commands. Each bind clears the
 * earlier subscriptions and then subscribes to gauge clicks, gauge long presses, label clicks,
 * changes on the light and schedule changes from the bound LifxService. Every one of these ends in
 * updateProperties. updateProperties rebuilds the shared properties object, including its
 * discovery and brightness animators, which outlive a single bind. The top-level helpers work out
 * reachability, preview colors (down-sampled to at most ten) and display names for any entity.
 */
package com.qualeno.app.dashboard.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.res.ResourcesCompat
import android.util.Property
import android.view.animation.LinearInterpolator
import com.qualeno.app.dashboard.DashboardViewHolder
import com.qualeno.app.dashboard.HostFunctionality
import com.qualeno.app.dashboard.SelectOptionDialog
import com.qualeno.app.dashboard.bindListenerToObservable
import com.qualeno.app.databinding.ExperimentalLightsGridTileBinding
import com.qualeno.app.util.ColorUtil
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightCollection
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.Location
import com.qualeno.core.entity.command.UpdatePowerStateCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.sim.DeviceFrameBuffer
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.extensions.clicks
import com.qualeno.extensions.longClicks
import com.qualeno.extensions.needsFirmwareUpdate
import com.qualeno.lifx.R
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Cancellable

class LightItem(
        private val hostFunctionality: HostFunctionality,
        val context: Context,
        private val entity: LightEntity,
        private val label: String? = null
) : BaseItem(R.layout.experimental_lights_grid_tile, entity.id.hashCode()), LightTargetGroup {
    /**
     * Shared by the tile and label bindings and kept across rebinds, so the animators and the
     * pending fade duration stored on it survive a new bind.
     */
    val properties = BindableLightTargetProperties()
    private val lightTarget = entity.lightTarget

    companion object {
        /**
         * Brightness animation length in milliseconds, used when no fade option has been picked.
         */
        private var defaultAnimationDuration = 500
    }

    override fun getLightEntity() = entity

    override fun getLight() = lightTarget

    override fun bindViewHolder(holder: DashboardViewHolder) {
        bindTile(holder.binding as ExperimentalLightsGridTileBinding)
    }

    /**
     * Every subscription made here goes into disposables, so the next bind or the clear at the top
     * drops it.
     */
    fun bindTile(viewBinding: ExperimentalLightsGridTileBinding) {
        // Clear out subscriptions from a previous bind.
        disposables.clear()

        val gaugeButton = viewBinding.gaugeView
        gaugeButton.clicks().subscribe {
            // While the light is still in initial discovery, clicks, long presses and label taps
            // are ignored.
            if (!properties.initialDiscovery) {
                val powerState = computeNextPowerState()
                applyPowerState(powerState, UpdatePowerStateCommand(light, powerState).create())
            }
        }.captureIn(disposables)
        gaugeButton.longClicks(true).subscribe {
            if (!properties.initialDiscovery) {
                // The dialog title follows the current power state: OFF asks about turning on,
                // while ON and MIXED ask about turning off.
                hostFunctionality.showDialog(SelectOptionDialog.newInstance(when (light.powerState) {
                    PowerState.OFF -> R.string.long_press_dialog_title_on;
                    else -> R.string.long_press_dialog_title_off
                }, FadeOptions.instance.options.map { context.getString(it.first) }), "selectFadeOption").result.subscribe({
                    // The third value of the chosen fade option becomes both the command duration
                    // and, through colorOverride, the length of the next brightness animation in
                    // updateProperties, which clears it after one use.
                    properties.colorOverride = FadeOptions.instance.options[it].third
                    applyPowerState(computeNextPowerState(), UpdatePowerStateCommand(light, computeNextPowerState(), FadeOptions.instance.options[it].third.toLong()).create())

                }, { }).captureIn(disposables)
            }
        }.captureIn(disposables)

        viewBinding.labelBinding?.let { labelBinding ->
            labelBinding.root.clicks().subscribe {
                if (!properties.initialDiscovery) {
                    hostFunctionality.setLightColor(lightEntity.id, viewBinding.root.x.toInt(), viewBinding.root.y.toInt(), viewBinding.root.width)
                    animateTextColor(labelBinding.title, Color.GRAY, Color.WHITE)
                }
            }.captureIn(disposables)
        }

        // Any change on the light target re-runs updateProperties.
        light.bindListenerToObservable().subscribe { updateProperties() }.captureIn(disposables)

        val context = viewBinding.root.context
        // Binds to LifxService with flags 0, and cancelling the subscription unbinds the
        // connection.
        Observable.create<ServiceBindInfo<LifxService>> {
            val connection = ObservableServiceConnection(it, LifxService::class.java)
            val intent = Intent(context, LifxService::class.java)
            val service = false
            if (service) {
                context.startService(intent)
            }
            context.bindService(intent, connection, 0)
            it.setCancellable(Cancellable {
                context.unbindService(connection)
            })
        }.take(1).switchMap({
            it.value.let {
                it?.client?.bindScheduleChanges()?.observeOn(AndroidSchedulers.mainThread())
                    ?: Observable.empty()
            }
        }).subscribe({
            updateProperties()
        }).captureIn(disposables)

        // Runs once at bind so the tile shows current state before any event arrives.
        updateProperties()
        viewBinding.properties = properties
        viewBinding.labelBinding?.properties = properties
    }

    private fun applyPowerState(powerState: PowerState, command: Flowable<ObservableResult>) {
        // Turning off while an app effect runs goes through hostFunctionality.disableEffects for each
        // light in the target. Any other change subscribes the command directly.
        if (light.appEffectRunning && powerState == PowerState.OFF) {
            // When the target has N lights, the command is subscribed N times, each time after
            // that light's disableEffects completes.
            light.lights.forEach { hostFunctionality.disableEffects(it).andThen(command).subscribe().captureIn(disposables) }
        } else {
            command.subscribe().captureIn(disposables)
        }
    }

    /**
     * ON turns OFF, while OFF and MIXED both turn ON.
     */
    private fun computeNextPowerState() : PowerState {
        return when(light.powerState) {
            PowerState.ON -> PowerState.OFF
            else -> PowerState.ON
        }
    }

    /**
     * Animatable view of properties.arc for the brightness animator, where a null value is stored
     * as 0.
     */
    private val brightnessProperty = object: Property<BindableLightTargetProperties, Float>(java.lang.Float.TYPE, "arc") {
        override fun get(view: BindableLightTargetProperties): Float? {
            return view.arc
        }

        override fun set(view: BindableLightTargetProperties, value: Float?) {
            view.arc = value ?: 0f
        }
    }

    /**
     * MIXED shows the target color's brightness even when the target is unreachable. ON needs the
     * target to be reachable, and every other case gives 0.
     */
    private fun computeBrightness() : Float {
        if ((light.isReachable2() && light.powerState == PowerState.ON)
                || light.powerState == PowerState.MIXED) {
            return light.color.brightness
        }
        return 0f
    }

    private fun updateProperties() {
        val light = light

        properties.title = label ?: lightEntity.getDisplayName(context)

        properties.centerImage = if (light.isReachable2()) R.drawable.dashboard_light_power else R.drawable.dashboard_light_unreachable
        properties.arrowMode = if (light.isReachable2()) 0 else 4

        // Unreachable targets show a single gray preview color instead of their real colors.
        properties.circleColor = ResourcesCompat.getColor(context.resources, R.color.lifx_gray, null)

        properties.lightColors = (
                if (light.isReachable2()) light.getPreviewColors(context) else listOf(
                        ResourcesCompat.getColor(
                                context.resources, R.color.lifx_gray, null
                        )
                )
        )

        // The first true branch wins: firmware update on a LAN-reachable Light, then a running app
        // effect, then Day and Dusk (set or inherited), and otherwise no status image.
        when{
            light is Light && light.reachability.isReachableViaLAN && light.needsFirmwareUpdate -> {
                properties.showStatusImage = true
                properties.statusImage = R.drawable.dashboard_update_status_icon
            }
            light.appEffectRunning -> {
                properties.showStatusImage = true
                properties.statusImage = R.drawable.tab_effects
            }
            lightEntity.getDayDuskEnabledOrInherited() -> {
                properties.showStatusImage = true
                properties.statusImage = R.drawable.tab_daydusk
            }
            else -> {
                properties.showStatusImage = false
                properties.statusImage = 0
            }
        }

        if (light is Light) {
            properties.initialDiscovery = light.initialDiscovery
            properties.showTileArrow = if (properties.initialDiscovery) 4 else 0
            if (properties.initialDiscovery) {
                properties.labelBackground = R.drawable.live_tile_background_black
                // The discovery animator is made only once, while none exists, and it is dropped
                // when discovery ends. It moves initialDiscoveryState linearly from 0 to 60 over
                // 60,000 ms.
                if (properties.animator == null) {
                val animator = FloatPropertyAnimator.create(properties, object: Property<BindableLightTargetProperties, Float>(java.lang.Float.TYPE, "initialDiscoveryState") {
                    override fun get(view: BindableLightTargetProperties): Float {
                        return view.arc
                    }
                    override fun set(view: BindableLightTargetProperties, value: Float?) {
                        if (value != null) {
                            view.initialDiscoveryState = value
                        }
                    }
                }, 0f, 60f, 60 * 1000 /* 60 seconds */, LinearInterpolator())
                animator.animator.start()
                properties.animator = animator
                }
            } else {
                properties.labelBackground = R.drawable.live_tile_background
                properties.animator = null
            }
        } else {
            properties.animator = null
        }

        val existingBrightness = properties.arc
        val newBrightness = computeBrightness()
        val existingAnimator = properties.secondaryAnimator
        // Brightness is left alone while a running animator already heads to the same target, so
        // repeated updates don't restart the animation.
        if (existingAnimator == null || !existingAnimator.animator.isRunning || newBrightness != existingAnimator.targetValue) {
            // For example, with arc at 0.8 and a new brightness of 0.2, change is 0.6, which is
            // over 0.01, so the arc animates over 500 ms or over the chosen fade.
            val change = existingBrightness - newBrightness
            // The first value after unset is applied directly, without animating from the
            // sentinel.
            if (existingBrightness == properties.unsetValue) {
                properties.arc = computeBrightness()
            } else if (change < -0.01 || change > 0.01) {
                val duration = properties.colorOverride ?: defaultAnimationDuration
                val animator = FloatPropertyAnimator.create(properties, brightnessProperty, existingBrightness, newBrightness, duration)
                animator.animator.start()
                properties.secondaryAnimator = animator
            } else if (change != 0f) {
                properties.arc = computeBrightness()
            }
            properties.colorOverride = null
        }

    }
}

/**
 * A LightCollection counts as reachable if any member is, so an empty one is not. Targets that are
 * neither a Light nor a LightCollection are never reachable.
 */
fun LightTarget.isReachable2(): Boolean =
    when (this) {
        is Light -> {
            this.reachability.isReachable
        }
        is LightCollection -> {
            this.any { it.reachability.isReachable }
        }
        else -> {
            false
        }
    }

/**
 * Non-Light targets return a single blue at once and skip sampling. Lights give their zone colors,
 * or the flattened rows of the first frame buffer of each chain device, or their single color. The
 * result is sampled to at most 10 colors and then converted.
 */
fun LightTarget.getPreviewColors(context: Context): List<Int> {
    val colorsHsbk: List<HSBKColor> =
        when (this) {
            is Light ->
                when {
                    this.hasMultiZones ->
                        this.lightZones.colors.map { it }
                    this.deviceChain.isNotEmpty() -> {
                        val colors: ArrayList<HSBKColor> = ArrayList()
                        for (buffers: Array<DeviceFrameBuffer> in this.chainFrameBuffers) {
                            val frameBuffer: DeviceFrameBuffer = buffers.first()
                            for (rect: Array<HSBKColor> in frameBuffer.colors) {
                                colors.addAll(rect)
                            }
                        }
                        colors
                    }
                    else -> {
                        listOf(this.color)
                    }
                }
            else ->
                return listOf(ResourcesCompat.getColor(context.resources, R.color.lifx_blue, null))
        }
    val colors: List<HSBKColor> = sampleColors(colorsHsbk, 10)
    return colors.map { ColorUtil.hsbkToColor(it, 1f, 1f) }
}

// Picks evenly spaced colors so that at most maxColors remain, repeating the last picked one at the end
fun sampleColors(hsbkColors: List<HSBKColor>, maxColors: Int): List<HSBKColor> {
    val sampledColors = ArrayList<HSBKColor>()
    if (hsbkColors.size > maxColors) {
        // With 25 colors and a limit of 10, step is 2, so indices 0 to 16 give 9 colors and index
        // 16 is then added again, for 10 in all. With 11 colors, step is 1 and indices 0 to 8 give
        // 9, and again the last is repeated.
        val step: Int = hsbkColors.size / maxColors
        var i = 0
        while (i<hsbkColors.size && sampledColors.size<maxColors - 1) {
            sampledColors.add(hsbkColors[i])

            i += step
        }

        sampledColors.add(sampledColors.last())
        return sampledColors
    }

    // Lists at or under the limit come back as the same list, not sampled.
    return hsbkColors
}

/**
 * Entities that are not a Light, Group or Location give null, so a tile without a label then has a
 * null title.
 */
fun Entity.getDisplayName(context: Context): String? =
    when (this) {
        is Light -> DisplayUtil.getLightDisplayName(context, this)
        is Group -> this.name
        is Location -> this.name
        else -> null
    }
