/*
 * show packs the picker id, the title and hint resource ids and the starting text into the
 * arguments, sets the target fragment and shows the dialog. onCreateDialog builds an AlertDialog
 * around a new EditText from those arguments. Both buttons lead to onClick, which reads the picker
 * id back and calls the target. Since all state lives in the arguments and the target, a dialog
 * that the framework recreates comes back the same.
 */
package com.qualeno.app.onboarding.customise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.app.DialogFragment;
import android.app.Fragment;
import android.widget.EditText;

/**
 * Asks for a name (a new location or group) and hands it to the target fragment under the id of
 * the picker that asked; cancelling hands it null. Written from its caller, CustomiseFragment.
 */
public class TextInputDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public interface OnTextSelectedListener {
        void onTextSelected(int pickerId, String text);
    }

    /**
     * The class-name prefix keeps these keys apart from any other entries in the arguments Bundle.
     */
    private static final String KEY_PICKER = TextInputDialog.class.getName() + ".picker";
    private static final String KEY_TITLE = TextInputDialog.class.getName() + ".title";
    private static final String KEY_HINT = TextInputDialog.class.getName() + ".hint";
    private static final String KEY_TEXT = TextInputDialog.class.getName() + ".text";
    private EditText input;

    public static void show(Fragment target, int pickerId, int titleResId, int hintResId, String text) {
        Bundle args = new Bundle();
        args.putInt(KEY_PICKER, pickerId);
        args.putInt(KEY_TITLE, titleResId);
        args.putInt(KEY_HINT, hintResId);
        args.putString(KEY_TEXT, text);
        TextInputDialog dialog = new TextInputDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(target, 0);
        dialog.show(target.getFragmentManager(), "text_input");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        input = new EditText(getActivity());
        input.setHint(getArguments().getInt(KEY_HINT));
        input.setText(getArguments().getString(KEY_TEXT));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(KEY_TITLE))
                .setView(input)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK gives text, and it is trimmed, so "  Kitchen " becomes "Kitchen" and an empty
        // field gives "". Cancel gives null. A target that isn't an OnTextSelectedListener hears
        // nothing.
        if (getTargetFragment() instanceof OnTextSelectedListener) {
            ((OnTextSelectedListener) getTargetFragment()).onTextSelected(getArguments().getInt(KEY_PICKER),
                    which == DialogInterface.BUTTON_POSITIVE ? input.getText().toString().trim() : null);
        }
    }
}
