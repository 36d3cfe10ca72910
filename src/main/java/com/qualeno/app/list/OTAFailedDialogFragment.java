/*
 * Shows a dialog that cannot be cancelled, telling the user an over-the-air update did not
 * complete. OK starts OTAActivity for the device whose id came in the arguments, and "more info"
 * opens a help page. onStart replaces the neutral button's handler so that this button no longer
 * closes the dialog. show() uses the static promptShown flag to limit the prompt unless it is
 * forced, and does not add a second dialog while one tagged OTA_PROMPT_TAG exists.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.qualeno.app.ota.OTAActivity;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;
import com.qualeno.lifx.util.NetworkUtil;

import java.util.ArrayList;

public class OTAFailedDialogFragment extends DialogFragment {

    private static final String BASE_KEY = OTAFailedDialogFragment.class.getName();
    public static final String OTA_PROMPT_TAG = BASE_KEY + "ota_required_prompt_dialog";
    private static final String FORCED_KEY = BASE_KEY + ".forced";
    private static final String CLOSE_ACTIVITY_KEY = BASE_KEY + ".close_activity";
    private static final String DEVICE_ID_KEY = BASE_KEY + ".device_id";

    /**
     * Set when show() adds a dialog; while it is true, only forced calls show another, until
     * resetPromptShown clears it.
     */
    private static boolean promptShown = false;

    public static void resetPromptShown() {
        promptShown = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Assumes arguments were set, as show() always does, and keeps the device id in the saved
        // state.
        outState.putString(DEVICE_ID_KEY, getArguments().getString(DEVICE_ID_KEY));
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        String title = getActivity().getString(R.string.ota_incomplete_title);
        String message = getActivity().getString(R.string.ota_incomplete_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        ArrayList<String> deviceIds = new ArrayList<>();
                        String deviceId = null;

                        // The device id comes from the arguments, falling back to the saved state;
                        // if neither has one, an empty list is sent.
                        if (getArguments() != null) {
                            deviceId = getArguments().getString(DEVICE_ID_KEY);
                        } else {
                            if (savedInstanceState != null) {
                                deviceId = savedInstanceState.getString(DEVICE_ID_KEY);
                            }
                        }

                        if (deviceId != null) {
                            deviceIds.add(deviceId);
                        }

                        Intent intent = new Intent(getActivity(), OTAActivity.class);
                        // OTAActivity receives the ids as a string ArrayList extra, holding zero
                        // or one id here.
                        intent.putStringArrayListExtra("lifx_ota_http_targets", deviceIds);
                        startActivity(intent);
                    }
                })
                .setNeutralButton("more info", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkUtil.INSTANCE.openUrl(getActivity(), getString(R.string.ota_incomplete_more_info_url), new int[0]);
                    }
                })
                .setCancelable(false);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Replace the neutral button's click handling so the dialog stays open
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // The button exists only after the dialog is shown, which DialogFragment does in
            // super.onStart, so it is looked up here rather than in onCreateDialog. Setting a
            // View.OnClickListener directly on the button replaces the dialog's own handler, which
            // would otherwise dismiss it.
            Button emailButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NetworkUtil.INSTANCE.openUrl(getActivity(), getString(R.string.ota_incomplete_more_info_url), new int[0]);
                }
            });
        }
    }

    public static void show(Activity activity, boolean forced, LUID deviceId) {
        if (activity != null) {
            // forced bypasses promptShown; deviceId must be non-null because toString is called on
            // it.
            boolean showPrompt = forced || !promptShown;

            if (activity != null && showPrompt) {
                FragmentManager fragmentManager = activity.getFragmentManager();

                Bundle args = new Bundle();
                args.putBoolean(FORCED_KEY, forced);
                args.putString(DEVICE_ID_KEY, deviceId.toString());

                OTAFailedDialogFragment promptDialog = new OTAFailedDialogFragment();
                // The fragment is also made non-cancelable, so Back does not dismiss it.
                promptDialog.setCancelable(false);
                promptDialog.setArguments(args);

                Fragment promptFragment = fragmentManager.findFragmentByTag(OTA_PROMPT_TAG);
                // promptShown is set only when a dialog is actually added, so a call skipped
                // because of an existing tag does not mark the prompt as shown.
                if (promptFragment == null) {
                    promptDialog.show(fragmentManager, OTA_PROMPT_TAG);
                    promptShown = true;
                }
            }
        }
    }
}
