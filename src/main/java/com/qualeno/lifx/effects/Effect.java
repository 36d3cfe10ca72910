/*
 * A light effect that reports its type, name and icon and label ids, and creates, restores or
 * applies its Parcelable settings.
 */
package com.qualeno.lifx.effects;

import android.os.Parcelable;

public interface Effect {

    EffectType getType();

    String getName();

    int getIconId();

    int getLabelId();

    IEffectSettings createSettings(Boolean settingsOnly);

    void restoreSettings(Parcelable settings);

    void applySettings(Parcelable settings);
}
