/*
 * Gives every target light its own random, fully saturated hue at each step, at a fixed brightness
 * and 3500 K, adjusted per light. Speed is the transition time in milliseconds. The step duration
 * adds 100 ms per light on top of it.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.app.util.ColorUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.R;

public class RandomEffect extends BaseEffect {
    private static final String classNamePrefix = RandomEffect.class.getName();
    private static final String speedKey = classNamePrefix + ".Speed";
    private static final String brightnessKey = classNamePrefix + ".Brightness";

    public RandomEffect() {
        super(R.string.effect_random, R.string.effect_settings_random_title, R.string.notification_description_random, R.string.effect_random_description,
                new Setting(speedKey, R.string.effect_random_speed_title, R.string.effect_random_speed_description, 600, 3000, 1000, R.string.effect_setting_format_ms),
                new Setting(brightnessKey, R.string.effect_random_brightness_title, R.string.effect_random_brightness_description, 10, 100, 100, R.string.effect_setting_format_percent));
    }

    @Override
    public final long getDuration() {
        // Speed 1000 with four lights gives 1000 + 400 = 1400 ms; with no lights it is just the
        // Speed value.
        return getSettingValue(speedKey) + (100L * lights.size());
    }

    @Override
    public final void start(final Context context, final Client client, final LightTarget target) {
        super.start(context, client, target, true);
    }

    @Override
    public final String getName() {
        return "Random";
    }

    @Override
    public final void step() {
        final int randomSpeed = getSettingValue(speedKey);
        final float brightness = getSettingValue(brightnessKey) / 100f;
        for (Light light : lights) {
            // A new hue in [0, 360) is drawn per light inside the loop, so lights differ from one
            // another; Brightness 100 becomes 1.0.
            final HSBKColor hsbkColor = new HSBKColor(random.nextFloat() * 360f, 1, brightness, 3500);
            final HSBKColor adjustedColor = ColorUtil.adjustForLight(hsbkColor, light);
            light.updateColor(adjustedColor, randomSpeed);
        }
    }
}
