/*
 * Text listener that moves the seek bar to the typed value times 100.
 */
package com.qualeno.app.factorytest.textlisteners;

import android.text.Editable;
import android.widget.SeekBar;

public class FloatTextListener extends EditTextValueListener{
    public FloatTextListener(SeekBar seekBar) {
        super();
        this.seekBar = seekBar;
    }
    @Override
    public void afterTextChanged(Editable s) {
        try{
            // Text "0.5" gives 50, fractions below one step are truncated, and unparseable text is
            // ignored.
            Integer val = new Float(Float.parseFloat(s.toString()) * 100.0F).intValue();
            seekBar.setProgress(val);
        } catch (NumberFormatException e) {

        }
    }
}
