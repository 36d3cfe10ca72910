/*
 * Drives a hue-wheel color screen for one bound light. Binding seeds the wheel from the light's
 * color, then feeds wheel events (hue, saturation, brightness, power) into throttled device
 * commands, analytics events and label updates. Property changes from the light come back through
 * onPropertyChanged and refresh the wheel's position, its shown color and the label. Every
 * subscription is captured in the inherited disposables. The wheel's position is reset from device
 * values only for changes not sourced from the client, so the user's own drag is not overwritten.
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
import com.qualeno.extensions.averageBrightnessFraction
import com.qualeno.extensions.averageDeviceBrightness
import com.qualeno.extensions.clicks
import com.qualeno.extensions.isOn
import com.qualeno.extensions.longClicks
import com.qualeno.extensions.maxBrightnessPercent
import com.qualeno.lifx.R

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_experimental_color_control.*

class ColorControlScreenUIFragment : AbstractTabFragment(){

    // Screen name sent with the hue, saturation and brightness analytics events; power toggles
    // report "Control Screen" instead.
    private val title = "Hue Picker"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_experimental_color_control, null)

        return view
    }

    // Without a bound light the screen backs out, and none of the subscriptions below are made.
    override fun onLightBound() {
        val light = lightTarget

        if (light == null) {
            activity?.onBackPressed()
            return
        }

        val tileSelectionModel = TileSelectionModel
        // When a color drag begins, the light's color from before the drag is pushed to the
        // previous-color history.
        wheel.colorChangesStart.subscribe {
            PreviousColorManager.addColor(light.colorExtractHue)
        }.captureIn(disposables)

        wheel.brightness = light.averageBrightnessFraction( light.colorExtractHue.brightness)


        wheel.powerState = light.powerState.isOn()
        // Hue is held in degrees but the wheel takes radians, so 180 becomes about 3.1416.
        // Saturation goes from a 0..1 fraction to a truncated percent, so 0.999 gives 99.
        wheel.hue = Math.toRadians(light.colorExtractHue.hue.toDouble()).toFloat()
        wheel.saturation = (light.colorExtractHue.saturation * 100).toInt()
        wheel.applyColor(light.colorExtractHue)

        // On each tile selection change, the wheel position, its shown color and the label are all
        // rebuilt from the display color.
        tileSelectionModel.bindSelectionChanges().subscribe {
            updateWheel(light)
            applyWheelColor(light)
            updateLabelsFromColor(light)
        }.captureIn(disposables)

        updateLabels(light, light.colorExtractHue.hue, light.maxBrightnessPercent(light.colorExtractHue.brightness))

        // Starting a brightness drag on a light that is off only flips the wheel's power state
        // here.
        wheel.brightnessChangesStart.subscribe {
            if (light.powerState == PowerState.OFF) {
                wheel.powerState = true
            }
        }.captureIn(disposables)

        // Only the first element of each wheel pair is used. It is converted to device brightness,
        // and the three pipelines below share this stream.
        val brightnessChanges = wheel.brightnessChanges
                .map { light.averageDeviceBrightness( it.first) }


        // Unthrottled, so the label follows every brightness step while the hue comes from the
        // display color.
        brightnessChanges.observeOn(AndroidSchedulers.mainThread()).subscribe { brightness ->
            val deviceColor = getDisplayColor(light)
            val hue = deviceColor.hue
            updateLabels(light, hue, light.maxBrightnessPercent( brightness))
        }.captureIn(disposables)

        // At most one brightness command per 100 ms, keeping the latest value. Values are dropped
        // while the slider's scroll dispatch is disabled.
        brightnessChanges
                .throttleLatest(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .filter { !wheel.brightness_slider.onScrollChangedDispatchDisabled }
                .bindBrightnessCommand(light, tileSelectionModel).captureIn(disposables)

        // Analytics is throttled to one event per 2000 ms, so a long drag logs only a few events.
        brightnessChanges
                .throttleLatest(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .bindAnalytics(activity?.application as AnalyticsApplication, title, "Set Intensity", "wheel").captureIn(disposables)

        // Each power toggle feeds three separate subscriptions: the device power change, the
        // effects-disable callback and analytics.
        wheel.powerChanges.observeOn(AndroidSchedulers.mainThread()).bindPowerState(light).captureIn(disposables)
        wheel.powerChanges.observeOn(AndroidSchedulers.mainThread()).subscribe(createDisableEffectsCallback(light)).captureIn(disposables)
        wheel.powerChanges.observeOn(AndroidSchedulers.mainThread()).bindAnalytics(activity?.application as AnalyticsApplication, "Control Screen", "Toggle Power", "wheel").captureIn(disposables)

        // The label shows the dragged hue, but the brightness shown comes from the light's current
        // color.
        wheel.hueChanges
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { hue -> updateLabels(light, hue, light.maxBrightnessPercent(light.colorExtractHue.brightness)) }.captureIn(disposables)

        // The hue command uses the same 100 ms latest-value throttle as brightness.
        wheel.hueChanges.throttleLatest(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).bindHueCommand(light, tileSelectionModel).captureIn(disposables)
        wheel.hueChanges.throttleLatest(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).
                        bindAnalytics(activity?.application as AnalyticsApplication, title, "Set Color", "wheel").captureIn(disposables)

        // Saturation has no label update, only the throttled command and analytics; its analytics
        // event uses the "Set Intensity" action.
        wheel.saturationChanges.throttleLatest(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).bindSaturationCommand(light, tileSelectionModel)
                .captureIn(disposables)
        wheel.saturationChanges.throttleLatest(2000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .bindAnalytics(activity?.application as AnalyticsApplication, title, "Set Intensity", "wheel").captureIn(disposables)


        ir_icon.clicks().bindIrDetails(light, this).captureIn(disposables)
        brightness_label.longClicks().bindToSharePopup(light).captureIn(disposables)
        // The menu's callback re-syncs the wheel position from the light.
        setupContextMenu(context_menu_button, light) { updateWheel(light) }


    }

    // The color at unbind time is recorded in the history, matching what happens at the start of a
    // drag.
    override fun onLightUnbound() {
        lightTarget?.let {
            PreviousColorManager.addColor(it.colorExtractHue)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    // Falls back to DEFAULT_COLOR while no light is bound.
    override fun getCurrentColor(): HSBKColor = lightTarget?.colorExtractHue ?: HSBKColor.DEFAULT_COLOR

    override fun onPropertyChanged(target: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {
        when(key) {
            "power_state" -> {
                lightTarget?.let {
                    // A device-sourced change always moves the power switch. A client-sourced one
                    // moves it only if the wheel disagrees, which avoids a redundant update during
                    // the user's own toggle.
                    if (source != PropertySource.CLIENT || wheel.powerState != it.powerState.isOn()) {
                        wheel.powerState = it.powerState.isOn()
                    }

                    applyWheelColor(it)
                }
            }
            "color" -> {
                lightTarget?.let {
                    if(source != PropertySource.CLIENT) {
                        updateWheel(it)
                    }

                    // When the client turns saturation from 0 to exactly 1 (for example white to
                    // full color), the wheel animates to 100. The casts assume both values are
                    // HSBKColor.
                    if(source == PropertySource.CLIENT &&
                            (oldValue as HSBKColor).saturation == 0f &&
                            (newValue as HSBKColor).saturation == 1f ) {
                        wheel.animateSaturation(100)
                    }

                    applyWheelColor(it)
                    updateLabelsFromColor(it)
                }
            }

            else ->
                lightTarget?.let {
                    // Zone and chain keys are matched by substring and get the same refresh as
                    // "color", without the saturation animation.
                    if(key.contains("zone_color")) {
                        if (source != PropertySource.CLIENT) {
                            updateWheel(it)
                        }
                        applyWheelColor(it)
                        updateLabelsFromColor(it)
                    }
                    else if (key.contains("device_chain") ||
                            key.contains("colors_device_chain")){
                        if ( source != PropertySource.CLIENT) {
                            updateWheel(it)
                        }
                        applyWheelColor(it)
                        updateLabelsFromColor(it)
                    }

                }
        }
    }

    // Both the hue and the brightness percent come from the display color, unlike the hue-drag
    // path.
    private fun updateLabelsFromColor(light: LightTarget){
        val visibleColor = getDisplayColor(light)
        updateLabels(light, visibleColor.hue, light.maxBrightnessPercent( visibleColor.brightness))
    }

    // Sets only the wheel's position. Callers follow it with applyWheelColor to update the shown
    // color.
    private fun updateWheel(light: LightTarget){
        val visibleColor = getDisplayColor(light)
        wheel.brightness = light.averageBrightnessFraction( visibleColor.brightness)
        wheel.hue = Math.toRadians(visibleColor.hue.toDouble()).toFloat()
        wheel.saturation = (visibleColor.saturation * 100).toInt()
    }

    private fun applyWheelColor(light: LightTarget){
        val visibleColor = getDisplayColor(light)
        wheel.applyColor(visibleColor)
    }

    private fun updateLabels(light: LightTarget, hue: Float, brightness: Int){
            val colorStr = resources.getString(R.string.color)
            // Math.round turns the Float hue into a whole number, so hue 212.6 at 40 gives
            // "<color> 213° - 40%".
            val label = "$colorStr ${Math.round(hue)}° - $brightness%"

            brightness_label.text = label

            // The IR icon is shown only for a Light that reports infrared support, and is hidden
            // for any other target.
            if(light is Light && light.hasSupport(DeviceCapabilities.FEATURE_INFRARED)){
            this.ir_icon.visibility =  View.VISIBLE
            // the infrared icon is fully opaque only when infrared is on and the visible light is dim or off
            if((light.infraredBrightness ?: 0) > 0 && (light.maxBrightnessPercent( light.colorExtractHue.brightness) <= 4 ||
                light.powerState == PowerState.OFF)) {
                    // With infrared at 10 and visible brightness at 3%, the icon is opaque. At 50%
                    // brightness with power on, it drops to about half alpha (128).
                    ir_icon.imageAlpha = 255
            } else {
                    ir_icon.imageAlpha = 128
                }
            }
            else {
                ir_icon.visibility =  View.GONE
            }


    }
}
