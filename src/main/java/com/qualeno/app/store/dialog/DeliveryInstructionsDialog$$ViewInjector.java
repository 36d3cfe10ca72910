/*
 * inject finds the view with id android.R.id.input in source through ButterKnife's Finder, which
 * throws when the view is missing, and stores it as a TextView; reset clears the field.
 */
package com.qualeno.app.store.dialog;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;

public class DeliveryInstructionsDialog$$ViewInjector {
    public static void inject(Finder finder, final DeliveryInstructionsDialog target, Object source) {
        target.text = (TextView) finder.findRequiredView(source, android.R.id.input, "field 'text'");
    }

    public static void reset(DeliveryInstructionsDialog target) {
        target.text = null;
    }
}
