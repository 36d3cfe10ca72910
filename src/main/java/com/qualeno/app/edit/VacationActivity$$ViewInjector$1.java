/*
 * Click handler for the enable button: unless warnIfNoLights reports an empty selection, it starts
 * the lasting waveform on the selected lights, passing false as the preview flag, and shows a
 * confirmation dialog.
 */
package com.qualeno.app.edit;

import android.app.AlertDialog;
import android.view.View;

import com.qualeno.lifx.R;

final class VacationActivity$$ViewInjector$1 implements View.OnClickListener {
    final VacationActivity activity;

    VacationActivity$$ViewInjector$1(VacationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final VacationActivity activity = this.activity;

        if (!activity.warnIfNoLights())
        {
            // No stopPreview follows, so the recorded states stay in lightStates until the disable
            // button runs.
            activity.startPreview(activity.selectionManager.getSelectedLights(), false);
            new AlertDialog.Builder(activity).setMessage(R.string.vacation_mode_enabled_text)
                                             .setTitle(R.string.vacation_enabled)
                                             .setPositiveButton(R.string.ok, null)
                                             .show();
        }
    }
}
