/*
 * Runs a morph effect on a light target by sending tile morph commands through a reactive stream.
 * Calling start builds an Observable that emits once right away and again each time the effect
 * settings notify their observers. Each emission is handled on the Android main thread and sends a
 * blocking MORPH command with the current duration and colors. Disposing the returned Disposable
 * detaches the settings observer and sends an OFF command. The duration is read from the speed
 * setting each time it is needed, and restoreSettings can swap in a Theme whose colors later sends
 * use.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Parcelable
import com.qualeno.app.controller.themes.Theme
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.UpdateTileMorphEffect
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.Tile
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.EffectType
import com.qualeno.lifx.effects.IEffectSettings
import com.qualeno.lifx.effects.RangeEffectSetting
import com.qualeno.lifx.effects.ReactiveEffect
import com.qualeno.lifx.service.getIntPreference
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer

class ReactiveTileMorphEffect(
    private val target: LightTarget,
    context: Context
) : ReactiveEffect {

    private val defaultDuration = 3000
    /**
     * Holds a single range setting from 1000 to 25000 ms with a default of 3000. Its initial value
     * comes from the stored int preference under speedSettingKey, which falls back to 3000 when
     * nothing is stored.
     */
    private val settings = ObservableEffectSettings(
        R.string.effect_morph,
        R.string.effect_morph,
        R.string.notification_description_morph,
        R.string.effect_settings_morph_description,
        listOf(
            RangeEffectSetting(speedSettingKey, R.string.effect_move_speed_title, R.string.effect_move_speed_description,
                1000, 25000, defaultDuration, 0, R.string.effect_setting_format_ms, getIntPreference(context, speedSettingKey, defaultDuration))
        )
    )

    private var title:String? = null
    var theme:Theme? = null
        private set
    private val descriptionRes = R.string.notification_description_morph
    val duration:Long
        get() {
            val speedSetting = settings.settingsByKey[speedSettingKey]
            if(speedSetting !=null)
                return speedSetting.value.toLong()
            return defaultDuration.toLong()
        }

    companion object {
        private val className:String =  ReactiveTileMorphEffect::class.java.name
        private val speedSettingKey:String = ReactiveCandleEffect.getClassName() + ".Speed"
    }

    override fun createSettings(availableSettings: Boolean): IEffectSettings {
        return if (!availableSettings) settings else settings.hiddenSettings()
    }

    override fun getTarget(): LightTarget?
    {
        return target
    }

    override fun getName(): String? {
        return "Morph"
    }

    override fun getIconId(): Int {
        return R.drawable.effect_morph
    }

    override fun getType(): EffectType? {
        return EffectType.MORPH
    }

    override fun getLabelId(): Int {
        return R.string.effect_morph
    }

    override fun getNotificationTextId(): Int
    {
        return descriptionRes
    }

    override fun getDescription(): String? {
        return title
    }

    /**
     * Builds seven fully saturated, full-brightness colors at 3500 K, with hues rising from 0 to
     * 294 degrees. The OFF command uses them, and so does any MORPH send made while no theme is
     * set.
     */
    private fun createDefaultColors() :List<HSBKColor> {
        val theme = ArrayList<HSBKColor>()
        theme.add(HSBKColor(0f, 1f, 1f, 3500))
        theme.add(HSBKColor(40f, 1f, 1f, 3500))
        theme.add(HSBKColor(60f, 1f, 1f, 3500))
        theme.add(HSBKColor(122f, 1f, 1f, 3500))
        theme.add(HSBKColor(239f, 1f, 1f, 3500))
        theme.add(HSBKColor(271f, 1f, 1f, 3500))
        theme.add(HSBKColor(294f, 1f, 1f, 3500))
        return theme
    }

    override fun start(context: Context): Disposable? {
        return Observable.create<Unit>(ObservableOnSubscribe { subscriber ->
            // Re-send the effect whenever one of its settings changes
            val observer = object  : IEffectSettingsObserver{
                override fun onEffectSettingsChanged(settings: ObservableEffectSettings) {
                    subscriber.onNext(Unit)
                }
            }
            settings.observers.add(observer)
            subscriber.onNext(Unit)
            // Removing the observer on cancel stops the settings object from holding onto this
            // subscriber after disposal.
            subscriber.setCancellable(Cancellable{settings.observers.remove(observer)})
        })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose(Action{
                // Runs once when the subscription is disposed, stopping the effect on the device
                // with a blocking OFF command.
                UpdateTileMorphEffect(target, duration, Tile.EffectType.OFF, createDefaultColors()).executeBlocking()
            })
            .subscribe(Consumer{
                publishTheme(it)
            })
    }

    private fun publishTheme(it: Unit) {
        UpdateTileMorphEffect(
            target, duration, Tile.EffectType.MORPH,
            if (theme == null) createDefaultColors() else theme?.colors?.map { it.toColor() }).executeBlocking()
    }

    override fun restoreSettings(args: Parcelable?) {
        // If args is null or not a Theme, theme becomes null. In that case the command below
        // receives null colors, not the default palette.
        theme = args as? Theme
        UpdateTileMorphEffect(
            target, duration, Tile.EffectType.MORPH,
            theme?.colors?.map { it.toColor() }).executeBlocking()
    }

    override fun applySettings(args: Parcelable?) {
    }
}
