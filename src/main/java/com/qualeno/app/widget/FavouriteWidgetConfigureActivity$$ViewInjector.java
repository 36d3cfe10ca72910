/*
 * Binds the configure activity's list view and opacity radio group from the given source by view
 * id, failing when either is missing, and sets both fields back to null in reset.
 */
package com.qualeno.app.widget;

import android.widget.RadioGroup;

import butterknife.ButterKnife;

import com.qualeno.app.R;

public class FavouriteWidgetConfigureActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, FavouriteWidgetConfigureActivity target, Object source) {
    target.listView = (RepaintedListView) finder.findRequiredView(source, R.id.widget_list_view, "field 'listView'");
    target.backgroundOpacity = (RadioGroup) finder.findRequiredView(source, R.id.widget_opacity, "field 'backgroundOpacity'");
  }

  public static void reset(FavouriteWidgetConfigureActivity target) {
    target.listView = null;
    target.backgroundOpacity = null;
  }
}
