/*
 * Shows a dialog for entering an email address and sends the confirmed address to the fragment
 * that opened it. show() puts the starting text into the arguments and sets the caller as target.
 * onCreateDialog binds the field, fills it on first creation and registers this
 * ValidatingDialogFragment as the field's text watcher. isValid gives the base class its check
 * against the email pattern. OK sends the trimmed address to the target through
 * OnEmailSelectedListener. The field is usable only between onCreateDialog and onDestroyView.
 */
package com.qualeno.app.store.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.pickers.ValidatingDialogFragment;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.lifx.R;

import timber.log.Timber;

public class EmailDialog extends ValidatingDialogFragment implements DialogInterface.OnClickListener {
    private static final String TEXT_KEY = EmailDialog.class.getName() + ".text";
    @InjectView(R.id.email) TextView email;

    /**
     * A target without the listener is only logged; the dialog still opens, but OK then delivers
     * nothing.
     */
    public static void show(Fragment target, String text) {
        if (!(target instanceof OnEmailSelectedListener)) {
            Timber.w("%s does not implement callback listener", target.getClass().getSimpleName());
        }
        Bundle args = new Bundle();
        args.putString(TEXT_KEY, text);
        EmailDialog dialog = new EmailDialog();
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
        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(R.string.store_email_title);

        View form = LayoutInflater.from(context).inflate(R.layout.fragment_store_email_dialog, null);
        ButterKnife.inject(this, form);

        // The field is filled only on first creation, so a recreated dialog keeps the typed text
        // from its saved state.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            email.setText(args.getString(TEXT_KEY));
        }
        // The watcher is registered after the initial setText, so filling the field from the
        // arguments raises no change callback.
        email.addTextChangedListener(this);

        return dialog.setView(form)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, this)
                .create();
    }

    @Override public void onResume() {
        super.onResume();
        // The keyboard is requested only for an empty field, so an address passed in is shown
        // without covering it.
        if (email.getText().length() == 0) {
            ViewUtil.showKeyboard(this, email);
        }
    }

    /**
     * Only OK reaches this method, because Cancel has a null listener. The address is trimmed
     * before it is delivered.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Fragment target = getTargetFragment();
            if (target instanceof OnEmailSelectedListener) {
                ((OnEmailSelectedListener) target).onEmailSelected(email.getText().toString().trim());
            }
        }
    }

    @Override protected final boolean isValid() {
        return Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches();
    }

    /** Receives the email address confirmed in the dialog. */
    public interface OnEmailSelectedListener {
        void onEmailSelected(String email);
    }
}
