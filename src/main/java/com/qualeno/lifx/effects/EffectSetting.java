/*
 * One Parcelable effect setting, exposing a label, an integer value, title and description ids,
 * and visibility and enabled flags, applied with a Context.
 */
package com.qualeno.lifx.effects;

import android.content.Context;
import android.os.Parcelable;

public interface EffectSetting extends Parcelable {

    String getLabel();

    int getValue();

    int getDescriptionId();

    int getTitleId();

    boolean isVisible();

    boolean isEnabled();

    void apply(Context context);

}
