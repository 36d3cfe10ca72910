/*
 * Slider listener that sets kelvin from seek bar progress, keeping the target's current hue,
 * saturation and brightness.
 */
package com.qualeno.app.factorytest.sliderlisteners;

import android.widget.EditText;

import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.HSBKColor;

public class KelvinSliderListener extends SeekBarProgressListener {

    public KelvinSliderListener(LightTarget target, EditText control) {
        super(target, control);
    }

    @Override
    public final HSBKColor createColor(int progress) {
        // Progress is offset by 2500, so 0 sends 2500 and 4000 sends 6500.
        return new HSBKColor(target.getColor().getHue(), target.getColor().getSaturation(), target.getColor().getBrightness(), progress + 2500);
    }

    @Override
    public final String formatText(int progress) {
        return Integer.toString(progress + 2500);
    }
}
