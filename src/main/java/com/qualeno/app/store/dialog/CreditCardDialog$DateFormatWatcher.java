/*
 * Pads a lone digit from 2 to 9, so typing 5 gives 05. A 0 or 1 stays as typed, since 10 to 12 may
 * follow.
 */
package com.qualeno.app.store.dialog;

import android.text.Editable;
import android.text.TextWatcher;

/** Expiry month: a first digit that can only start a one-digit month (2 to 9) gets a leading 0. */
final class CreditCardDialog$DateFormatWatcher implements TextWatcher {
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // The insert runs this watcher again, but length 2 stops it.
    if (s.length() == 1 && s.charAt(0) >= '2' && s.charAt(0) <= '9') s.insert(0, "0");
  }
}
