/*
 * Shows an alert dialog with a no-location title and message, optionally followed by the signed-in
 * account's email. showDialog passes the email choice as an argument under ADD_EMAIL and shows the
 * fragment under a fixed tag. onCreateDialog reads that flag back when building the message.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

public class BulbNoLocationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Arguments are set by showDialog; a fragment created without them would fail here.
        boolean addMailSubject = getArguments().getBoolean(ADD_EMAIL);

        String mailSubject = getString(R.string.nest_no_location_message);

        if (addMailSubject) {
            TokenCredentials cred = AndroidCloudConfiguration.loadCredentials(context);
            // Without stored credentials the message is shown without an email.
            if (cred != null) {
                mailSubject += " " + cred.getEmail();
            }
        }

        builder.setMessage(mailSubject)
                .setTitle(R.string.nest_no_location_title)
                .setPositiveButton(R.string.ok, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public static final String ADD_EMAIL = "ADD_EMAIL";

    public static void showDialog(Activity context, boolean addEmail) {
        if (context != null) {
            FragmentManager fm = context.getFragmentManager();

            Bundle arguments = new Bundle();
            arguments.putBoolean(ADD_EMAIL, addEmail);

            BulbNoLocationDialog d = new BulbNoLocationDialog();
            d.setArguments(arguments);

            // The tag check keeps a second dialog from stacking on one already shown.
            if (fm.findFragmentByTag("no bulbs owned in location dialog") == null) {
                d.show(fm, "no bulbs owned in location dialog");
            }
        }
    }
}
