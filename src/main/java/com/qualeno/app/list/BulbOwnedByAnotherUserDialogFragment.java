/*
 * A dialog fragment tells the user that a bulb is owned by another user. OK just closes it, and
 * the neutral button opens a help URL through NetworkUtil. showOwnedDialog creates the dialog and
 * shows it under a fixed tag. It skips showing when a fragment with that tag is already present,
 * and it does nothing for a null activity.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeno.lifx.R;
import com.qualeno.lifx.util.NetworkUtil;

public class BulbOwnedByAnotherUserDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getResources().getString(R.string.edit_owned_by_another_user))
                .setTitle(getResources().getString(R.string.edit_owned_by_another_user_title))
                .setNeutralButton(getResources().getString(R.string.updating_available_info), this)
                .setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    public static void showOwnedDialog(Activity activity) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();

            Bundle args = new Bundle();

            DialogFragment eulaFragment = new BulbOwnedByAnotherUserDialogFragment();
            eulaFragment.setArguments(args);

            // The same tag is used for the lookup and for show, so repeated calls do not stack a
            // second dialog once the first is registered.
            if (fragmentManager.findFragmentByTag("bulb already owned dialog") == null) {
                eulaFragment.show(fragmentManager, "bulb already owned dialog");
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // getActivity returns null once the fragment is detached, so a late click is dropped
        // rather than opening the URL without a context.
        if (getActivity() != null) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    NetworkUtil.INSTANCE.openUrl(getActivity(), getString(R.string.cant_edit_guest_group_url));
                    break;
            }
        }
    }
}
