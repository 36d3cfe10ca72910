/*
 * Copies each of AddressDialog's view fields from the view with the matching id inside a source,
 * and nulls them all again; ButterKnife's inject and reset calls in AddressDialog use these two
 * methods, so both must cover the same fields.
 */
package com.qualeno.app.store.dialog;

import butterknife.ButterKnife;

import com.qualeno.lifx.R;

public class AddressDialog$$ViewInjector {
  /**
   * Each lookup is required: a missing id fails with the quoted field name in its message, and the
   * unchecked cast throws if the layout holds another view type under that id.
   */
  public static void inject(ButterKnife.Finder finder, final com.qualeno.app.store.dialog.AddressDialog target, Object source) {
    target.firstName = (android.widget.EditText) finder.findRequiredView(source, R.id.first_name, "field 'firstName'");
    target.lastName = (android.widget.EditText) finder.findRequiredView(source, R.id.last_name, "field 'lastName'");
    target.company = (android.widget.EditText) finder.findRequiredView(source, R.id.company, "field 'company'");
    target.address1 = (android.widget.EditText) finder.findRequiredView(source, R.id.address_1, "field 'address1'");
    target.address2 = (android.widget.EditText) finder.findRequiredView(source, R.id.address_2, "field 'address2'");
    target.city = (android.widget.EditText) finder.findRequiredView(source, R.id.city, "field 'city'");
    target.postCode = (android.widget.EditText) finder.findRequiredView(source, R.id.zip, "field 'postCode'");
    target.country = (android.widget.EditText) finder.findRequiredView(source, R.id.country, "field 'country'");
    target.state = (android.widget.EditText) finder.findRequiredView(source, R.id.state, "field 'state'");
    target.phone = (android.widget.EditText) finder.findRequiredView(source, R.id.phone, "field 'phone'");
    target.useDefault = (android.widget.CheckBox) finder.findRequiredView(source, R.id.use_default, "field 'useDefault'");
  }

  /**
   * Drops every view reference so the dialog keeps none of its views once its view is destroyed.
   */
  public static void reset(com.qualeno.app.store.dialog.AddressDialog target) {
    target.firstName = null;
    target.lastName = null;
    target.company = null;
    target.address1 = null;
    target.address2 = null;
    target.city = null;
    target.postCode = null;
    target.country = null;
    target.state = null;
    target.phone = null;
    target.useDefault = null;
  }
}
