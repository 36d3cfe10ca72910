package com.qualeno.lifx.effects;

import android.content.Context;
import android.os.Parcelable;

import java.util.List;

/**
 * The ordered settings of one effect, with a selected index. Parcelable so they can be passed
 * between components.
 */
public interface IEffectSettings extends Parcelable {

    List<EffectSetting> getSettings();

    int getSelectedIndex();

    void apply(Context context);

    int getSize();

}
