/*
 * Slider listener that turns seek bar progress into a brightness value, keeping the target light's
 * current hue, saturation and kelvin, and shows the same value as text.
 */
package com.qualeno.app.factorytest.sliderlisteners;

import android.widget.EditText;

import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;

public class BrightnessSliderListener extends SeekBarProgressListener {

    public BrightnessSliderListener(LightTarget target, EditText control) {
        super(target, control);
    }

    @Override
    public final HSBKColor createColor(int progress) {
        // Progress is divided by 100, so 50 gives brightness 0.5.
        return new HSBKColor(target.getColor().getHue(), target.getColor().getSaturation(), progress / SeekBarProgressListener.NORMALISATION_FACTOR, target.getColor().getKelvin());
    }

    @Override
    public final String formatText(int progress) {
        return Float.toString(progress / SeekBarProgressListener.NORMALISATION_FACTOR);
    }
}
