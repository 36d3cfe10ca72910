/*
 * Starts a multizone move effect on the target by sending UpdateMultiZoneEffect with type MOVE,
 * once at start and again on every settings change, and sends type OFF when the subscription is
 * disposed. No interval runs here: the emitter pushes Unit as a bare signal, and each signal reads
 * speed and isReverse again. Signals are handled on the Android main thread. doOnDispose comes
 * before subscribe, so disposing the returned Disposable triggers the OFF command.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Parcelable
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.UpdateMultiZoneEffect
import com.qualeno.core.structle.MultiZone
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
import io.reactivex.functions.Action
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer

internal class ReactiveMoveEffect(private val target: LightTarget,
                                  context: Context) : ReactiveEffect {
    private var name: String? = null
    /**
     * Default for the reverse checkbox and fallback for isReverse; nothing in this class changes
     * it.
     */
    private var reverse = false

    private val defaultSpeed = 5000

    private val settings: ObservableEffectSettings = ObservableEffectSettings(
            R.string.effect_move,
            R.string.effect_settings_move_title,
            R.string.notification_description_move,
            R.string.effect_settings_move_description,
            listOf(
                    RangeEffectSetting(
                            speedKey,
                            R.string.effect_move_speed_title,
                            R.string.effect_move_speed_description,
                            2000,
                            20000,
                            defaultSpeed,
                            0,
                            R.string.effect_setting_format_ms,
                            getIntPreference(context, speedKey, defaultSpeed)
                    ),
                    CheckboxEffectSetting(
                            reverseKey,
                            R.string.effect_move_reverse_title,
                            R.string.effect_move_reverse_description,
                            reverse,
                            getBooleanPreference(context, reverseKey, reverse)
                    )
            )
    )

    override fun getIconId(): Int = R.drawable.effect_move

    override fun getNotificationTextId() = R.string.notification_description_move

    override fun getDescription(): String? = name

    /**
     * Period in ms, read from the setting's value. The range is 2000–20000, falling back to 5000.
     */
    val speed: Long
        get() = settings.settingsByKey[speedKey]?.value?.toLong() ?: defaultSpeed.toLong()

    /**
     * A missing key or a null isEnabled falls back to reverse, which is false.
     */
    val isReverse: Boolean
        get() = settings.settingsByKey[reverseKey]?.isEnabled ?: reverse

    override fun createSettings(b: Boolean): IEffectSettings {
        return if (b) settings.hiddenSettings() else settings
    }

    override fun getName(): String {
        return "Move"
    }

    override fun getTarget(): LightTarget {
        return target
    }

    override fun getType(): EffectType = EffectType.MOVE

    override fun getLabelId(): Int {
        return R.string.effect_move
    }

    override fun applySettings(settingsState: Parcelable) {

    }

    override fun restoreSettings(settings: Parcelable) {

    }

    override fun start(context: Context): Disposable {
        return Observable.create { subscriber: ObservableEmitter<Any> ->
            val observer = object : IEffectSettingsObserver {
                override fun onEffectSettingsChanged(settings: ObservableEffectSettings) {
                    // Unit carries no data; the handler reads the current settings when it runs.
                    subscriber.onNext(Unit)
                }
            }

            settings.observers.add(observer)

            // This first signal starts the effect without waiting for a settings change.
            subscriber.onNext(Unit)

            // Unregisters the observer on disposal, so later settings changes stop reaching this
            // emitter.
            subscriber.setCancellable(Cancellable { settings.observers.remove(observer) })
        }.observeOn(AndroidSchedulers.mainThread()).doOnDispose(object : Action {
            override fun run() {
                // Sends OFF with speed 0 and the current isReverse, using executeBlocking as the
                // MOVE path does.
                UpdateMultiZoneEffect(target,
                        0,
                        0,
                        isReverse,
                        MultiZone.EffectType.OFF
                ).executeBlocking()
            }
        }).subscribe(object : Consumer<Any?> {
            override fun accept(o: Any?) {
                applyMove(o as Unit)
            }

            fun applyMove(unit: Unit) {
                // speed is passed as the period in ms: 5000 by default, set between 2000 and
                // 20000.
                UpdateMultiZoneEffect(target,
                        speed,
                        0,
                        isReverse,
                        MultiZone.EffectType.MOVE
                ).executeBlocking()
            }
        })
    }

    companion object {
        /**
         * Keys use the full class name, which keeps them apart from other effects' settings and
         * stored preferences.
         */
        private val className = ReactiveMoveEffect::class.java.name
        private val speedKey = className + ".Speed"
        private val reverseKey = className + ".Reverse"
    }
}
