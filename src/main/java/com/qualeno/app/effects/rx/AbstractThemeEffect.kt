/*
 * Drives a theme animation on a group of lights: on each timer tick it sends every light in the
 * target a theme command built from random colors. Speed, brightness and spread are read from the
 * subclass's ObservableEffectSettings by keys prefixed with effectName(), falling back to fixed
 * defaults and capped at fixed maxima. start() registers an observer on those settings, so
 * applying them replaces the timer with one at the new speed. Disposing the result removes the
 * observer.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.ApplyThemeCommand
import com.qualeno.core.entity.command.ThemeApplicationStyle
import com.qualeno.core.model.HSBKColor
import com.qualeno.lifx.effects.IEffectSettings
import com.qualeno.lifx.effects.ReactiveEffect
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

abstract class AbstractThemeEffect(private val target: LightTarget) : ReactiveEffect {

    override fun getTarget(): LightTarget = target

    private val initialSpeed = 5
    private val initialBrightness = 75
    private val initialSpread = 4

    val maxSpread = 10
    val minSpread = 1
    val minSpeed = 1
    val maxSpeed = 20
    val minBrightness = 1
    val maxBrightness = 100

    abstract fun observableSettings(): ObservableEffectSettings
    abstract fun applicationStyle(): ThemeApplicationStyle
    abstract fun effectName(): String
    abstract fun randomColor(): HSBKColor

    /**
     * Keys are prefixed with effectName() so each effect keeps separate setting entries, for
     * example one ending in ".Speed".
     */
    fun speedKey(): String = "${effectName()}.Speed"
    fun brightnessKey(): String = "${effectName()}.Brightness"
    fun spreadKey(): String = "${effectName()}.Spread"
    /**
     * Maps the brightness percent to a fraction, so the default 75 gives 0.75.
     */
    fun brightnessFraction(): Float = brightnessValue() / 100f

    open fun defaultSpeed(): Int = initialSpeed

    fun defaultBrightness(): Int = initialBrightness

    fun defaultSpread(): Int = initialSpread


    /**
     * Seconds from the setting's value, else the default, capped at 20: the default 5 gives 5000
     * ms.
     */
    open fun speedMillis(): Long =
            clamp(observableSettings().settingsByKey[speedKey()]?.value ?: defaultSpeed(), maxSpeed) * 1000L

    fun brightnessValue(): Int =
            clamp(observableSettings().settingsByKey[brightnessKey()]?.value ?: defaultBrightness(), maxBrightness)

    /**
     * A missing key falls back to the default 4, and a stored 12 is cut to 10.
     */
    fun spread(): Int =
            clamp(observableSettings().settingsByKey[spreadKey()]?.value ?: defaultSpread(), maxSpread)

    /**
     * Caps only the upper end, so a value below the minimum passes through unchanged.
     */
    fun clamp(value: Int, max: Int): Int = if (value > max) max else value

    // SETTINGS

    override fun createSettings(filtered: Boolean): IEffectSettings = if (filtered) observableSettings().hiddenSettings() else observableSettings()

    /**
     * Each interval ticks every speedMillis. When a settings change pushes a new interval,
     * switchOnNext drops the previous one, so only the latest interval fires.
     */
    override fun start(context: Context): Disposable =
            Observable.switchOnNext(Observable.create<Observable<Long>>({ emitter ->
                val observer: IEffectSettingsObserver = object : IEffectSettingsObserver {
                    override fun onEffectSettingsChanged(settings: ObservableEffectSettings) {
                        emitter.onNext(Observable.interval(speedMillis(), TimeUnit.MILLISECONDS))
                    }
                }
                observableSettings().observers.add(observer)
                // The first interval is emitted at once, so the effect starts ticking without
                // waiting for a settings change.
                emitter.onNext(Observable.interval(speedMillis(), TimeUnit.MILLISECONDS))
                // Cancelling on disposal unregisters the observer, so later apply() calls stop
                // pushing intervals.
                emitter.setCancellable { observableSettings().observers.remove(observer) }
            }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ _ ->
                        val style = applicationStyle()
                        // Each tick iterates a copy of the light list and draws fresh colors per
                        // light, passing the current speedMillis() to the command as well.
                        for (light in target.lights.toList()) {
                            ApplyThemeCommand(light, randomColors(spread()), style,
                                    speedMillis(), false, false, target.hasSupport(DeviceCapabilities.FEATURE_RESTRICT_MULTIZONE_EFFECT)).execute()

                        }
                    })

    open fun randomColors(count: Int): List<HSBKColor> =
            (0 until count).mapTo(ArrayList<HSBKColor>()) { _ -> randomColor() }
}
