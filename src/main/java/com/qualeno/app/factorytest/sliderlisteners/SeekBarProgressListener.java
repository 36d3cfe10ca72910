/*
 * Base seek bar listener that, on every progress change, asks the subclass for a full color and
 * sends it to the light target. It then mirrors the value into a text field. Subclasses replace
 * one color component in createColor and format the same progress in formatText.
 */
package com.qualeno.app.factorytest.sliderlisteners;

import android.widget.EditText;
import android.widget.SeekBar;

import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.command.UpdateColorCommand;
import com.qualeno.core.model.HSBKColor;

public abstract class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Subclasses divide progress by this, so 100 maps to 1.0.
     */
    public static final float NORMALISATION_FACTOR = 100.0f;
    protected LightTarget target = null;
    protected EditText text = null;

    public SeekBarProgressListener(LightTarget target, EditText control) {
        this.target = target;
        this.text = control;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (target != null) {
            HSBKColor color = createColor(progress);
            new UpdateColorCommand(target, color, 0L, false, false).execute();

            // Only user moves rewrite the text, so a progress set from the text field doesn't
            // overwrite what was typed.
            if (fromUser) {
                this.text.setText(formatText(progress));
            }
        }
    }


    public abstract HSBKColor createColor(int progress);

    public abstract String formatText(int progress);

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
