/*
 * Binds an UpgradeActionProvider to its inflated layout. inject looks up the loading and finalize
 * views by id in source, stores them in the target's fields and sends clicks on both to
 * onIndicatorClick. reset sets both fields back to null.
 */
package com.qualeno.app.controller;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.R;

public class UpgradeActionProvider$$ViewInjector {
  public static void inject(Finder finder, final UpgradeActionProvider target, Object source) {
    target.loadingView = finder.findRequiredView(source, R.id.loading, "field 'loadingView' and method 'onClick'");
    ((View) target.loadingView).setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.onIndicatorClick();
        }
      });
    target.finalizeIndicator = (ImageButton) finder.findRequiredView(source, R.id.finalize, "field 'finalizeIndicator' and method 'onClick'");
    ((View) target.finalizeIndicator).setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.onIndicatorClick();
        }
      });
  }

  public static void reset(UpgradeActionProvider target) {
    target.loadingView = null;
    target.finalizeIndicator = null;
  }
}
