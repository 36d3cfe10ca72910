/*
 * Moves a seek bar to the integer typed into a text field, minus an offset that stays 0. Text that
 * does not parse as an integer, such as empty text or "12.5", is ignored and leaves the slider
 * unchanged.
 */
package com.qualeno.app.factorytest.textlisteners;

import android.text.Editable;
import android.widget.SeekBar;

public class IntegerTextListener extends EditTextValueListener {

    private int offset = 0;

    public IntegerTextListener(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void afterTextChanged(Editable s) {

        try {
            Integer parsed = Integer.parseInt(s.toString());
            seekBar.setProgress(parsed - offset);
        } catch (NumberFormatException ignored) {}
    }
}
