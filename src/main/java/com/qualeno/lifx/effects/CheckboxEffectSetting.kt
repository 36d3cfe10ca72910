package com.qualeno.lifx.effects

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.qualeno.lifx.service.removePreference
import com.qualeno.lifx.service.setBooleanPreference

/**
 * This class defines a checkbox setting. Its checked state is stored as a preference under
 * [key]; the [persistent] argument is exposed through [isVisible].
 */

class CheckboxEffectSetting(
    val key: String,
    private val titleId: Int,
    private val descriptionId: Int,
    private val defaultState: Boolean,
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
        // Any nonzero checked value counts as enabled. Only the constructor, apply and setEnabled
        // change it.
        return getValue() != 0
    }

    /**
     * Removes the stored preference and resets the checkbox to its default state.
     */
    override fun apply(context: Context) {
        removePreference(context, key)
        // Only the in-memory state returns to defaultState. The stored entry is removed, not
        // rewritten.
        checked = if (defaultState) 1 else 0
    }

    /**
     * This method sets the state of the checkbox to checked or unchecked and stores it.
     *
     * @param enabled The given checkbox state, either true (checked) or false (unchecked).
     */
    override fun setEnabled(context: Context, enabled: Boolean) {
        checked = if (enabled) 1 else 0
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
        // The checked state and persistent flag go last. CREATOR reads the fields back in exactly
        // this order, so any change here must be mirrored there.
        dest.writeInt(getValue())
        dest.writeInt(if (persistent) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CheckboxEffectSetting> =
            object : Parcelable.Creator<CheckboxEffectSetting> {
                // Reads key, titleId, descriptionId, defaultState, then the checked state and
                // persistent flag, matching writeToParcel. Any nonzero int counts as true.
                override fun createFromParcel(source: Parcel): CheckboxEffectSetting = CheckboxEffectSetting(
                    source.readString()!!,
                    source.readInt(),
                    source.readInt(),
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0
                )

                override fun newArray(size: Int): Array<CheckboxEffectSetting?> = arrayOfNulls(size)
            }
    }
}
