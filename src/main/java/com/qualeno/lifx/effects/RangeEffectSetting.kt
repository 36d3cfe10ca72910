package com.qualeno.lifx.effects

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.qualeno.lifx.service.removePreference
import com.qualeno.lifx.service.setIntPreference

/**
 * This class defines a numeric setting whose value is kept between [min] and [max] and stored
 * as a preference under [key].
 */

class RangeEffectSetting(
    val key: String,
    private val titleId: Int,
    private val descriptionId: Int,
    val min: Int,
    val max: Int,
    private val defaultValue: Int,
    val stepSize: Int,
    val precision: Int,
    private var value: Int,
    private val persistent: Boolean = false
) : EffectSetting {

    override fun isVisible(): Boolean = persistent

    override fun getLabel(): String = key

    override fun getTitleId(): Int = titleId

    override fun getDescriptionId(): Int = descriptionId

    /**
     * This method sets the value to our own selected one.
     *
     * @param newValue The value that we set as ours.
     */
    private fun setValue(newValue: Int) {
        value = newValue
    }

    /**
     * This method returns the value.
     *
     * @return This method returns the value.
     */
    override fun getValue(): Int {
        return value
    }

    /**
     * This method returns whether the value is non-zero.
     */
    override fun isEnabled(): Boolean {
        // A value of 0 counts as disabled, even when 0 lies inside [min, max].
        return getValue() != 0
    }

    /**
     * This method removes the stored preference and resets the value to its default.
     *
     * @param context The context of our environment.
     */
    override fun apply(context: Context) {
        removePreference(context, key)
        // Resets in memory without clamping or storing. defaultValue is used exactly as given.
        setValue(defaultValue)
    }

    /**
     * This method clamps the value between [min] and [max], sets it and stores it.
     *
     * @param context The context of our environment.
     * @param newValue The value that we set as ours.
     */
    fun setClampedValue(context: Context, newValue: Int) {
        // Clamps to [min, max]: with min 0 and max 100, 150 becomes 100 and -5 becomes 0. If min
        // exceeds max, the result is always max, because the upper bound is applied last.
        val clampedValue = Math.min(Math.max(newValue, this.min), this.max)
        setValue(clampedValue)
        // The clamped value, not newValue, is stored, so this path never writes an out-of-range
        // value.
        setIntPreference(context, key, clampedValue)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeInt(titleId)
        dest.writeInt(descriptionId)
        dest.writeInt(min)
        dest.writeInt(max)
        dest.writeInt(defaultValue)
        dest.writeInt(stepSize)
        dest.writeInt(precision)
        // Order must match the ten reads in CREATOR, with the current value ninth and persistent last.
        dest.writeInt(getValue())
        dest.writeInt(if (persistent) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RangeEffectSetting> =
            object : Parcelable.Creator<RangeEffectSetting> {
                // Arguments follow writeToParcel order. value is restored as written, without
                // clamping.
                override fun createFromParcel(source: Parcel): RangeEffectSetting = RangeEffectSetting(
                    source.readString()!!,
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt() != 0
                )

                override fun newArray(size: Int): Array<RangeEffectSetting?> = arrayOfNulls(size)
            }
    }
}
