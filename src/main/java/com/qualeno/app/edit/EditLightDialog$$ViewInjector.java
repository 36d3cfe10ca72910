/*
 * Binds the edit-light dialog's layout to its fields using ButterKnife. Four views are looked up
 * and assigned, and three buttons get click listeners that each hold the dialog.
 */
package com.qualeno.app.edit;

import android.view.View;

import butterknife.ButterKnife;

import com.qualeno.lifx.R;

public class EditLightDialog$$ViewInjector {
  /**
   * findRequiredView throws if an id is missing from the layout, and the text names the field or
   * method in that error.
   */
  public static void inject(ButterKnife.Finder finder, final EditLightDialog target, Object source) {
    target.name = (android.widget.TextView) finder.findRequiredView(source, R.id.name, "field 'name'");
    target.description = (android.widget.TextView) finder.findRequiredView(source, R.id.description, "field 'description'");
    target.group = (android.widget.Spinner) finder.findRequiredView(source, R.id.group, "field 'group'");
    target.addGroupName = (android.widget.TextView) finder.findRequiredView(source, R.id.new_group, "field 'addGroupName'");
    View view;
    view = finder.findRequiredView(source, R.id.factory_test, "method 'factoryTest'");
    view.setOnClickListener(
      new FactoryTestClickListener(target));
    view = finder.findRequiredView(source, R.id.delete_light, "method 'deleteLight'");
    view.setOnClickListener(
      new DeleteLightClickListener(target));
    view = finder.findRequiredView(source, R.id.factory_reset_light, "method 'factoryResetLight'");
    view.setOnClickListener(
      new FactoryResetClickListener(target));
  }

  /**
   * Clears only the four view fields when the dialog's view is destroyed, while the listeners stay
   * on the old views.
   */
  public static void reset(EditLightDialog target) {
    target.name = null;
    target.description = null;
    target.group = null;
    target.addGroupName = null;
  }
}
