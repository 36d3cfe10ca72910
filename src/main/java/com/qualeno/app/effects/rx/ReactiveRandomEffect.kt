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

/**
 * Theme effect whose random colours use full saturation.
 */
class ReactiveRandomEffect(override val target: LightTarget, context: Context) : AbstractThemeEffect(target)
{
    override fun type() = EffectType.RANDOM

    private var label : String? = null

    override fun getDescription() = label

    /**
     * Keying by class name keeps this effect's theme separate from the other theme effects.
     */
    override fun generateThemeKey() = ReactiveRandomEffect::class.java.name

    /**
     * Each range setting starts from the int preference stored under its own key, or from the
     * default when none is stored.
     */
    private val settings = ObservableEffectSettings(
            R.string.effect_random,
            R.string.effect_settings_random_title,
            R.string.notification_description_random,
            R.string.effect_random_description,
            listOf(
                    // Speed
                    RangeEffectSetting(SETTING_SPEED,
                            R.string.theme_effect_speed_title,
                            R.string.theme_effect_speed_description,
                            speedMin,
                            speedMax,
                            speedDefault, 0,
                            R.string.effect_setting_format_s,
                            getIntPreference(context, SETTING_SPEED, speedDefault)),

                    // Brightness
                    RangeEffectSetting(SETTING_BRIGHTNESS,
                            R.string.theme_effect_brightness_title,
                            R.string.theme_effect_brightness_description,
                            brightnessMin,
                            brightnessMax,
                            brightnessDefault, 0,
                            R.string.effect_setting_format_percent,
                            getIntPreference(context, SETTING_BRIGHTNESS, brightnessDefault)),

                    // Randomness
                    RangeEffectSetting(SETTING_TRANSITION_SMEAR,
                            R.string.theme_effect_randomness_title,
                            R.string.theme_effect_randomness_desc,
                            randomnessMin,
                            randomnessMax,
                            randomnessDefault, 0, 0,
                            getIntPreference(context, SETTING_TRANSITION_SMEAR, randomnessDefault), true)
            ))
    override fun getEffectSettings() = settings

    /**
     * Hue is a whole degree from 0 to 359, saturation 1.0, brightness from the setting, and kelvin
     * fixed at 3500.
     */
    override fun generateRandomColor(): HSBKColor =
            HSBKColor(SharedRandom.RANDOM.nextInt(360).toFloat(), 1.0f, getBrightness(), 3500)

    override fun priority() = R.drawable.effect_icon_random
    override fun name() = "Random"
    override fun getColorCount() = R.string.effect_random
    override fun getRefreshRate() = R.string.notification_description_random

        override fun applySettings(savedState: Parcelable?) {
    }

    override fun restoreSettings(state: Parcelable?) {
    }

    /**
     * Colours are blended across the lights rather than applied separately.
     */
    override fun themeStyle(): ThemeApplicationStyle {
        return ThemeApplicationStyle.BLEND
    }
}
