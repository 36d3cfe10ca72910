/*
 * Slider listener that turns seek bar progress into saturation, keeping the target's current hue,
 * brightness and kelvin, and mirrors the value as text.
 */
package com.qualeno.app.factorytest.sliderlisteners;

import android.widget.EditText;

import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;

public class SaturationSliderListener extends SeekBarProgressListener {

    public SaturationSliderListener(LightTarget target, EditText control) {
        super(target, control);
    }

    @Override
    public final HSBKColor createColor(int progress) {
        // Progress is divided by 100, so 75 gives saturation 0.75, and formatText shows the same
        // number.
        return new HSBKColor(target.getColor().getHue(), progress / SeekBarProgressListener.NORMALISATION_FACTOR, target.getColor().getBrightness(), target.getColor().getKelvin());
    }

    @Override
    public final String formatText(int progress) {
        return Float.toString(progress / SeekBarProgressListener.NORMALISATION_FACTOR);
    }
}
