/*
 * Slider listener that uses seek bar progress directly as the hue, keeping the target's current
 * saturation, brightness and kelvin.
 */
package com.qualeno.app.factorytest.sliderlisteners;

import android.widget.EditText;

import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;

public class HueSliderListener extends SeekBarProgressListener {

    public HueSliderListener(LightTarget target, EditText control) {
        super(target, control);
    }

    @Override
    public final HSBKColor createColor(int progress) {
        return new HSBKColor(progress, target.getColor().getSaturation(), target.getColor().getBrightness(), target.getColor().getKelvin());
    }

    @Override
    public final String formatText(int progress) {
        // The int is widened to float, so progress 120 shows as "120.0".
        return Float.toString(progress);
    }
}
