/*
 * Shows a confirmation with a single OK button whose message includes the given email address, and
 * finishes the hosting activity when the dialog is dismissed. The email is passed in the fragment
 * arguments and read back when the dialog is built.
 */
package com.qualeno.app.store.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeno.lifx.R;

public class ConfirmDialog extends DialogFragment {
    private final static String EXTRA_EMAIL = ConfirmDialog.class.getName() + ".email";

    public static ConfirmDialog newInstance(String email) {
        Bundle kargs = new Bundle();
        kargs.putString(EXTRA_EMAIL, email);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(kargs);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.store_confirm_title)
                .setMessage(getString(R.string.store_confirm_text, getArguments().getString(EXTRA_EMAIL)))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Any dismissal while attached, by OK or otherwise, finishes the activity; when detached,
        // nothing is finished.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
