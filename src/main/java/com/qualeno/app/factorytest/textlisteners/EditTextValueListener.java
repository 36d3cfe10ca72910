/*
 * Leaves beforeTextChanged and onTextChanged empty, so a subclass implements only
 * afterTextChanged; seekBar starts null until a subclass or this package assigns it.
 */
package com.qualeno.app.factorytest.textlisteners;

import android.text.TextWatcher;
import android.widget.SeekBar;

/**
 * Moves seekBar to the value typed into the field it watches; subclasses parse the text in
 * afterTextChanged.
 */
public abstract class EditTextValueListener implements TextWatcher {
    protected SeekBar seekBar;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
