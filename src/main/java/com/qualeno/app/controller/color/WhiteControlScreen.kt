/*
 * Drives a tab screen where the user sets a bound light target's white color temperature,
 * brightness and power through a wheel widget, and keeps the wheel and a text label in step with
 * the light. On bind, onLightBound wires each wheel stream to three kinds of consumer: immediate
 * label updates, throttled device commands and slower throttled analytics, all captured in
 * disposables. onPropertyChanged pushes changes from non-client sources back into the wheel and
 * refreshes the label. kelvinSupportRange is lateinit, so it must be assigned in onLightBound
 * before updateWheel or any property handler clamps kelvin with it. The light's color is saved to
 * PreviousColorManager when a wheel color change starts and when the light is unbound.
 */
package com.qualeno.app.controller.color

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.util.PreviousColorManager
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.model.TileSelectionModel
import com.qualeno.core.util.KelvinSegment
import com.qualeno.core.util.WhitesUtil
import com.qualeno.core.util.clamp
import com.qualeno.extensions.averageBrightnessFraction
import com.qualeno.extensions.averageDeviceBrightness
import com.qualeno.extensions.isOn
import com.qualeno.extensions.maxBrightnessPercent
import com.qualeno.extensions.viewClicks
import com.qualeno.extensions.viewLongClicks
import com.qualeno.lifx.R
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_experimental_white_control.*
import java.util.concurrent.TimeUnit

class WhiteControlScreen : AbstractTabFragment() {
    private val analyticsName = "Kelvin Picker"

    /**
     * Supported kelvin segments for the target; gives the wheel its range and clamps every kelvin
     * value written to the wheel. Recomputed when a firmware version property changes.
     */
    lateinit var kelvinSupportRange: List<KelvinSegment>

    override fun onLightBound() {
        // With no bound target the screen cannot work, so the elvis branch backs out of the
        // activity instead.
        lightTarget?.let { target ->
            kelvinSupportRange = WhitesUtil.kelvinSupportRange(target)
            val model = TileSelectionModel

            // Stores the color as it was before the user starts changing it, so the pre-change
            // value is what gets recorded.
            wheel.colorChangesStart.subscribe { PreviousColorManager.addColor(target.color) }.captureIn(disposables)


            updateWheel(target)
            // A tile selection change can change which color and brightness apply, so the wheel
            // and label are re-read from the target.
            model
                    .bindSelectionChanges()
                    .subscribe {
                        updateWheel(target)
                        updateLabel(target, target.colorExtractKelvin.kelvin, target.maxBrightnessPercent(target.color.brightness))
                    }
                    .captureIn(disposables)

            updateLabel(target, target.colorExtractKelvin.kelvin, target.maxBrightnessPercent(target.color.brightness))

            wheel.brightnessChangesStart
                    .subscribe {
                        // A brightness drag that starts while the target is off resets the wheel's
                        // scroll rather than letting the drag move it.
                        if (target.powerState == PowerState.OFF) {
                            wheel.resetScroll()
                        }
                    }
                    .captureIn(disposables)

            // Maps the first element of each wheel brightness pair to the target's averaged device
            // brightness; three separate subscriptions below consume it.
            val brightnessChanges = wheel
                    .brightnessChanges
                    .map { target.averageDeviceBrightness(it.first) }

            brightnessChanges
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // The label takes every unthrottled value so its text follows the drag,
                        // while commands and analytics are throttled below.
                        updateLabel(target, target.colorExtractKelvin.kelvin, target.maxBrightnessPercent(it))
                    }
                    .captureIn(disposables)

            brightnessChanges
                    .throttleLatest(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter { !wheel.brightness_slider.onScrollChangedDispatchDisabled }
                    .bindBrightnessCommand(target, model)
                    .captureIn(disposables)

            brightnessChanges
                    .throttleLatest(2000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindAnalytics(activity?.application as AnalyticsApplication, analyticsName, "Set Intensity", "wheel")
                    .captureIn(disposables)

            // Power toggles fan out to three subscribers: the power command, a callback that
            // disables effects, and analytics.
            wheel.powerChanges
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindPowerState(target)
                    .captureIn(disposables)

            wheel.powerChanges
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(createDisableEffectsCallback(target))
                    .captureIn(disposables)

            wheel.powerChanges
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindAnalytics(activity?.application as AnalyticsApplication, analyticsName, "Toggle Power", "wheel")
                    .captureIn(disposables)

            wheel.kelvinChanges
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { updateLabel(target, it, target.maxBrightnessPercent(target.color.brightness)) }
                    .captureIn(disposables)

            wheel.kelvinChanges
                    .throttleLatest(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindKelvinCommand(target, model)
                    .captureIn(disposables)

            wheel
                    .kelvinChanges
                    .throttleLatest(2000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindAnalytics(activity?.application as AnalyticsApplication, "Control Screen", "Set Color", "wheel")
                    .captureIn(disposables)

            ir_icon
                    .viewClicks()
                    .bindIrDetails(target, this)
                    .captureIn(disposables)

            brightness_label
                    .viewLongClicks()
                    .bindToSharePopup(target)
                    .captureIn(disposables)

            // The context menu gets a callback that re-syncs the wheel from the target.
            setupContextMenu(context_menu_button, target, { updateWheel(target) })
        } ?: activity?.onBackPressed()
    }

    /**
     * Falls back to HSBKColor.DEFAULT_COLOR when no target is bound.
     */
    override fun getCurrentColor(): HSBKColor = lightTarget?.colorExtractKelvin ?: HSBKColor.DEFAULT_COLOR

    private fun updateWheel(target: LightTarget) {
        val color = getDisplayColor(target)
        wheel.brightness = target.averageBrightnessFraction(color.brightness)
        wheel.powerState = target.powerState.isOn()
        // The range is set before kelvin so the clamped kelvin is written into a wheel that
        // already has the matching range.
        wheel.setKelvinRange(kelvinSupportRange)
        wheel.kelvin = kelvinSupportRange.clamp(color.kelvin)
    }

    override fun onLightUnbound() {
        lightTarget?.let {
            PreviousColorManager.addColor(it.color)
        }
    }

    /**
     * Passing null as the parent means layout params from the container are not applied to the
     * inflated root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_experimental_white_control, null)

    override fun onPropertyChanged(target: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {
        // Client-sourced changes leave the wheel alone so it does not fight the user's drag, but
        // the label is always refreshed.
        when (key) {
            "color" -> lightTarget?.let { light ->
                if (source != PropertySource.CLIENT) {
                    wheel.brightness = light.averageBrightnessFraction(light.color.brightness)
                    wheel.kelvin = kelvinSupportRange.clamp(light.colorExtractKelvin.kelvin)
                }
                updateLabel(light, light.colorExtractKelvin.kelvin, light.maxBrightnessPercent(light.color.brightness))
            }
            "power_state" -> lightTarget?.let { light ->
                if (source != PropertySource.CLIENT || wheel.powerState != light.powerState.isOn()) {
                    wheel.powerState = light.powerState.isOn()
                }
            }
            "host_fw_version",
            "wifi_fw_version" -> lightTarget?.let {
                kelvinSupportRange = WhitesUtil.kelvinSupportRange(it)
                wheel.setKelvinRange(kelvinSupportRange)
            }
            else -> lightTarget?.let { light ->
                if (key.contains("zone_color")) {
                    if (source != PropertySource.CLIENT) {
                        wheel.brightness = light.averageBrightnessFraction(light.color.brightness)
                        wheel.kelvin = kelvinSupportRange.clamp(light.colorExtractKelvin.kelvin)
                    }
                    updateLabel(light, light.colorExtractKelvin.kelvin, light.maxBrightnessPercent(light.color.brightness))
                } else if (key.contains("device_chain") || key.contains("colors_device_chain")) {
                    if (source != PropertySource.CLIENT) {
                        wheel.brightness = light.averageBrightnessFraction(light.color.brightness)
                        wheel.kelvin = kelvinSupportRange.clamp(light.colorExtractKelvin.kelvin)
                    }
                    updateLabel(light, light.colorExtractKelvin.kelvin, light.maxBrightnessPercent(light.color.brightness))
                }
            }
        }
    }

    private fun updateLabel(target: LightTarget, kelvin: Int, brightness: Int) {
        // For example, kelvin 3500 at 40% gives the text kelvinTextOf(3500) followed by " - 40%".
        val kelvinLabel = wheel.kelvinTextOf(kelvin)
        brightness_label.text = "$kelvinLabel - ${brightness}%"

        // The infrared icon is shown only for a Light with the infrared capability and is hidden
        // otherwise.
        if (target is Light && target.hasSupport(DeviceCapabilities.FEATURE_INFRARED)) {
            ir_icon.visibility = View.VISIBLE
            // Full opacity when infrared is active and the visible light is dim or off
            if ((target.infraredBrightness ?: 0) > 0 &&
                    (target.maxBrightnessPercent(target.colorExtractHue.brightness) <= 4 || target.powerState == PowerState.OFF)) {
                ir_icon.imageAlpha = 255
            } else {
                ir_icon.imageAlpha = 128
            }
        } else {
            ir_icon.visibility = View.GONE
        }
    }
}
