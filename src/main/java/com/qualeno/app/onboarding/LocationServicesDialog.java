/*
 * A dialog that asks the user to turn on location services. OK opens the system location settings
 * screen and closes the dialog; Cancel only closes it.
 */
package com.qualeno.app.onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.qualeno.lifx.R;

public class LocationServicesDialog extends DialogFragment
{
    private static final String TAG = LocationServicesDialog.class.getName();
    /**
     * KEY is the class's full name followed by a fixed suffix, with no separator between them.
     */
    public static final String KEY = TAG+"location_services_disabled";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String title = getString(R.string.location_services_title);
        String message = getString(R.string.location_services_message);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
               .setMessage(message)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // startActivity is called on the fragment, so the fragment must still be
                       // attached to its activity when the button is pressed.
                       LocationServicesDialog.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                       LocationServicesDialog.this.dismiss();
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        LocationServicesDialog.this.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
