/*
 * Binds VacationActivity's three footer buttons from a source view, with the Finder raising an
 * error if any of them is missing. It attaches click handlers to the enable and disable buttons.
 * The preview button only gets its field assigned, because the activity adds its touch listener
 * itself. reset clears all three fields.
 */
package com.qualeno.app.edit;

import android.view.View;

import butterknife.ButterKnife;

import com.qualeno.lifx.R;

public class VacationActivity$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, VacationActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.btn_vacation_enable, "field 'enableButton' and method 'enableVacation'");
        target.enableButton = view;
        view.setOnClickListener(new VacationActivity$$ViewInjector$1(target));
        view = finder.findRequiredView(source, R.id.btn_vacation_disable, "field 'disableButton' and method 'disableVacation'");
        target.disableButton = view;
        view.setOnClickListener(new VacationActivity$$ViewInjector$2(target));
        view = finder.findRequiredView(source, R.id.btn_vacation_preview, "field 'previewButton'");
        target.previewButton = view;
    }

    public static void reset(VacationActivity target) {
        target.enableButton = null;
        target.disableButton = null;
        target.previewButton = null;
    }
}
