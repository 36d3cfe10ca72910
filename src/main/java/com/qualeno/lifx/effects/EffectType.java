/*
 * The effect kinds that an Effect reports through getType.
 */
package com.qualeno.lifx.effects;

public enum EffectType {

    SPOOKY,
    FLICKER,
    RANDOM,
    ANIMATE_THEME,
    MUSIC_VISUALIZER,
    PASTELS,
    COLOR_CYCLE,
    STROBE,
    MOVE,
    CANDLE,
    MORPH

}
