/*
 * Shows a dialog for editing delivery instructions and reports the confirmed text back to the
 * fragment that opened it. show() puts the starting text into the arguments and makes the caller
 * the target fragment. onCreateDialog binds the text field, fills it from the arguments and wires
 * the buttons. OK sends the trimmed text to the target through OnInstructionsChangedListener, and
 * Cancel sends nothing. The field is bound in onCreateDialog and unbound in onDestroyView, so it
 * can only be used between those two calls.
 */
package com.qualeno.app.store.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.util.ViewUtil;
import com.qualeno.lifx.R;

import timber.log.Timber;

public class DeliveryInstructionsDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * The class-name prefix keeps this argument key apart from other entries in the same Bundle.
     */
    private static final String TEXT_KEY = DeliveryInstructionsDialog.class.getName() + ".text";
    @InjectView(android.R.id.input) TextView text;

    /**
     * A target without the listener is only logged: the dialog still opens, but OK then delivers
     * nothing. The dialog is hosted by the target's fragment manager under the tag "text".
     */
    public static void show(Fragment target, String text) {
        if (!(target instanceof OnInstructionsChangedListener)) {
            Timber.w("%s does not implement callback listener", target.getClass().getSimpleName());
        }
        Bundle args = new Bundle();
        args.putString(TEXT_KEY, text);
        DeliveryInstructionsDialog dialog = new DeliveryInstructionsDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(target, 0);
        dialog.show(target.getFragmentManager(), "text");
    }

    @Override public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = getActivity();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(R.string.store_instructions_title);

        View form = LayoutInflater.from(context).inflate(R.layout.fragment_store_delivery_dialog, null);
        ButterKnife.inject(this, form);

        // The field is filled from the arguments only on first creation, because after recreation
        // the saved view state restores what the user typed and filling it again would overwrite
        // those edits.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            text.setText(args.getString(TEXT_KEY));
        }

        return dialog.setView(form)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, this)
                .create();
    }

    @Override public void onResume() {
        super.onResume();
        // The keyboard is requested only for an empty field, such as the first entry, so existing
        // instructions are shown without covering them.
        if (text.getText().length() == 0) {
            ViewUtil.showKeyboard(this, text);
        }
    }

    /**
     * Cancel has a null listener, so only OK reaches this method. The text is trimmed, so "  leave
     * at door " becomes "leave at door", and blank input arrives as an empty string.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Fragment target = getTargetFragment();
            if (target instanceof OnInstructionsChangedListener) {
                ((OnInstructionsChangedListener) target).onInstructionsChanged(text.getText().toString().trim());
            }
        }
    }

    /** Receives the instructions confirmed in the dialog. */
    public interface OnInstructionsChangedListener {
        void onInstructionsChanged(String instructions);
    }
}
