/*
 * Shows an alert telling the user that no usable data was found, with an OK button and a neutral
 * button that opens a link held in a string resource through NetworkUtil. Pressing either button
 * dismisses the dialog and cancels the configuration activity, so the widget is not added.
 */
package com.qualeno.app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qualeno.lifx.R;
import com.qualeno.lifx.util.NetworkUtil;

public class FavouriteWidgetNoDataDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage( getResources().getString(R.string.widget_no_data_message) )
                .setTitle( getResources().getString(R.string.widget_no_data_title) )
                .setNeutralButton( getResources().getString(R.string.updating_available_info), this)
                .setPositiveButton(R.string.ok, this);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Does nothing when the activity is null; the fixed tag stops a second dialog from being shown
     * while one is already in the fragment manager.
     */
    public static void showNoDataDialog(Activity activity) {
        if (activity != null) {
            FragmentManager fm = activity.getFragmentManager();
            FavouriteWidgetNoDataDialog noDataDialog = new FavouriteWidgetNoDataDialog();
            if( fm.findFragmentByTag("widget_no_data") == null ) {
                noDataDialog.show(fm, "widget_no_data");
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Activity activity = getActivity();
        if (activity != null) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    // The neutral button opens the instructions link first; the positive button
                    // goes straight on to the shared close-out below.
                    NetworkUtil.INSTANCE.openUrl(activity, getString(R.string.widget_no_data_claim_instructions), new int[0]);
                    break;
            }

            // finish widget config
            super.dismiss();
            // The cast requires the host to be a FavouriteWidgetConfigureActivity; cancelAndFinish
            // then sets RESULT_CANCELED and finishes it.
            FavouriteWidgetConfigureActivity widgetActivity = (FavouriteWidgetConfigureActivity)getActivity();
            widgetActivity.cancelAndFinish();
        }
    }
}
