/*
 * afterTextChanged rebuilds the text from its digits alone, inserts the separator at each
 * position, and writes the result back only when it differs. The formatting flag stops that write
 * from running this watcher again.
 */
package com.qualeno.app.store.dialog;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a field's digits grouped: the separator stands at each of separatorPositions (indexes in
 * the formatted text) that has a digit after it; any other character is dropped.
 */
final class CreditCardDialog$NumberFormatWatcher implements TextWatcher {
  final char separator;
  final int[] separatorPositions;
  private boolean formatting;

  CreditCardDialog$NumberFormatWatcher(char separator, int[] separatorPositions) {
    this.separator = separator;
    this.separatorPositions = separatorPositions;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    if (formatting) return;
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < s.length(); ++i) {
      if (Character.isDigit(s.charAt(i))) text.append(s.charAt(i));
    }
    for (int position : separatorPositions) {
      // Positions apply in array order to the growing text, so each one counts earlier separators.
      // With {4, 9} and '-', 123456789012 becomes 1234-5678-9012, and 1234 gets none.
      if (text.length() > position) text.insert(position, separator);
    }
    if (!text.toString().contentEquals(s)) {
      formatting = true;
      s.replace(0, s.length(), text);
      formatting = false;
    }
  }
}
