/*
 * Runs a strobe by sending each light a pulse waveform and resending it every durationMillis. The
 * pulse period comes from the speed setting, which is read at each resend. The cycle count is
 * chosen so that the pulses fill one resend interval. Pulses target each light's start-time color
 * at zero brightness.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Parcelable
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.SetWaveformCommand
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.LightDevice
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.EffectSetting
import com.qualeno.lifx.effects.EffectType
import com.qualeno.lifx.effects.IEffectSettings
import com.qualeno.lifx.effects.RangeEffectSetting
import com.qualeno.lifx.effects.ReactiveEffect
import com.qualeno.lifx.service.getIntPreference
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit.MILLISECONDS

class ReactiveStrobeEffect(private val target: LightTarget, context: Context) : ReactiveEffect {

    companion object {

        /**
         * This value is passed unchanged to every SetWaveformCommand; it can be read from outside
         * but set only here.
         */
        var speedCode: Short = 0x0CCC
            private set

        private val className = ReactiveStrobeEffect::class.java.name
        private val speedKey = className + ".Speed"
    }

    /**
     * This is the default pulse period in milliseconds; the setting allows values from 50 to 999.
     */
    private val defaultSpeed = 100
    val durationMillis = 30000L
    val speed: Long
        get() {
            // The setting is looked up on each access and falls back to defaultSpeed when the key
            // is missing or is not an EffectSetting.
            val speedSetting = settings.settingsByKey[speedKey]
            return if (speedSetting is EffectSetting) speedSetting.value.toLong() else defaultSpeed.toLong()
        }

    override fun getTarget(): LightTarget = target

    override fun getDescription(): String? = null

    private val settings: ObservableEffectSettings = ObservableEffectSettings(
            nameId = R.string.effect_strobe,
            titleId = R.string.effect_settings_strobe_title,
            descriptionId = R.string.effect_settings_strobe_desc,
            notificationId = R.string.notification_description_strobe,
            settings = listOf(RangeEffectSetting(speedKey, R.string.effect_strobe_speed_title, R.string.effect_strobe_speed_description, 50, 999, defaultSpeed, precision = R.string.effect_setting_format_ms, stepSize = 0, value = getIntPreference(context, speedKey, defaultSpeed)))
    )

    override fun createSettings(visibleOnly: Boolean): IEffectSettings =
            if (!visibleOnly) settings else settings.hiddenSettings()

    override fun getName() = "Strobe Light"

    override fun getLabelId() = R.string.effect_strobe

    override fun applySettings(state: Parcelable) {

    }

    override fun restoreSettings(state: Parcelable) {

    }

    override fun getType() = EffectType.STROBE

    override fun start(context: Context): Disposable {

        // These colors are captured once at start; lights without an entry are skipped on every
        // resend.
        val colors = target.lights.map { light -> light.id to light.color }.toMap()
        val strobeSpeed = ::speed

        // An initial delay of 0 sends the first waveform immediately, then again every 30 s.
        return Observable.interval(0,durationMillis, MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val speed = strobeSpeed()
                    for (light in target.lights) {
                        val color = colors[light.id]
                        if (color != null) {
                            // Only brightness is zeroed, keeping the hue, saturation and kelvin of
                            // the light's own color.
                            val brightnessModifiedColor = HSBKColor(color.hue, color.saturation, 0f, color.kelvin)
                            // Cycles equal durationMillis / speed, truncated: 100 ms gives 300
                            // cycles filling 30 s, while 999 ms gives 30 cycles that end about 30
                            // ms early.
                            val command = SetWaveformCommand(light, brightnessModifiedColor, speed.toInt(), (durationMillis / speed.toFloat()).toInt(), speedCode, LightDevice.Waveform.PULSE)
                            command.execute()
                        }
                    }
                }
    }

    override fun getIconId() = R.drawable.effect_strobe

    override fun getNotificationTextId() = R.string.notification_description_strobe
}
