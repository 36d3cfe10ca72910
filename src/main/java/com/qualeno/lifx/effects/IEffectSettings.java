package com.qualeno.lifx.effects;

import android.content.Context;
import android.os.Parcelable;

import java.util.List;

/**
 * The ordered settings of one effect, with the string ids of their title and description.
 * Parcelable so they can be passed between components.
 */
public interface IEffectSettings extends Parcelable {

    List<EffectSetting> getSettings();

    int getTitleId();

    void apply(Context context);

    int getDescriptionId();

}
