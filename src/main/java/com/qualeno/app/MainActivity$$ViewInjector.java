/*
 * Binds MainActivity's content field to the platform content view on inject, and clears it to null
 * on reset.
 */
package com.qualeno.app;

import butterknife.ButterKnife;

public class MainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.qualeno.app.MainActivity target, Object source) {
    target.content = (android.view.View) finder.findRequiredView(source, android.R.id.content, "field 'content'");
  }

  public static void reset(com.qualeno.app.MainActivity target) {
    target.content = null;
  }
}
