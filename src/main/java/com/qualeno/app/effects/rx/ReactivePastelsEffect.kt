/*
 * Defines a pastel theme effect on top of AbstractThemeEffect. It exposes speed, brightness and
 * randomness range settings, each seeded from a stored preference, and supplies colours with
 * random hues and low saturation. The inherited keys, limits and defaults (speedKey(), minSpeed
 * and the like) set up the settings. randomColor() reads the chosen brightness back through
 * brightnessFraction(), and colours are applied in BLEND style.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Parcelable

import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.ThemeApplicationStyle
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.util.SharedRandom
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.EffectType
import com.qualeno.lifx.effects.RangeEffectSetting
import com.qualeno.lifx.service.getIntPreference

class ReactivePastelsEffect(target: LightTarget, context: Context) : AbstractThemeEffect(target) {
    override fun getType() = EffectType.PASTELS

    private var label: String? = null
    override fun getDescription() = label

    /**
     * Each range setting starts from its stored integer preference and falls back to the same
     * default it is given as its default value.
     */
    private val settings = ObservableEffectSettings(
            R.string.effect_pastels,
            R.string.effect_settings_pastels_title,
            R.string.notification_description_pastel,
            R.string.effect_pastels_description,
            listOf(
                    // Speed
                    RangeEffectSetting(speedKey(),
                            R.string.theme_effect_speed_title,
                            R.string.theme_effect_speed_description,
                            minSpeed,
                            maxSpeed,
                            defaultSpeed(), 0,
                            R.string.effect_setting_format_s,
                            getIntPreference(context, speedKey(), defaultSpeed())),

                    // Brightness
                    RangeEffectSetting(brightnessKey(),
                            R.string.theme_effect_brightness_title,
                            R.string.theme_effect_brightness_description,
                            minBrightness,
                            maxBrightness,
                            defaultBrightness(), 0,
                            R.string.effect_setting_format_percent,
                            getIntPreference(context, brightnessKey(), defaultBrightness())),

                    // Randomness
                    RangeEffectSetting(spreadKey(),
                            R.string.theme_effect_randomness_title,
                            R.string.theme_effect_randomness_desc,
                            minSpread,
                            maxSpread,
                            defaultSpread(), 0, 0,
                            getIntPreference(context, spreadKey(), defaultSpread()), true)
            ))

    override fun getIconId() = R.drawable.effect_icon_pastel
    override fun getName() = "Pastels"
    override fun getLabelId() = R.string.effect_pastels
    override fun getNotificationTextId() = R.string.notification_description_pastel
    /**
     * The fully qualified class name is returned as the effect's name string.
     */
    override fun effectName() = ReactivePastelsEffect::class.java.name

    override fun observableSettings() = settings

    /**
     * The hue is a whole degree from 0 to 359, and saturation 0.3 keeps every colour pale. Kelvin
     * is fixed at 3500, and brightness follows the brightness setting.
     */
    override fun randomColor(): HSBKColor =
            HSBKColor(SharedRandom.RANDOM.nextInt(360).toFloat(), 0.3f, brightnessFraction(), 3500)

    /**
     * Both saved-state hooks are empty, so setting values come only from the preferences read when
     * the object is built.
     */
    override fun applySettings(savedState: Parcelable?) {
    }

    override fun restoreSettings(state: Parcelable?) {
    }

    /**
     * Every call returns BLEND, so this effect never uses another ThemeApplicationStyle.
     */
    override fun applicationStyle(): ThemeApplicationStyle {
        return ThemeApplicationStyle.BLEND
    }
}
