/*
 * Flashes the target lights with a pulse waveform over a fixed 30 seconds. start records each
 * light's color in a static map keyed by light ID. step sends every light a PULSE waveform built
 * from that recorded color, with the Speed setting in milliseconds. EffectsAdapter keeps one
 * instance outside its effect list and drives it by press-and-hold.
 */
package com.qualeno.app.effects;

import android.content.Context;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.lifx.R;
import com.qualeno.lifx.util.LightUtil;

import java.util.HashMap;
import java.util.Map;

public class StrobeEffect extends BaseEffect {
    private static final Map<LUID, HSBKColor> originalColors = new HashMap<>();

    private static final String classNamePrefix = StrobeEffect.class.getName();
    private static final String speedKey = classNamePrefix + ".Speed";

    public StrobeEffect() {
        super(R.string.effect_strobe, R.string.effect_settings_strobe_title, R.string.notification_description_strobe, 0,
                new Setting(speedKey, R.string.effect_strobe_speed_title, R.string.effect_strobe_speed_description, 50, 999, 100, R.string.effect_setting_format_ms));
    }

    @Override
    public final long getDuration() {
        // Fixed at 30000 ms, whatever the settings.
        return 30000;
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
        return "Strobe Light";
    }

    @Override
    public final void step() {
        final long strobeSpeed = getSettingValue(speedKey);

        for (Light light : lights) {
            final HSBKColor originalColor = originalColors.get(light.getID());

            // The target keeps the recorded hue, saturation and kelvin with brightness 0; the
            // count is how many Speed-long intervals fit into 30000 ms by integer division: 100
            // gives 300, 999 gives 30.
            setWaveform(light,
                    new HSBKColor(originalColor.getHue(), originalColor.getSaturation(), 0, originalColor.getKelvin()),
                    strobeSpeed,
                    getDuration() / strobeSpeed,
                    (short) 3276,
                    LightDevice.Waveform.PULSE);
        }
    }
}
