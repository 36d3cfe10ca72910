/*
 * Swings all target lights between hue 260 and 260 plus the Change setting, flipping at each step,
 * while spreading bulbs around that hue and giving each a random brightness. start resets the
 * remembered hue to 260. Each step compares that hue with 260 on the hue circle to pick the next
 * base hue and sends fully saturated 3500 K colors, adjusted per light. It then stores the first
 * bulb's hue for the next step. Speed, in seconds, is converted to milliseconds for both the step
 * duration and the transition.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.app.util.ColorUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.util.MathUtil;
import com.qualeno.lifx.R;

import java.util.List;

public class ColorCycleEffect extends BaseEffect {
    private static final String classNamePrefix = ColorCycleEffect.class.getName();
    private static final String speedKey = classNamePrefix + ".Speed";
    private static final String variationKey = classNamePrefix + ".Variation";
    private static final String differenceKey = classNamePrefix + ".Difference";
    private static final String changeKey = classNamePrefix + ".Change";

    /**
     * Hue given to the first bulb on the last step; the next step reads it to decide which end of
     * the swing comes next.
     */
    private float hue;

    public ColorCycleEffect() {
        super(R.string.effect_lava_light, R.string.effect_settings_lava_lamp_title, R.string.notification_description_lava, 0,
                new Setting(speedKey, R.string.effect_lava_speed_title, R.string.effect_lava_speed_description, 1, 20, 8, R.string.effect_setting_format_s),
                new Setting(variationKey, R.string.effect_lava_variation_title, R.string.effect_lava_variation_description, 10, 100, 50, R.string.effect_setting_format_percent),
                new Setting(differenceKey, R.string.effect_lava_difference_title, R.string.effect_lava_difference_description, 0, 180, 15, R.string.effect_setting_format_degrees),
                new Setting(changeKey, R.string.effect_lava_change_title, R.string.effect_lava_change_description, 0, 360, 30, R.string.effect_setting_format_degrees));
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

        hue = 260;
    }

    @Override
    public final String getName() {
        return "Color Cycle";
    }

    @Override
    public final void step() {
        final long mSpeed = getSpeedMillis();
        final float range = getSettingValue(variationKey) / 100f;
        final int hueChange = getSettingValue(changeKey);

        float targetHue = 260;
        final float diff;
        float currentHue = hue;

        // The range is far enough around that we must account for looping on the hue circle
        if (Math.abs(targetHue - currentHue) > 180) {
            // Example: a stored hue of 10 is 250 away from 260, so it becomes 370 and the distance
            // is taken as 110 instead of 250.
            if (currentHue < targetHue) {
                currentHue += 360;
            } else if (targetHue < currentHue) {
                targetHue += 360;
            }

            diff = Math.abs(targetHue - currentHue);
        } else {
            diff = Math.abs(currentHue - targetHue);
        }

        // The hueChange cycles 360 degrees, so is the light closer to the original color or the changed color
        final float newHue;
        // With Change 30, a stored 260 is 0 away, which is not above 15, so the base becomes 290;
        // on the next step 290 is 30 away, above 15, so it returns to 260. With Change 0 the base
        // stays at 260.
        if (diff > Math.abs(hueChange) / 2f) {
            newHue = 260;
        } else {
            newHue = 260 + hueChange;
        }

        // Normalize newHue to between 0 and 360
        final float normalizedNewHue = MathUtil.loop(newHue, 0, 360);

        // Local reference, so the loop reads one list for the whole step.
        final List<Light> localLights = lights;
        int numLights = localLights.size();

        // This will be the change in hue between bulbs
        final float differenceInDegrees;
        if (lights.size() < 2) {
            differenceInDegrees = 0;
        } else {
            // Five bulbs with Difference 15 give 15 / floor(2.5) = 7.5 degrees per step outward;
            // fewer than two bulbs would divide by floor(0.5) = 0, hence the branch above.
            differenceInDegrees = getSettingValue(differenceKey) / (float) Math.floor(numLights * 0.5);
        }

        for (int idx = 0; idx < numLights; idx++) {
            // Bulbs alternate sides of the base hue at growing distance: indices 0 to 4 get 0,
            // +7.5, -7.5, +15 and -15, so the outermost sit at plus or minus the Difference
            // setting.
            final float difference = (idx % 2 == 0 ? -1 : 1) * differenceInDegrees * (int) Math.ceil(idx * 0.5);
            final float bulbHue = normalizedNewHue + difference;
            // Variation 50 gives range 0.5, so brightness falls between 0.25 and 0.5.
            final float newBrightness = MathUtil.clamp(0.5f * (1 - random.nextFloat() * range), 0, 1);
            final HSBKColor hsbkColor = new HSBKColor(bulbHue, 1, newBrightness, 3500);
            final Light light = localLights.get(idx);

            light.updateColor(ColorUtil.adjustForLight(hsbkColor, light), mSpeed);

            // Bulb 0 always has offset 0, so this stores the normalized base hue itself.
            if (idx == 0) {
                this.hue = bulbHue;
            }
        }
    }
}
