/*
 * Shows a message dialog whose OK button just closes it and whose neutral button opens a support
 * page in the browser through onClick. The static show method creates and shows the dialog only
 * when no fragment with its tag is already present, so repeated calls do not stack dialogs.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeno.lifx.R;
import com.qualeno.lifx.util.NetworkUtil;

public class UnclaimedLightsInGroupDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.unclaimed_bulbs_in_group)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.updating_available_info, this);

        return builder.create();

    }

    /**
     * A null activity is ignored, and the empty arguments bundle carries nothing.
     */
    public static void show(Activity activity) {
        if (activity != null) {
            FragmentManager fm = activity.getFragmentManager();
            Bundle args = new Bundle();
            UnclaimedLightsInGroupDialog dialog = new UnclaimedLightsInGroupDialog();
            dialog.setArguments(args);
            // The same tag is used for both the lookup and the show call, which is what makes the
            // duplicate check work.
            if (fm.findFragmentByTag("UNCALIMED_LIGHTS_IN_GROUP") == null) {
                dialog.show(fm, "UNCALIMED_LIGHTS_IN_GROUP");
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        // Skipped when the fragment is no longer attached to an activity.
        if (activity != null) {
            NetworkUtil.INSTANCE.openUrl(activity, "http://hosted.acme.example/applinks/v2/support/cant-edit-guest-group");
        }
    }
}
