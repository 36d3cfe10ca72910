/*
 * An effect setting that can also be switched on or off with a Context.
 */
package com.qualeno.lifx.effects;

import android.content.Context;

public interface BooleanEffectSetting extends EffectSetting {

    void setEnabled(Context context, boolean enabled);

}
