/*
 * Rotates the hue of every light in a target by a fixed step on a repeating timer, at full
 * saturation and 3500 K, while keeping each light's brightness. start seeds the shared hue from
 * the first light, then feeds an interval through switchOnNext and pushes a new interval whenever
 * the settings change. On each main-thread tick, applyHue runs per light, and hueColor advances
 * the hue field before it builds the color, so the lights in one tick get successive hues. For
 * example, with hue 0 and step 10, two lights get 10 and 20, then 30 and 40 on the next tick.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Parcelable
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.model.HSBKColor
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.EffectType
import com.qualeno.lifx.effects.IEffectSettings
import com.qualeno.lifx.effects.RangeEffectSetting
import com.qualeno.lifx.effects.ReactiveEffect
import com.qualeno.lifx.service.getIntPreference
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

internal class ReactiveColorCycleEffect(private val target: LightTarget,
                                        context: Context) : ReactiveEffect {
    private var name: String? = null
    /**
     * Current hue in degrees, shared by all lights and advanced once per light on every tick.
     */
    private var hue: Float = 0f
    private val defaultHueChange = 10
    private val maxHueChange = 180

    private val defaultSpeed = 8

    private val hueCycle = 360f
    /**
     * Step of the change slider, and the multiple that hueChange is rounded to.
     */
    private val changeStep = 10

    override fun getIconId(): Int = R.drawable.effect_color_cycle

    override fun getType(): EffectType = EffectType.COLOR_CYCLE

    override fun getNotificationTextId() = R.string.notification_description_lava

    override fun getDescription(): String? = name

    private val settings: ObservableEffectSettings = ObservableEffectSettings(
            R.string.effect_lava_light,
            R.string.effect_settings_lava_lamp_title,
            R.string.notification_description_lava,
            R.string.effect_color_cycle_desc,
            listOf(
                    RangeEffectSetting(
                            speedKey,
                            R.string.effect_lava_speed_title,
                            R.string.effect_lava_speed_description,
                            1,
                            20,
                            defaultSpeed,
                            0,
                            R.string.effect_setting_format_s,
                            getIntPreference(context, speedKey, defaultSpeed)
                    ),
                    RangeEffectSetting(
                            changeKey,
                            R.string.effect_lava_change_title,
                            R.string.effect_lava_change_description,
                            defaultHueChange,
                            maxHueChange,
                            defaultHueChange,
                            changeStep,
                            R.string.effect_setting_format_degrees,
                            getIntPreference(context, changeKey, defaultHueChange)
                    )
            )
    )

    /**
     * The setting is in seconds and is converted to ms, e.g. the default 8 gives 8000. The same
     * value is the tick period and each command's transition time, so one fade lasts a full tick.
     */
    val speed: Long
        get() = (settings.settingsByKey[speedKey]?.value?.toLong() ?: defaultSpeed.toLong()) * 1000

    /**
     * Degrees per step, set between 10 and 180; a missing key falls back to 10.
     */
    val hueChange: Int
        get() = settings.settingsByKey[changeKey]?.value ?: defaultHueChange

    override fun createSettings(b: Boolean): IEffectSettings {
        return if (b) settings.hiddenSettings() else settings
    }

    override fun getName(): String {
        return "Color Cycle"
    }

    override fun getTarget(): LightTarget {
        return target
    }

    override fun getLabelId(): Int {
        return R.string.effect_lava_light
    }

    override fun start(context: Context): Disposable {
        val firstColor = target.lights.firstLight?.color
        // With no first light or no color, the cycle starts at hue 0.
        hue = firstColor?.hue ?: 0f

        // switchOnNext keeps only the newest interval, so a speed change restarts the timer
        // instead of stacking timers.
        return Observable.switchOnNext(Observable.create { subscriber: ObservableEmitter<Observable<Long>> ->
            val observer = object : IEffectSettingsObserver {
                override fun onEffectSettingsChanged(settings: ObservableEffectSettings) {
                    subscriber.onNext(Observable.interval(speed, TimeUnit.MILLISECONDS))
                }
            }

            settings.observers.add(observer)

            subscriber.onNext(Observable.interval(speed, TimeUnit.MILLISECONDS))

            // Removes the observer on disposal so that later settings changes stop reaching a
            // finished emitter.
            subscriber.setCancellable(Cancellable { settings.observers.remove(observer) })
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Any> {
            override fun accept(o: Any) {
                applyTick(o as Long)
            }

            fun applyTick(tick: Long) {
                target.lights.forEach {
                    applyHue(it)
                }
            }
        })
    }

    private fun applyHue(light: Light) {
        val lightColor = light.color
        val color = hueColor(hue, lightColor)
        UpdateColorCommand(light, color, speed).execute()
    }

    private fun nextHue(hue: Float): Float {
        // Adds the rounded step and wraps at 360, e.g. hue 355 plus 10 gives 365 % 360 = 5.
        return (roundToMultiple(hueChange, changeStep) + hue) % hueCycle
    }

    private fun hueColor(hue: Float, lightColor: HSBKColor?): HSBKColor {
        // Stores the new hue in the field, which the next light or tick builds on.
        this.hue = nextHue(hue)
        // lightColor is dereferenced with !!, so a light with no color throws here.
        return HSBKColor(this.hue, 1f, lightColor!!.brightness, 3500)
    }

    override fun applySettings(settingsState: Parcelable) {

    }

    override fun restoreSettings(settings: Parcelable) {

    }

    companion object {
        private val className = ReactiveColorCycleEffect::class.java.name
        private val speedKey = className + ".Speed"
        private val changeKey = className + ".Change"

        /**
         * Rounds value to the nearest multiple, and a tie rounds down. For example, 25 with
         * multiple 10 has remainder 5, which is not above 5, so it gives 20; 26 gives 30, and 10
         * stays 10.
         */
        fun roundToMultiple(value: Int, multiple: Int): Int {
            val roundUp = if (value % multiple > multiple / 2) 1 else 0
            val factor = value / multiple
            return if (roundUp == 1) {
                factor * multiple + multiple
            } else {
                factor * multiple
            }
        }
    }
}
