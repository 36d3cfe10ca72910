package com.qualeno.core.entity.command;

/**
 * An enum to represent the different theme applications styles inside the application
 */
public enum ThemeApplicationStyle {
  /**
   * Reordering these constants changes their ordinal() values and compareTo order.
   */
  BLEND, SPREAD
}
