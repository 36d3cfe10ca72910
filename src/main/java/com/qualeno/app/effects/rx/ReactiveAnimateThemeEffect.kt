/*
 * Animates a theme across the target lights by periodically sending each light a shuffled,
 * brightness-scaled selection of the theme's colors. The theme comes from restoreSettings, or,
 * when none was given, is captured from the lights' current colors when start() runs. Speed and
 * brightness are range settings seeded from preferences under keys built from the class name. The
 * application style comes from applySettings and defaults to BLEND. Timing and dispatch come from
 * AbstractThemeEffect.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Parcelable
import com.qualeno.app.controller.themes.Theme
import com.qualeno.app.list.remotecontent.ThemeApplicationContainer
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.ThemeApplicationStyle
import com.qualeno.core.model.HSBKColor
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.EffectType
import com.qualeno.lifx.effects.IEffectSettings
import com.qualeno.lifx.effects.RangeEffectSetting
import com.qualeno.lifx.service.getIntPreference
import io.reactivex.disposables.Disposable
import java.util.Collections

class ReactiveAnimateThemeEffect(target: LightTarget, context: Context) : AbstractThemeEffect(target) {

    private var theme: Theme? = null
    /**
     * Each setting's initial value comes from getIntPreference under the same key, with the
     * default passed along.
     */
    private val settings: ObservableEffectSettings = ObservableEffectSettings(
            R.string.effect_animate_theme,
            R.string.effect_settings_animate_theme_title,
            R.string.notification_description_animate_theme,
            R.string.effect_settings_animate_theme_description,
            listOf(
                    RangeEffectSetting(speedKey(),
                            R.string.theme_effect_speed_title,
                            R.string.theme_effect_speed_description,
                            minSpeed,
                            maxSpeed,
                            defaultSpeed(),
                            0,
                            precision = R.string.effect_setting_format_s,
                            value = getIntPreference(context, speedKey(), defaultSpeed())),
                    RangeEffectSetting(brightnessKey(),
                            R.string.theme_effect_brightness_title,
                            R.string.theme_effect_brightness_description,
                            minBrightness,
                            maxBrightness,
                            defaultBrightness(),
                            0,
                            precision = R.string.effect_setting_format_percent,
                            value = getIntPreference(context, brightnessKey(), defaultBrightness()))
            )
    )
    override fun getNotificationTextId() = R.string.notification_description_animate_theme
    private var style = ThemeApplicationStyle.BLEND

    /**
     * Upper bound on how many theme colors one command carries.
     */
    private val colorLimit = 6

    override fun createSettings(filtered: Boolean): IEffectSettings =
            if (filtered) settings.hiddenSettings() else settings

    override fun observableSettings(): ObservableEffectSettings = settings
    override fun effectName(): String = ReactiveAnimateThemeEffect::class.java.name
    override fun getName(): String = "Animate Theme"
    override fun getIconId() = R.drawable.effect_animate_theme
    override fun getType() = EffectType.ANIMATE_THEME
    override fun getLabelId() = R.string.effect_animate_theme

    override fun applySettings(settings: Parcelable?) {
        // Anything other than a ThemeApplicationContainer resets the style to BLEND.
        style = (settings as? ThemeApplicationContainer)?.style ?: ThemeApplicationStyle.BLEND
    }

    override fun restoreSettings(settings: Parcelable?) {
        // A non-Theme argument clears the theme, so the next start() rebuilds it from the lights.
        theme = when (settings) {
            is Theme -> settings
            else -> null
        }
    }

    override fun getDescription(): String? = theme?.title

    override fun start(context: Context): Disposable {
        // The captured theme is kept, so later starts reuse it until restoreSettings replaces it.
        if (theme == null) {
            // Copy current colors from device
            theme = createTheme(context)
        }
        return super.start(context)
    }

    private fun createTheme(context: Context): Theme =
            Theme(context.getString(R.string.effect_animate_theme_existing),
                    target.lights.flatMap {light ->
                        when {
                            // Multizone lights add every zone color, and chained devices add the
                            // flattened colors of the first frame buffer from each
                            // chainFrameBuffers entry. Other lights add their single color.
                            light.hasMultiZones -> light.lightZones.colors.toList()
                            light.deviceChain.isNotEmpty() -> light.chainFrameBuffers.flatMap { buffers -> buffers.first().colors.flatten() }
                            else -> listOf<HSBKColor>(light.color)
                        }
                    })

    override fun randomColors(count: Int): List<HSBKColor> = theme?.colors?.map { color -> color.toColor() }
            ?.map {
                // At 100 percent, colors pass through as they are. Otherwise brightness is scaled,
                // so at 75 a color brightness of 0.8 becomes 0.6.
                if (brightnessValue() == 100) it
                else HSBKColor(it.hue, it.saturation, it.brightness * brightnessFraction(), it.kelvin)
            }
            ?.let {
                val list = it.toMutableList()
                Collections.shuffle(list)
                // Shuffling and then taking the first six gives a random subset, so a four-color
                // theme yields all four in random order. A null theme yields an empty list.
                if (list.size > colorLimit) list.subList(0, colorLimit)
                else list
            } ?: Collections.emptyList()

    override fun applicationStyle() = style

    /**
     * Takes the first color of a freshly shuffled selection.
     */
    override fun randomColor(): HSBKColor = randomColors(count = 0)
            .first()
}
