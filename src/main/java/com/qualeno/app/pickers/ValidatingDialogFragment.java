/*
 * updatePositiveButton finds the AlertDialog's positive button and enables it from isValid.
 * onStart runs it once, afterTextChanged runs it after every edit, and the other two watcher calls
 * do nothing. A subclass must create an AlertDialog and register this fragment as the watcher of
 * its fields.
 */
package com.qualeno.app.pickers;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * A dialog whose positive button is enabled only while isValid() holds: checked when the dialog
 * starts and after every change of the fields that it watches (it is their TextWatcher).
 */
public abstract class ValidatingDialogFragment extends DialogFragment implements TextWatcher {

    protected abstract boolean isValid();

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, so its buttons exist by now.
        updatePositiveButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updatePositiveButton();
    }

    private void updatePositiveButton() {
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positive = dialog == null ? null : dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) positive.setEnabled(isValid());
    }
}
