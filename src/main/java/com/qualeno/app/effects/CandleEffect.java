/*
 * Flickers each target light's brightness downward at random around the color it had when the
 * effect started, like a candle. start records each light's color in a static map keyed by light
 * ID. Each step reads that recorded color rather than the light's current one, so dips never
 * compound. The Speed setting serves as both the step duration and the transition time in
 * milliseconds, and Amount sets how deep a dip can go.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.util.MathUtil;
import com.qualeno.lifx.R;
import com.qualeno.lifx.util.LightUtil;

import java.util.HashMap;
import java.util.Map;

public class CandleEffect extends BaseEffect {
    /**
     * Static, so the two CandleEffect instances held in EffectsAdapter's arrays share one map; an
     * entry is overwritten whenever start runs again for the same light.
     */
    private static final Map<LUID, HSBKColor> originalColors = new HashMap<>();
    private static final String classNamePrefix = CandleEffect.class.getName();
    private static final String speedKey = classNamePrefix + ".Speed";
    private static final String amountKey = classNamePrefix + ".Amount";

    public CandleEffect() {
        super(R.string.effect_candle, R.string.effect_settings_candle_title, R.string.notification_description_candle, 0,
                new Setting(speedKey, R.string.effect_candle_speed_title, R.string.effect_candle_speed_description, 250, 3000, 250, R.string.effect_setting_format_ms),
                new Setting(amountKey, R.string.effect_candle_amount_title, R.string.effect_candle_amount_description, 0, 100, 35, R.string.effect_setting_format_percent));
    }

    @Override
    public final long getDuration() {
        // Speed in milliseconds, the same value step passes, cast to int, as each light's
        // transition time.
        return getSettingValue(speedKey);
    }

    @Override
    public final void start(final Context context, final Client client, final LightTarget target) {
        super.start(context, client, target, true);

        for (Light light : LightUtil.getLights(target)) {
            originalColors.put(light.getID(), light.getColor());
        }
    }

    @Override
    public final String getName() {
        return "Candle Light";
    }

    @Override
    public final void step() {
        final long mSpeed = getSettingValue(speedKey);
        final float intensity = getSettingValue(amountKey) / 100f;

        for (Light light : lights) {
            final HSBKColor originalColor = originalColors.get(light.getID());
            // Amount 35 gives intensity 0.35, so a recorded brightness of 0.8 becomes a random
            // value in (0.52, 0.8]; the clamp keeps the result within 0 to 1.
            final float newBrightness = MathUtil.clamp(originalColor.getBrightness() * (1 - random.nextFloat() * intensity), 0, 1);

            light.updateColor(new HSBKColor(originalColor.getHue(), originalColor.getSaturation(), newBrightness, originalColor.getKelvin()), (int) mSpeed);
        }
    }
}
