/*
 * Shows a wheel for setting a bound light target's white temperature and brightness, and keeps it
 * in step with the light. On binding, it loads the target's kelvin segments into the wheel and
 * seeds the wheel and label from the current color and power state. It then subscribes to the
 * wheel's brightness and power streams to send commands, refresh the label and log analytics, with
 * every subscription held in the shared disposables. Property changes reported by the light update
 * the wheel unless the client made them. Unbinding stores the light's color in
 * PreviousColorManager, and a missing target sends the user back.
 */
package com.qualeno.app.controller.color

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.util.PreviousColorManager
import com.qualeno.app.util.sendEvent
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.util.KelvinSegment
import com.qualeno.core.util.WhitesUtil
import com.qualeno.core.util.clamp
import com.qualeno.extensions.averageBrightnessFraction
import com.qualeno.extensions.averageDeviceBrightness
import com.qualeno.extensions.isOn
import com.qualeno.extensions.maxBrightnessPercent
import com.qualeno.lifx.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import kotlinx.android.synthetic.main.fragment_experimental_white_only_control.*
import java.util.concurrent.TimeUnit

class WhiteOnlyControlScreen : AbstractTabFragment() {

    /**
     * Used as the analytics category for every event this screen sends.
     */
    private val title = "Kelvin Picker"

    /**
     * Assigned in onLightBound, so it must be set before updateWheel runs or a color change
     * reaches onPropertyChanged.
     */
    private lateinit var kelvinSupportRange: List<KelvinSegment>


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_experimental_white_only_control, null)

    override fun onLightBound() {
        lightTarget?.let { lightTarget ->
            kelvinSupportRange = WhitesUtil.kelvinSupportRange(lightTarget)
            wheel.setKelvinRange(kelvinSupportRange)

            // Stores the color from before a drag starts, so PreviousColorManager keeps the value
            // the user started from.
            wheel.colorChangesStart
                    .subscribe { PreviousColorManager.addColor(lightTarget.color) }
                    .captureIn(disposables)

            updateWheel(lightTarget)

            // Sets the label before any wheel event arrives, so it is correct as soon as the
            // screen shows.
            updateBrightnessLabel(lightTarget, lightTarget.maxBrightnessPercent(lightTarget.color.brightness))

            // brightness changes
            val brightnessChanges = wheel.brightnessChanges
                    .map { brightness -> lightTarget.averageDeviceBrightness(brightness.first) }

            // The label follows every change without throttling, so its text keeps up with the
            // finger.
            brightnessChanges
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { updateBrightnessLabel(lightTarget, lightTarget.maxBrightnessPercent(it)) }
                    .captureIn(disposables)

            // Sends at most one brightness command per 100 ms while keeping the latest value, so
            // the final position still reaches the light. Values are dropped while the slider
            // reports onScrollChangedDispatchDisabled.
            brightnessChanges
                    .throttleLatest(100L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(Predicate<Float> { !wheel.brightness_slider.onScrollChangedDispatchDisabled })
                    .bindBrightnessCommand(lightTarget)
                    .captureIn(disposables)

            // Logs at most once every 2 s. The action is "Set Brightness" with the source appended
            // only when the source equals "Wheel".
            wheel.brightnessChanges
                    .throttleLatest(2000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { (_, source) ->
                        LifxApplication.getTracker(activity?.application as AnalyticsApplication)
                                .sendEvent(title, "Set Brightness" + if (source == "Wheel") source else "", "wheel")
                    }
                    .captureIn(disposables)

            // power toggles
            wheel.powerChanges
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindPowerState(lightTarget)
                    .captureIn(disposables)

            // A second subscriber on the same power stream runs the disable-effects callback,
            // separate from the power command above.
            wheel.powerChanges
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(createDisableEffectsCallback(lightTarget))
                    .captureIn(disposables)

            wheel.powerChanges
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindAnalytics(activity?.application as AnalyticsApplication, title, "Toggle Power", "wheel")
                    .captureIn(disposables)
        } ?: run {
            // With no target there is nothing to control, so the screen is left.
            activity?.onBackPressed()
        }
    }

    /**
     * Converts the display color's brightness to a wheel fraction and clamps its kelvin into the
     * supported segments before assigning it.
     */
    private fun updateWheel(lightTarget : LightTarget) {
        val colorToUse = getDisplayColor(lightTarget)

        wheel.brightness = lightTarget.averageBrightnessFraction(colorToUse.brightness)
        wheel.powerState = lightTarget.powerState.isOn()

        wheel.kelvin = kelvinSupportRange.clamp(colorToUse.kelvin)
    }

    override fun onLightUnbound() {
        lightTarget?.let {
            PreviousColorManager.addColor(it.color)
        }
    }

    override fun getCurrentColor(): HSBKColor {
        // With no target bound, the default color is reported.
        return lightTarget?.colorExtractKelvin ?: HSBKColor.DEFAULT_COLOR
    }

    override fun onPropertyChanged(target: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {
        val lightTarget = lightTarget ?: return
        // A CLIENT change came from this app, so the wheel already shows it; rewriting the wheel
        // then could fight an ongoing drag.
        val changedByClient = source == PropertySource.CLIENT

        when (key) {
            "color" -> {
                if(!changedByClient) {
                    wheel.brightness = lightTarget.averageBrightnessFraction(lightTarget.color.brightness)
                    wheel.kelvin = kelvinSupportRange.clamp(lightTarget.colorExtractKelvin.kelvin)
                }
                // The label is refreshed whatever the source, so the percentage stays current.
                updateBrightnessLabel(lightTarget, lightTarget.maxBrightnessPercent(lightTarget.color.brightness))
            }

            "power_state" -> {
                // A client change is re-applied only when the wheel's switch disagrees with the
                // light's state.
                if(!changedByClient || wheel.powerState != lightTarget.powerState.isOn()) {
                    wheel.powerState = lightTarget.powerState.isOn()
                }
            }
        }
    }

    private fun updateBrightnessLabel(lightTarget: LightTarget, brightness : Int) {
        // Produces text of the form "{kelvin}K {segment label} - {percent}%".
        val str = "${wheel.getKelvinLabel()} - $brightness%"
        brightness_label.text = str
        // Passes the light's current color brightness to the wheel, not the brightness argument.
        wheel.updateBrightness(lightTarget.color.brightness)
    }
}
