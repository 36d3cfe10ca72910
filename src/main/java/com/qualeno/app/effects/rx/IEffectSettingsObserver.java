/*
 * Callback through which an observer receives an ObservableEffectSettings instance.
 */
package com.qualeno.app.effects.rx;

public interface IEffectSettingsObserver {
    void onEffectSettingsChanged(ObservableEffectSettings effectSettings);
}
