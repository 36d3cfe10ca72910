/*
 * Binds EmailDialog's email field to the view with id email inside the source, and sets the field
 * back to null on reset, which is run through ButterKnife.inject and ButterKnife.reset.
 */
package com.qualeno.app.store.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.R;

public class EmailDialog$$ViewInjector {
    public static void inject(Finder finder, final com.qualeno.app.store.dialog.EmailDialog target, Object source) {
        View view;
        // findRequiredView fails instead of returning null when the layout has no such view.
        view = finder.findRequiredView(source, R.id.email, "field 'email'");
        target.email = (TextView) view;
    }

    public static void reset(com.qualeno.app.store.dialog.EmailDialog target) {
        target.email = null;
    }
}
