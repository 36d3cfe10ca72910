/*
 * Copies CreditCardDialog's two icon views and three text fields from a source by id, and nulls
 * them all again on reset.
 */
package com.qualeno.app.store.dialog;

import butterknife.ButterKnife;

import com.qualeno.lifx.R;

public class CreditCardDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.qualeno.app.store.dialog.CreditCardDialog target, Object source) {
    // The icons use the platform ids icon1 and icon2 rather than app ids, so the card layout must
    // declare those.
    target.icon1 = (android.widget.ImageView) finder.findRequiredView(source, android.R.id.icon1, "field 'icon1'");
    target.icon2 = (android.widget.ImageView) finder.findRequiredView(source, android.R.id.icon2, "field 'icon2'");
    target.number = (android.widget.TextView) finder.findRequiredView(source, R.id.number, "field 'number'");
    target.expiry = (android.widget.TextView) finder.findRequiredView(source, R.id.expiry, "field 'expiry'");
    target.cvc = (android.widget.TextView) finder.findRequiredView(source, R.id.cvc, "field 'cvc'");
  }

  public static void reset(com.qualeno.app.store.dialog.CreditCardDialog target) {
    target.icon1 = null;
    target.icon2 = null;
    target.number = null;
    target.expiry = null;
    target.cvc = null;
  }
}
