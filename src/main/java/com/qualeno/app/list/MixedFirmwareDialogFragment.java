/*
 * Shows an alert about mixed firmware that offers to cancel or to open the update page, with the
 * fragment acting as its own button listener.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeno.lifx.R;
import com.qualeno.lifx.util.NetworkUtil;

public class MixedFirmwareDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = MixedFirmwareDialogFragment.class.getName();
    private static final String ALLOW_KEY = TAG + ".allow";
    private static final String FORCED_KEY = TAG + ".forced";

    private static boolean promptEnabled = true;


    /**
     * Clears the static promptEnabled flag for the whole process; nothing shown here sets it back.
     */
    public static void disablePrompt() {
        promptEnabled = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.mixed_firmware_title)
                .setMessage(R.string.mixed_firmware_message)
                .setNegativeButton(R.string.cancel, this)
                .setPositiveButton(R.string.get_update, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        // The activity is null once the fragment is detached, and in that case the click is
        // ignored.
        if (activity != null) {

            switch (which) {
                // The positive and neutral buttons both open the update page through NetworkUtil.
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    NetworkUtil.INSTANCE.openUrl(activity, "http://updates.vendor.example/?app=android&version=3.10.0", new int[0]);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // The negative button goes through onCancel, the same callback a cancel of the
                    // dialog reaches.
                    onCancel(dialog);
                    break;
                default:
                    break;
            }
        }

    }

}
