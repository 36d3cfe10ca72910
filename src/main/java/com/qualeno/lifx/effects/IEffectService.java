/*
 * Sets and reads the effect, or only its EffectType, for a LightTarget.
 */
package com.qualeno.lifx.effects;

import com.qualeno.core.entity.LightTarget;

public interface IEffectService {

    void setEffect(LightTarget target, Effect effect);

    Effect getEffect(LightTarget target);

    void setEffectType(LightTarget target, EffectType effectType);

    EffectType getEffectType(LightTarget target);

}
