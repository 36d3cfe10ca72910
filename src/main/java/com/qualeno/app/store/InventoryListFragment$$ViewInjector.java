/*
 * Assigns the fragment's title, subtitle and fake action bar fields from views looked up by id in
 * the given source. reset nulls them again, so the fragment keeps no views after its view is torn
 * down.
 */
package com.qualeno.app.store;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.R;

public class InventoryListFragment$$ViewInjector
{
  public static void inject(Finder finder, final InventoryListFragment target, Object source)
  {
    target.title = (TextView) finder.findRequiredView(source, R.id.title, "field 'title'");
    target.subtitle = (TextView) finder.findRequiredView(source, R.id.subtitle, "field 'subtitle'");
    target.fakeActionBar = finder.findRequiredView(source, R.id.action_bar, "field 'fakeActionBar'");
  }

  public static void reset(InventoryListFragment target)
  {
    target.title = null;
    target.subtitle = null;
    target.fakeActionBar = null;
  }
}
