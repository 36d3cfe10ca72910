/*
 * Binds the login screen's views and its click handler onto a LoginFragment. The parent class's
 * injector runs first, then the email and terms text views are looked up as required views, and
 * the continue button gets a listener that calls login(). reset runs the parent reset and nulls
 * the same two fields.
 */
package com.qualeno.app.onboarding;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.qualeno.app.util.MaterialScrollFragment$$ViewInjector;
import com.qualeno.lifx.R;

public class LoginFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final LoginFragment target, Object source) {
        MaterialScrollFragment$$ViewInjector.inject(finder, target, source);
        target.email = (TextView) finder.findRequiredView(source, R.id.email, "field \'email\'");
        target.termsLink = (TextView) finder.findRequiredView(source, R.id.terms, "field \'termsLink\'");
        // The debouncing listener ignores repeat taps that come too quickly after a handled click,
        // so a fast double tap does not start two logins.
        finder.findRequiredView(source, R.id.btn_continue, "method \'login\'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.login();
            }
        });
    }

    public static void reset(LoginFragment target) {
        MaterialScrollFragment$$ViewInjector.reset(target);
        target.email = null;
        target.termsLink = null;
    }
}
