/*
 * Shows a message that a scene belongs outside the current location, with OK closing the dialog
 * and a neutral button opening a help page through NetworkUtil. show() adds it under a fixed tag
 * and skips adding it when a fragment with that tag already exists, so repeated calls do not stack
 * copies.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeno.lifx.R;
import com.qualeno.lifx.util.NetworkUtil;

public class SceneOutOfLocationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = this.getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.scene_out_of_location)
                .setNeutralButton(R.string.updating_available_info, this)
                .setPositiveButton(R.string.ok, null);

        return builder.create();
    }

    public static void show(Activity activity) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();

            // The arguments bundle is left empty; the dialog needs no extra data.
            Bundle args = new Bundle();

            SceneOutOfLocationDialogFragment dialogFragment = new SceneOutOfLocationDialogFragment();
            dialogFragment.setArguments(args);

            // Only one fragment tagged "bulb already owned dialog" is added; while one exists,
            // further calls do nothing.
            Fragment prompt = fragmentManager.findFragmentByTag("bulb already owned dialog");
            if (prompt == null) {
                dialogFragment.show(fragmentManager, "bulb already owned dialog");
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Activity activity = getActivity();
        // Clicks after the fragment is detached are ignored.
        if (activity != null) {
            // Only the neutral button is handled here, because OK has no listener of its own.
            switch (i) {
                case Dialog.BUTTON_NEUTRAL:
                    NetworkUtil.INSTANCE.openUrl(activity, getString(R.string.cant_guest_scene_url), new int[0]);
                    break;
                default:
                    break;
            }
        }
    }

}
