/*
 * Drives a spooky light effect on a LightTarget using a timer that ticks every intervalMillis and
 * runs two counters. One counter makes a single random light flicker for a few seconds; the other
 * triggers a blackout of the whole target after a longer wait. Both waits come from the range
 * settings in settings and are re-read through the flickerFrequency and blackoutFrequency getters
 * on every tick, so edits take effect without a restart. Flickers and blackouts always restore the
 * colors captured when start is called. The returned Disposable stops the timer and drops any
 * blackout steps still queued on the Handler.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Handler
import android.os.Parcelable
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.entity.command.UpdatePowerStateCommand
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.util.MathUtil
import com.qualeno.core.util.SharedRandom.RANDOM
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.EffectSetting
import com.qualeno.lifx.effects.EffectType
import com.qualeno.lifx.effects.RangeEffectSetting
import com.qualeno.lifx.effects.ReactiveEffect
import com.qualeno.lifx.service.getIntPreference
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit.MILLISECONDS

class ReactiveSpookyEffect(private val target: LightTarget, context: Context) : ReactiveEffect {

    companion object {
        /**
         * Each preference key is the fully qualified class name plus a suffix.
         */
        private val className = ReactiveSpookyEffect::class.java.name
        private val flickerFrequencyKey = className + ".FlickerFrequency"
        private val blackoutFrequencyKey = className + ".BlackoutFrequency"
    }

    /**
     * These defaults are in seconds and are used when no preference is stored or when a key is
     * missing from settingsByKey.
     */
    private val defaultFlickerFrequency = 6
    private val defaultBlackoutFrequency = 120

    /**
     * This is both the tick period and the fade time of each flicker step; every tick adds 0.25 s
     * to both counters.
     */
    val intervalMillis = 250L

    override fun getTarget(): LightTarget = target

    override fun getDescription(): String? = null

    /**
     * There are two range settings: a flicker wait of 3–60 s and a blackout wait of 60–600 s, each
     * seeded from its stored preference or its default.
     */
    private val settings = ObservableEffectSettings(
            nameId = R.string.effect_spooky,
            titleId = R.string.effect_settings_spooky_title,
            descriptionId = R.string.effect_spooky_desc,
            notificationId = R.string.notification_description_spooky,
            settings = listOf(
                    RangeEffectSetting(flickerFrequencyKey, R.string.effect_spooky_flicker_frequency_title, R.string.effect_spooky_flicker_frequency_description, 3, 60, defaultFlickerFrequency, precision = R.string.effect_setting_format_s, stepSize = 0, value = getIntPreference(context, flickerFrequencyKey, defaultFlickerFrequency)),
                    RangeEffectSetting(blackoutFrequencyKey, R.string.effect_spooky_blackout_frequency_title, R.string.effect_spooky_blackout_frequency_description, 60, 600, defaultBlackoutFrequency, precision = R.string.effect_setting_format_s, stepSize = 0, value = getIntPreference(context, blackoutFrequencyKey, defaultBlackoutFrequency))
            )
    )

    val flickerFrequency: Int
        get() {
            // The setting is looked up on each access and falls back to the default when the entry
            // is absent or is not an EffectSetting.
            val setting = settings.settingsByKey[flickerFrequencyKey]
            return if (setting is EffectSetting) setting.value else defaultFlickerFrequency
        }

    val blackoutFrequency: Int
        get() {
            // Uses the same lookup and fallback as flickerFrequency, applied to the blackout wait.
            val setting = settings.settingsByKey[blackoutFrequencyKey]
            return if (setting is EffectSetting) setting.value else defaultBlackoutFrequency
        }

    override fun createSettings(visibleOnly: Boolean) = if (!visibleOnly) settings else settings.hiddenSettings()

    override fun getName() = "Spooky"

    override fun getLabelId() = R.string.effect_spooky

    override fun applySettings(state: Parcelable) {

    }

    override fun restoreSettings(state: Parcelable) {

    }

    override fun getType() = EffectType.SPOOKY

    override fun start(context: Context): Disposable {

        // These bound property references let the jitter lambdas and each tick read the current
        // setting, not a value fixed at start.
        val blackoutFrequency = ::blackoutFrequency
        val flickerFrequency = ::flickerFrequency

        // Random start offset of up to +/-20% of the configured frequency
        val blackoutJitter = { -0.2f * blackoutFrequency() + RANDOM.nextFloat() * 0.4f * blackoutFrequency() }
        val flickerJitter = { -0.2f * flickerFrequency() + RANDOM.nextFloat() * 0.4f * flickerFrequency() }

        // This snapshot is taken once, so every restore puts back the start-time colors rather
        // than any later changes.
        val colors = target.lights.map { light -> light.id to light.color }.toMap()

        // Because the counters start at the jitter, a 6 s flicker wait makes the first flicker
        // come after 4.8 to 7.2 s of ticks.
        var flickerDelta = flickerJitter()
        var blackoutDelta = blackoutJitter()

        // Holds the light currently mid-flicker, or null, so that only one light flickers at a
        // time.
        var colorsTurning: Light? = null
        // Stays true from the blackout trigger until the restore, blocking both new flickers and
        // flicker steps.
        var blackingOut = false

        // The Handler binds to the looper of the thread calling start, so the queued blackout
        // steps run on that thread.
        val handler = Handler()

        return Observable.interval(intervalMillis, MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose {
                    handler.removeCallbacksAndMessages(null)
                }
                .subscribe {

                    // A flicker burst lasts this many seconds: flickerDelta goes from 0 to 2.75
                    // over 12 dimming ticks, and the next tick restores the light.
                    val brightnessVariance = 3.0f
                    var lightToColor = colorsTurning

                    if (colorsTurning == null && !blackingOut && flickerDelta >= flickerFrequency()) {
                        lightToColor = target.lights.toTypedArray().get(RANDOM.nextInt(target.lights.size))
                        colorsTurning = lightToColor
                        flickerDelta = 0f
                    }

                    if (!blackingOut && lightToColor != null) {
                        val currentColor = colors[lightToColor!!.id]
                        if (currentColor != null) {
                            // Each step dims to brightness*(1-r) with r in [0,1); for example, 0.8
                            // with r=0.25 gives 0.6.
                            if (flickerDelta < brightnessVariance) {

                                val newColor = HSBKColor(currentColor.hue, currentColor.saturation, MathUtil.clamp((currentColor.brightness * (1 - RANDOM.nextFloat())), 0f, 1f), currentColor.kelvin)

                                UpdateColorCommand(lightToColor!!, newColor, intervalMillis).execute()
                            } else {
                                // When the burst is over, restore the start color, free the slot
                                // and draw a fresh jittered wait.
                                UpdateColorCommand(lightToColor!!, currentColor, intervalMillis).execute()
                                lightToColor = null
                                colorsTurning = lightToColor
                                flickerDelta = flickerJitter()
                            }
                        }
                    }

                    // After 10 ms, all lights snap to a fixed color at full brightness and power
                    // on; after 800 ms, they power off.
                    if (!blackingOut && blackoutDelta >= blackoutFrequency()) {
                        blackingOut = true
                        blackoutDelta = 0f
                        handler.postDelayed({
                            for (light in target.lights) {
                                UpdateColorCommand(light, HSBKColor(0f, 1f, 1f, 3500), 0).execute()
                                UpdatePowerStateCommand(light, PowerState.ON).execute()
                            }
                        }, 10)
                        handler.postDelayed({
                            for (light in target.lights) {
                                UpdatePowerStateCommand(light, PowerState.OFF, 0).execute()
                            }
                        }, 800)
                    }

                    // The restore happens on the 17th tick after the trigger, once blackoutDelta
                    // reaches 4.25, putting back the start colors and power.
                    if (blackingOut && blackoutDelta > 4f) {
                        for (light in target.lights) {
                            val currentColor = colors[light.id]
                            if (currentColor != null) {
                                UpdateColorCommand(light, currentColor, 0).execute()
                                UpdatePowerStateCommand(light, PowerState.ON, 0).execute()
                            }
                        }
                        blackingOut = false
                        blackoutDelta = blackoutJitter()
                    }

                    // Both counters advance during a blackout too, so a flicker interrupted by a
                    // blackout is restored on the first tick after the blackout ends.
                    flickerDelta += intervalMillis / 1000f
                    blackoutDelta += intervalMillis / 1000f
                }
    }

    override fun getIconId() = R.drawable.effect_spooky

    override fun getNotificationTextId() = R.string.notification_description_spooky
}
