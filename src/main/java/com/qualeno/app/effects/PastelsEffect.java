/*
 * Drifts all target lights through one shared pale color. start picks a random hue, and each step
 * advances it by up to 15 degrees. Every light then gets the same low-saturation 3500 K color,
 * adjusted per light. Speed, in seconds, gives both the step duration and the transition time in
 * milliseconds.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.app.util.ColorUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.R;

public class PastelsEffect extends BaseEffect {
    private static final String classNamePrefix = PastelsEffect.class.getName();
    private static final String speedKey = classNamePrefix + ".Speed";
    private static final String brightnessKey = classNamePrefix + ".Brightness";

    private float hue;

    public PastelsEffect() {
        super(R.string.effect_pastels, R.string.effect_settings_pastels_title, R.string.notification_description_pastel, R.string.effect_pastels_description,
                new Setting(speedKey, R.string.effect_pastels_speed_title, R.string.effect_pastels_speed_description, 2, 20, 8, R.string.effect_setting_format_s),
                new Setting(brightnessKey, R.string.effect_pastels_brightness_title, R.string.effect_pastels_brightness_description, 10, 100, 50, R.string.effect_setting_format_percent));
    }

    @Override
    public final long getDuration() {
        return getSpeedMillis();
    }

    private long getSpeedMillis() {
        // Seconds to milliseconds: a setting of 8 gives 8000.
        return getSettingValue(speedKey) * 1000L;
    }

    @Override
    public final void start(final Context context, final Client client, final LightTarget target) {
        super.start(context, client, target, true);

        // Random whole-degree start from 0 to 359.
        this.hue = random.nextInt(360);
    }

    @Override
    public final String getName() {
        return "Pastels";
    }

    @Override
    public final void step() {
        hue += random.nextFloat() * 15f;

        // Wraps past the circle: 355 plus 10 gives 365, which is stored as 5.
        if (hue > 360) {
            hue -= 360F;
        }

        final long mSpeed = getSpeedMillis();
        // Saturation 0.3 keeps the colors pale; Brightness 50 becomes 0.5. One color object is
        // built and adjusted separately for each light.
        final HSBKColor hsbkColor = new HSBKColor(hue, 0.3f, getSettingValue(brightnessKey) / 100f, 3500);
        for (Light light : lights) {
            light.updateColor(ColorUtil.adjustForLight(hsbkColor, light), mSpeed);
        }
    }
}
