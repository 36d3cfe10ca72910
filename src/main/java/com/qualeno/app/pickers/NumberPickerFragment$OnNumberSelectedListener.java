/*
 * Callback that receives the integer chosen in a number picker dialog.
 */
package com.qualeno.app.pickers;

public interface NumberPickerFragment$OnNumberSelectedListener {
    void onNumberSelected(int value);
}
