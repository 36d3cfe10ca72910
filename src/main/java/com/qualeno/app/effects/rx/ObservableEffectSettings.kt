/*
 * Holds an effect's settings list and string resource ids, indexes the settings by label, and
 * notifies registered observers when apply() is called. As a Parcelable it writes the four ids and
 * then the settings list, and it reads them back in that same order.
 */
package com.qualeno.app.effects.rx

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.qualeno.extensions.readParcelList
import com.qualeno.lifx.effects.EffectSetting
import com.qualeno.lifx.effects.IEffectSettings

class ObservableEffectSettings(private val nameId: Int,
                               private val titleId: Int,
                               private val notificationId: Int,
                               private val descriptionId: Int,
                               private val settings: List<EffectSetting>) : IEffectSettings {

    override fun getTitleId(): Int = titleId

    override fun getDescriptionId(): Int = descriptionId

    override fun getSettings(): List<EffectSetting> = settings

    val observers = mutableListOf<IEffectSettingsObserver>()
    /**
     * Built once from the constructor list, and if two settings share a label the later one wins.
     */
    val settingsByKey = settings.map { Pair(it.label, it) }.toMap()

    /**
     * Returns a new instance with only the settings that are not visible. It gets its own empty
     * observer list, so apply() on it does not reach this instance's observers.
     */
    fun hiddenSettings(): ObservableEffectSettings =
            ObservableEffectSettings(nameId, titleId, notificationId, descriptionId,
                    settingsByKey.values.filter { !it.isVisible }.toList())

    /**
     * Passes this instance to each observer, and for a theme effect that pushes a new timer
     * interval.
     */
    override fun apply(context: Context) {
        for (observer in observers) {
            observer.onEffectSettingsChanged(this)
        }
    }

    // PARCELABLE

    override fun describeContents(): Int = 0;

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(nameId)
        dest.writeInt(titleId)
        dest.writeInt(notificationId)
        dest.writeInt(descriptionId)
        dest.writeList(settings)
    }

    /**
     * createFromParcel must read fields in the order writeToParcel writes them. Observers are not
     * written, so a restored instance starts with none.
     */
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ObservableEffectSettings> = object : Parcelable.Creator<ObservableEffectSettings> {
            override fun createFromParcel(source: Parcel): ObservableEffectSettings {
                return ObservableEffectSettings(
                        source.readInt(),
                        source.readInt(),
                        source.readInt(),
                        source.readInt(),
                        source.readParcelList()
                )
            }
            override fun newArray(size: Int): Array<ObservableEffectSettings?> = arrayOfNulls(size)
        }
    }
}
