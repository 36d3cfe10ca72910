/*
 * Applies a tile effect to every reachable light in a target, with one send per light, and merges
 * the results into one Flowable. For each light, settings are built from speed, effect type and
 * optional theme colours when the Single is subscribed. They are stored on the light and sent,
 * expecting a TILE_STATE_EFFECT reply. Because settings are built per light, the randomised
 * reserved field can differ between lights.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.extensions.parallelize
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Tile
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.Log

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe

class UpdateTileMorphEffect
(val target: LightTarget, var speed: Long, val type: Tile.EffectType, private val themeColors: List<HSBKColor>?)
    : ReactiveCommand() {

    private fun updateLight(light: Light): Single<ObservableResult> {

        val single = Single.create(SingleOnSubscribe<Tile.SetEffectMessage> {

            Log.i("Update TileEffect : " + speed + " : " + type)
            val settings = createEffectSettings()
            val message = Tile.SetEffectMessage(Tile.SetEffect(0,0, settings))
            // An OFF effect clears the stored effect to null, while any other type stores the same
            // settings object that is sent.
            light.tileEffect = if (type == Tile.EffectType.OFF) null else settings

            it.onSuccess(message)
        }).flatMap { light.send(it, Protocol.MessageType.TILE_STATE_EFFECT, Tile.StateEffect::class.java) }

        return single
    }

    private fun createEffectSettings(): Tile.EffectSettings {

        // Math.random returns a value in [0, 1), so rounding gives 0 or 1.
        val reserved1 = Math.round(Math.random())
        val effectType = type
        // This is counted before padding or truncation, so it follows the caller's list size, with
        // null giving 0.
        val paletteCount = themeColors?.size ?: 0
        val parameter = Tile.EffectParameter(0, 1, 1, 0, 0, 0, 0, 0)

        var colorList = (themeColors ?: emptyList<HSBKColor>())
                .map { HSBKColor(it.hue, it.saturation, it.brightness, it.kelvin).hsbk }
                .toMutableList()

        // the palette always holds exactly 16 colors
        while (colorList.size < 16) {
            // For example, three theme colours are padded with thirteen all-zero entries.
            colorList.add(HSBKColor(0f, 0f, 0f, 0).hsbk)
        }

        if (colorList.size > 16) {
            colorList = colorList.subList(0, 16)
        }

        return Tile.EffectSettings(reserved1, effectType, speed, 0, 0, 0, parameter, paletteCount.toShort(), colorList.toTypedArray())
    }

    override fun create(): Flowable<ObservableResult> {

        val singleList = target.lights
                .filter { it.reachability.isReachable }
                .map { updateLight(it) }
                .toList()

        return singleList.parallelize()
    }
}
