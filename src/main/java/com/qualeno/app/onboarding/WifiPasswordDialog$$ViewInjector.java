/*
 * Binds WifiPasswordDialog's views from the inflated dialog content and nulls them on reset. The
 * password field and show-password box are required. The SSID field and security spinner are
 * optional and stay null when the layout lacks them, which is how the dialog's null checks tell
 * the known-network layout from the custom one.
 */
package com.qualeno.app.onboarding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.R;

public class WifiPasswordDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, WifiPasswordDialog target, Object source) {

    View view;
    view = finder.findRequiredView(source, R.id.password, "field 'password'");
    target.password = (EditText) view;
    view = finder.findRequiredView(source, R.id.show_password, "field 'showPassword'");
    target.showPassword = (CheckBox) view;
    view = finder.findOptionalView(source, R.id.ssid);
    target.customSsid = (TextView) view;
    view = finder.findOptionalView(source, R.id.security);
    target.security = (Spinner) view;
  }

  public static void reset(WifiPasswordDialog target) {
    target.password = null;
    target.showPassword = null;
    target.customSsid = null;
    target.security = null;
  }
}
