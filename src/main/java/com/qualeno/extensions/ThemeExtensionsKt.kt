/*
 * Applies a Theme to a light target: it broadcasts the theme for ReactiveEffectService, then runs
 * an ApplyThemeCommand with the theme's colors.
 */
package com.qualeno.extensions

import android.content.Context
import android.content.Intent
import android.os.Parcelable

import com.qualeno.app.controller.themes.Theme
import com.qualeno.app.list.remotecontent.ThemeApplicationContainer
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.ApplyThemeCommand
import com.qualeno.core.entity.command.ThemeApplicationStyle
import com.qualeno.core.model.HSBKColor
import com.qualeno.lifx.effects.ReactiveEffectService

fun Theme.applyTheme(entityId: LUID, light: LightTarget, context: Context, style: ThemeApplicationStyle) {
    // A theme with no colors does nothing: no broadcast and no command.
    if (colors.isNotEmpty()) {
        val intent = Intent(ReactiveEffectService.themeAppliedAction)
        intent.putExtra(ReactiveEffectService.entityIdKey, entityId.toString())
        intent.putExtra(ReactiveEffectService.applicationStyleKey, ThemeApplicationContainer(style))
        intent.putExtra(ReactiveEffectService.effectDataKey, this as Parcelable)
        context.sendBroadcast(intent)

        // The colors are shuffled, so each apply passes them to the command in a random order.
        val hsbkColors: MutableList<HSBKColor> = colors.map { portable ->
            HSBKColor(portable.hue, portable.saturation, portable.brightness, portable.kelvin)
        }.shuffled().toMutableList()

        val theme = ApplyThemeCommand(light, hsbkColors, style, 300L)
        theme.execute()
    }
}
