/*
 * Assigns the scenes footer title view found in a source view to the fragment, and reset clears
 * that field to null.
 */
package com.qualeno.app.scenes;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.R;

public class ScenesListFragment$$ViewInjector {
  public static void inject(Finder finder, ScenesListFragment target, Object source) {
    target.footerTitle = (TextView) finder.findRequiredView(source, R.id.scenes_footer_title, "field 'footerTitle'");
  }

  public static void reset(ScenesListFragment target) {
    target.footerTitle = null;
  }
}
