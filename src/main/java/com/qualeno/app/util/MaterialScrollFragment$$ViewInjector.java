/*
 * Binds MaterialScrollFragment's view fields by id through ButterKnife's Finder, and reset clears
 * them. The scroll and list views are optional and stay null when absent. The other views are
 * required, and the Finder reports a missing one using the quoted field name.
 */
package com.qualeno.app.util;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.R;

public class MaterialScrollFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MaterialScrollFragment target, Object source) {
    target.scrollView = (ScrollView) finder.findOptionalView(source, R.id.scroll);
    target.listView = (ListView) finder.findOptionalView(source, android.R.id.list);
    target.headerImage = finder.findRequiredView(source, R.id.material_header_image, "field 'headerImage'");
    target.headerTitle = (ViewGroup) finder.findRequiredView(source, R.id.material_header_title, "field 'headerTitle'");
    target.headerText1 = (TextView) finder.findRequiredView(source, com.qualeno.lifx.R.id.material_header_text_1, "field 'headerText1'");
    target.headerText2 = (TextView) finder.findRequiredView(source, com.qualeno.lifx.R.id.material_header_text_2, "field 'headerText2'");
    target.bgActionBar = finder.findRequiredView(source, R.id.material_bg_action_bar, "field 'bgActionBar'");
  }

  /**
   * Nulling every field means the fragment keeps no reference to the destroyed view hierarchy.
   */
  public static void reset(MaterialScrollFragment target) {
    target.scrollView = null;
    target.listView = null;
    target.headerImage = null;
    target.headerTitle = null;
    target.headerText1 = null;
    target.headerText2 = null;
    target.bgActionBar = null;
  }
}
