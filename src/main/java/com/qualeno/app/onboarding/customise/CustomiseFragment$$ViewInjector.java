/*
 * Fills CustomiseFragment's view fields from its inflated layout and clears them again. inject
 * first lets the MaterialScrollFragment binder fill the inherited fields. It then looks up each
 * required view by id, casts it to the field's widget type, and wires the done button's click to
 * onDoneClicked. reset first clears the parent fields, then nulls the same fields that inject
 * filled. inject has to run once the layout exists, and reset before the views are thrown away, so
 * the fragment keeps no references to old views.
 */
package com.qualeno.app.onboarding.customise;

import android.view.View;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.R;

// Generated code from Butter Knife. Do not modify!
public class CustomiseFragment$$ViewInjector {
  public static void inject(Finder finder, final com.qualeno.app.onboarding.customise.CustomiseFragment target, Object source) {
    com.qualeno.app.util.MaterialScrollFragment$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.claim_desc, "field 'claimDesc'");
    target.claimDesc = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.location, "field 'location'");
    target.location = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.existing_location, "field 'existingLocation'");
    target.existingLocation = (android.widget.Spinner) view;
    view = finder.findRequiredView(source, R.id.group, "field 'group'");
    target.group = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.existing_group, "field 'existingGroup'");
    target.existingGroup = (android.widget.Spinner) view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = (android.widget.EditText) view;
    // The done button both fills doneBtn and gets a click listener, so its lookup description
    // names both uses for any failure message.
    view = finder.findRequiredView(source, R.id.btn_done, "field 'doneBtn' and method 'customiseBulb'");
    target.doneBtn = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onDoneClicked();
        }
      });
    // The group label is in both lists. It is therefore hidden when the name inputs are hidden or
    // when the fragment is in legacy mode.
    target.nameLabels = Finder.listOf(
        finder.findRequiredView(source, R.id.lbl_name, "specificLabels"),
        finder.findRequiredView(source, R.id.lbl_group, "specificLabels")
    );
    target.locationLabels = Finder.listOf(
        finder.findRequiredView(source, R.id.lbl_location, "nonLegacyLabels"),
        finder.findRequiredView(source, R.id.lbl_group, "nonLegacyLabels")
    );
  }

  public static void reset(com.qualeno.app.onboarding.customise.CustomiseFragment target) {
    // The parent is reset first, in the same order that inject binds.
    com.qualeno.app.util.MaterialScrollFragment$$ViewInjector.reset(target);
    target.claimDesc = null;
    target.location = null;
    target.existingLocation = null;
    target.group = null;
    target.existingGroup = null;
    target.name = null;
    target.doneBtn = null;
    target.nameLabels = null;
    target.locationLabels = null;
  }
}
