package com.qualeno.lifx.effects

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.qualeno.lifx.service.removePreference
import com.qualeno.lifx.service.setBooleanPreference

/**
 * This class defines a radio button setting. Its checked state is stored as a preference under
 * [key]; the [persistent] argument is exposed through [isVisible].
 */

class RadioEffectSetting(
    val key: String,
    private val titleId: Int,
    private val descriptionId: Int,
    private val defaultState: Boolean,
    val enabledTextId: Int,
    val disabledTextId: Int,
    isChecked: Boolean,
    private val persistent: Boolean = false
) : BooleanEffectSetting {

    override fun isVisible(): Boolean = persistent

    override fun getLabel(): String = key

    override fun getTitleId(): Int = titleId

    override fun getDescriptionId(): Int = descriptionId

    // 1 when checked, 0 otherwise
    private var checked: Int = 0
        set(newValue) {
            field = newValue
        }

    init {
        checked = if (isChecked) 1 else 0
    }

    override fun getValue(): Int {
        return checked
    }

    override fun isEnabled(): Boolean {
        // Any nonzero checked value counts as enabled.
        return getValue() != 0
    }

    /**
     * Removes the stored preference and resets the radio button to its default state.
     */
    override fun apply(context: Context) {
        removePreference(context, key)
        // Only the in-memory state returns to defaultState. The stored entry under key is removed
        // rather than rewritten.
        checked = if (defaultState) 1 else 0
    }

    /**
     * This method either checks the radio button as a selected setting or unchecks it, and
     * stores the new state.
     *
     * @param context The context of our environment.
     * @param enabled The given radio button state, either true (checked) or false (unchecked).
     */
    override fun setEnabled(context: Context, enabled: Boolean) {
        checked = if (enabled) 1 else 0
        // Only this button's own key is written. No other key is touched here.
        setBooleanPreference(context, key, enabled)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeInt(titleId)
        dest.writeInt(descriptionId)
        dest.writeInt(if (defaultState) 1 else 0)
        dest.writeInt(enabledTextId)
        dest.writeInt(disabledTextId)
        // Field order must match the reads in CREATOR: key, titleId, descriptionId, defaultState,
        // enabledTextId, disabledTextId, the checked state, then persistent.
        dest.writeInt(getValue())
        dest.writeInt(if (persistent) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RadioEffectSetting> =
            object : Parcelable.Creator<RadioEffectSetting> {
                // Reads in writeToParcel order. enabledTextId and disabledTextId stay plain ints,
                // while the flags become true for any nonzero value.
                override fun createFromParcel(source: Parcel): RadioEffectSetting = RadioEffectSetting(
                    source.readString()!!,
                    source.readInt(),
                    source.readInt(),
                    source.readInt() != 0,
                    source.readInt(),
                    source.readInt(),
                    source.readInt() != 0,
                    source.readInt() != 0
                )

                override fun newArray(size: Int): Array<RadioEffectSetting?> = arrayOfNulls(size)
            }
    }
}
