/*
 * Binds PasswordFragment's views and click handlers after the MaterialScrollFragment bindings, and
 * nulls the same fields on reset. The password field and the forgot-password view are required, so
 * a layout missing either fails when inject runs. Taps are routed through debouncing listeners to
 * sendPassword and login.
 */
package com.qualeno.app.onboarding;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.qualeno.app.util.MaterialScrollFragment$$ViewInjector;
import com.qualeno.lifx.R;

public class PasswordFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PasswordFragment target, Object source) {
    MaterialScrollFragment$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.password, "field 'password'");
    target.password = (TextView) view;
    view = finder.findRequiredView(source, R.id.forgot_password, "field 'forgotPassword' and method 'sendPassword'");
    target.forgotPassword = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.sendPassword();
        }
      });
    // The continue button is looked up only to attach its listener. No field keeps it, so reset
    // has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btn_continue, "method 'login'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.login();
        }
      });
  }

  public static void reset(PasswordFragment target) {
    MaterialScrollFragment$$ViewInjector.reset(target);
    target.password = null;
    target.forgotPassword = null;
  }
}
