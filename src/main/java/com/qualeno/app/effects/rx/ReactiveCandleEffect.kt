/*
 * Makes every light in a target flicker like a candle by lowering its brightness by a random share
 * on a repeating timer, with an option to replace each light's color with a 2500 K white while it
 * flickers. start saves each light's colors once, keyed by light id, then feeds an interval timer
 * through switchOnNext. Every settings change pushes a new interval at the current speed, so the
 * old timer is dropped. On each main-thread tick, each light gets a white flicker, a one-time
 * restore of its saved colors, or a brightness flicker, and the hasCandleColor field carries the
 * white state from one tick to the next.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Parcelable
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.SetBrightnessCommand
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.entity.command.UpdateZoneColorCommand
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.util.MathUtil
import com.qualeno.core.util.SharedRandom
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.CheckboxEffectSetting
import com.qualeno.lifx.effects.EffectType
import com.qualeno.lifx.effects.IEffectSettings
import com.qualeno.lifx.effects.RangeEffectSetting
import com.qualeno.lifx.effects.ReactiveEffect
import com.qualeno.lifx.service.getBooleanPreference
import com.qualeno.lifx.service.getIntPreference
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

internal class ReactiveCandleEffect(private val target: LightTarget,
                                    context: Context) : ReactiveEffect {
    private var name: String? = null
    /**
     * True when the previous tick drew white on at least one light; start clears it and
     * applyFlicker rewrites it at the end of every tick.
     */
    var hasCandleColor = false

    /**
     * Default period and command duration in ms; it equals the slider minimum, so the default is
     * also the fastest setting.
     */
    private val defaultSpeed = 250
    /**
     * Default flicker depth, in percent of the light's average brightness.
     */
    private val defaultAmount = 35

    private val settings: ObservableEffectSettings = ObservableEffectSettings(
            R.string.effect_candle,
            R.string.effect_settings_candle_title,
            R.string.notification_description_candle,
            R.string.effect_settings_candle_flicker_desc,
            listOf(
                    RangeEffectSetting(
                            speedKey,
                            R.string.effect_candle_speed_title,
                            R.string.effect_candle_speed_description,
                            250,
                            3000,
                            defaultSpeed,
                            0,
                            R.string.effect_setting_format_ms,
                            getIntPreference(context, speedKey, defaultSpeed)
                    ),
                    RangeEffectSetting(
                            amountKey,
                            R.string.effect_candle_amount_title,
                            R.string.effect_candle_amount_description,
                            0,
                            100,
                            defaultAmount,
                            0,
                            R.string.effect_setting_format_percent,
                            getIntPreference(context, amountKey, defaultAmount)
                    ),
                    CheckboxEffectSetting(
                            candleColorKey,
                            R.string.effect_settings_candle_white_color,
                            R.string.effect_settings_candle_white_color_desc,
                            false,
                            getBooleanPreference(context, candleColorKey, false)
                    )
            )
    )

    override fun getIconId(): Int = R.drawable.effect_candle

    override fun getType(): EffectType = EffectType.CANDLE

    override fun getNotificationTextId() = R.string.notification_description_candle

    override fun getDescription(): String? = name

    /**
     * Setting values are read from the setting's value. A missing key falls back to 250 ms. The
     * range is 250–3000 ms, and the same value is used as each command's duration.
     */
    val speed: Long
        get() = settings.settingsByKey[speedKey]?.value?.toLong() ?: defaultSpeed.toLong()

    /**
     * Turns the 0–100 percent setting into a 0–1 fraction, e.g. 35 gives 0.35; a missing key uses
     * the 35 default.
     */
    val amount: Float
        get() = (settings.settingsByKey[amountKey]?.value ?: defaultAmount) / 100f

    /**
     * False when the key is missing or isEnabled is null, so only an explicitly enabled checkbox
     * turns on white mode.
     */
    val candleColor: Boolean
        get() = settings.settingsByKey[candleColorKey]?.isEnabled == true

    /**
     * When b is true the variant from hiddenSettings() is returned; otherwise it is the same
     * settings object whose observers drive the running timer.
     */
    override fun createSettings(b: Boolean): IEffectSettings {
        return if (b) settings.hiddenSettings() else settings
    }

    override fun getName(): String {
        return "Candle Light"
    }

    override fun getTarget(): LightTarget {
        return target
    }

    override fun getLabelId(): Int {
        return R.string.effect_candle
    }

    /**
     * Clearing the flag first keeps a restarted effect from running the color restore on its first
     * tick.
     */
    override fun start(context: Context): Disposable {
        hasCandleColor = false

        // Colors are captured once here, and every tick computes from these saved values rather
        // than the light's current state. One tick's dimming therefore never compounds into the
        // next, and the restore path still has the original colors.
        val colors = HashMap<Any, List<HSBKColor>>()

        target.lights.forEach {
            // Multizone lights keep one color per zone; lightZones is dereferenced with !!, so it
            // must be non-null whenever hasMultiZonesForEffects is true.
            colors[it.id] = if (it.hasMultiZonesForEffects) {
                it.lightZones!!.colors
            } else {
                listOf(it.color)
            }
        }

        // switchOnNext follows only the newest inner interval, so a speed change restarts the
        // timer at the new period instead of leaving two timers running.
        return Observable
                .switchOnNext(Observable.create { subscriber: ObservableEmitter<Observable<Long>> ->
                    val observer = object : IEffectSettingsObserver {
                        override fun onEffectSettingsChanged(settings: ObservableEffectSettings) {
                            // speed is read when the change arrives, so the new interval uses the
                            // updated setting.
                            subscriber.onNext(Observable.interval(speed, TimeUnit.MILLISECONDS))
                        }
                    }

                    settings.observers.add(observer)

                    subscriber.onNext(Observable.interval(speed, TimeUnit.MILLISECONDS))

                    // Disposing the returned Disposable runs this, so the settings object no
                    // longer notifies a finished emitter.
                    subscriber.setCancellable(Cancellable { settings.observers.remove(observer) })
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Any> {
                    override fun accept(o: Any) {
                        applyFlicker(o as Long)
                    }

                    fun applyFlicker(tick: Long) {
                        // This local flag shadows the field and records whether any light drew
                        // white during this tick.
                        var hasCandleColor = false

                        target.lights.forEach { light ->
                            val lightColors = colors[light.id]
                            // Skips lights added after start or with no saved colors; this also
                            // keeps flickerBrightness from dividing by a size of zero.
                            if (lightColors == null || lightColors.isEmpty()) {
                                return@forEach
                            }

                            // candleColor is read on every tick, so toggling the checkbox takes
                            // effect on the next tick without a restart.
                            if (candleColor) {
                                applyFlickerWhite(light, lightColors)
                                hasCandleColor = true
                            } else if (this@ReactiveCandleEffect.hasCandleColor) {
                                // The white flicker was switched off: put the original colors back
                                applyFlickerZones(light, lightColors)
                            } else {
                                applyFlickerBrightness(light, lightColors)
                            }
                        }

                        // The restore branch leaves the local flag false, so the restore runs on
                        // exactly one tick. For example, white is drawn on tick 5, the checkbox is
                        // turned off, tick 6 restores the colors, and tick 7 returns to the
                        // brightness flicker.
                        this@ReactiveCandleEffect.hasCandleColor = hasCandleColor
                    }
                })
    }

    /**
     * Uses hue 0 and saturation 0 at 2500 K, so only brightness varies; the light's own hue stays
     * overwritten until the restore path puts it back.
     */
    private fun applyFlickerWhite(light: Light, colors: List<HSBKColor>) {
        val brightness = flickerBrightness(colors)
        UpdateColorCommand(light, HSBKColor(0f, 0f, brightness, 2500), speed).execute()
    }

    /**
     * Sends one UpdateZoneColorCommand per saved zone, covering index zone to zone + 1; only the
     * last carries APPLY, e.g. three zones send NO_APPLY, NO_APPLY, APPLY.
     */
    private fun applyFlickerZones(light: Light, colors: List<HSBKColor>) {
        var zone = 0
        if (colors.size > 1) {
            for (lightZone in colors) {
                UpdateZoneColorCommand(light,
                        zone.toShort(),
                        lightZone,
                        speed,
                        if (zone == colors.size - 1)
                            MultiZone.ApplicationRequest.APPLY
                        else
                            MultiZone.ApplicationRequest.NO_APPLY,
                        (zone + 1).toShort())
                        .execute()

                zone++
            }
        } else {
            // A single saved color is restored with one whole-light command.
            UpdateColorCommand(light, colors[0], speed).execute()
        }
    }

    private fun applyFlickerBrightness(light: Light, colors: List<HSBKColor>) {
        SetBrightnessCommand(light, flickerBrightness(colors), speed).execute()
    }

    /**
     * Averages the saved brightness and scales it by 1 − amount × a random fraction, so the result
     * lies between average × (1 − amount) and the average. For example, brightness 0.8 and 0.6
     * give 0.7, and with amount 0.35 and a random 0.5 the result is 0.7 × 0.825 = 0.5775. The
     * clamp keeps the result within 0–1.
     */
    private fun flickerBrightness(lightColors: List<HSBKColor>): Float {
        var brightness = 0f
        for (color in lightColors) {
            brightness += color.brightness
        }

        val average = brightness / lightColors.size
        return MathUtil.clamp(average * (1 - amount * SharedRandom.RANDOM.nextFloat()), 0f, 1f)
    }

    override fun applySettings(settingsState: Parcelable) {

    }

    override fun restoreSettings(settings: Parcelable) {

    }

    /**
     * Keys are built from the full class name, which keeps them apart from other effects; the same
     * keys name the settings and the stored preferences.
     */
    companion object {
        private val className = ReactiveCandleEffect::class.java.name
        private val speedKey = className + ".Speed"
        private val amountKey = className + ".Amount"
        private val candleColorKey = className + ".CandleColor"

        fun getClassName(): String {
            return className
        }
    }
}
