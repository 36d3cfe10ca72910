/*
 * Click handler for the disable button: unless the selection is empty, it restores the selected
 * lights through stopPreview and shows a dialog confirming that vacation mode is off.
 */
package com.qualeno.app.edit;

import android.app.AlertDialog;
import android.view.View;

import com.qualeno.lifx.R;

final class VacationActivity$$ViewInjector$2 implements View.OnClickListener {
    final VacationActivity activity;

    VacationActivity$$ViewInjector$2(VacationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final VacationActivity activity = this.activity;

        if (!activity.warnIfNoLights())
        {
            // Lights without a recorded state are set to the default colour rather than restored.
            activity.stopPreview(activity.selectionManager.getSelectedLights());
            new AlertDialog.Builder(activity).setMessage(R.string.vacation_mode_disabled_text)
                                             .setTitle(R.string.vacation_disabled)
                                             .setPositiveButton(R.string.ok, null)
                                             .show();
        }
    }
}
