/*
 * Binds the checkout fragment's view fields and click handlers to views in its inflated layout,
 * and clears those fields again. inject looks up each id through the finder and stores the view in
 * its field, casting where the field is a TextView or ViewGroup. It also attaches click listeners
 * built around the fragment. reset nulls the same seventeen fields. The fragment calls inject
 * after its view is created and reset when the view is destroyed, so outside that span the fields
 * are null.
 */
package com.qualeno.app.store;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.R;

public class CheckoutFragment$$ViewInjector {
  /**
   * Every lookup goes through findRequiredView. Its quoted description names the field or method
   * the view serves and is used in the error raised when the id is missing from source, so a
   * layout lacking any one of these ids stops injection at that view.
   */
  public static void inject(Finder finder, final com.qualeno.app.store.CheckoutFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_buy, "field 'buyButton' and method 'startTransaction'");
    target.buyButton = view;
    // The description ties this click listener to the fragment's startTransaction, which is the
    // same method the buy menu item calls.
    view.setOnClickListener(new CheckoutFragment$$ViewInjector$1(target));
    view = finder.findRequiredView(source, R.id.footer_text, "field 'footerText'");
    target.footerText = view;
    view = finder.findRequiredView(source, R.id.summary_header, "field 'summaryHeader'");
    target.summaryHeader = view;
    view = finder.findRequiredView(source, R.id.cost, "field 'costTotal'");
    target.costTotal = (TextView) view;
    view = finder.findRequiredView(source, R.id.cost_subtotal, "field 'costSubtotal'");
    target.costSubtotal = (TextView) view;
    view = finder.findRequiredView(source, R.id.email_value, "field 'displayEmail'");
    target.displayEmail = (TextView) view;
    view = finder.findRequiredView(source, R.id.email_valid, "field 'validEmail'");
    target.validEmail = view;
    view = finder.findRequiredView(source, R.id.billing_address_value, "field 'displayBilling'");
    target.displayBilling = (TextView) view;
    view = finder.findRequiredView(source, R.id.billing_address_valid, "field 'validBilling'");
    target.validBilling = view;
    // The shipping button gets both a field and a listener, because updateDisplays needs the field
    // to enable or disable it.
    view = finder.findRequiredView(source, R.id.btn_shipping_address, "field 'shippingButton' and method 'editShipping'");
    target.shippingButton = view;
    view.setOnClickListener(new CheckoutFragment$$ViewInjector$2(target));
    view = finder.findRequiredView(source, R.id.shipping_address_value, "field 'displayShipping'");
    target.displayShipping = (TextView) view;
    view = finder.findRequiredView(source, R.id.shipping_address_valid, "field 'validShipping'");
    target.validShipping = view;
    view = finder.findRequiredView(source, R.id.credit_card_value, "field 'displayCard'");
    target.displayCard = (TextView) view;
    view = finder.findRequiredView(source, R.id.credit_card_valid, "field 'validCard'");
    target.validCard = view;
    view = finder.findRequiredView(source, R.id.instructions_value, "field 'displayInstructions'");
    target.displayInstructions = (TextView) view;
    view = finder.findRequiredView(source, R.id.action_bar, "field 'fakeActionBar'");
    target.fakeActionBar = view;
    view = finder.findRequiredView(source, R.id.form, "field 'form'");
    target.form = (ViewGroup) view;
    // The four edit buttons below get only a click listener and no field, so reset has nothing to
    // clear for them.
    view = finder.findRequiredView(source, R.id.btn_email, "method 'editEmail'");
    view.setOnClickListener(new CheckoutFragment$$ViewInjector$3(target));
    view = finder.findRequiredView(source, R.id.btn_billing_address, "method 'editBilling'");
    view.setOnClickListener(new CheckoutFragment$$ViewInjector$4(target));
    view = finder.findRequiredView(source, R.id.btn_credit_card, "method 'editCreditCard'");
    view.setOnClickListener(new CheckoutFragment$$ViewInjector$5(target));
    view = finder.findRequiredView(source, R.id.btn_instructions, "method 'editInstructions'");
    view.setOnClickListener(new CheckoutFragment$$ViewInjector$6(target));
  }

  /**
   * Nulls each field that inject set. The fragment's delayed reveal in handleMessage checks form
   * for null, so once this has run a late message does nothing.
   */
  public static void reset(com.qualeno.app.store.CheckoutFragment target) {
    target.buyButton = null;
    target.footerText = null;
    target.summaryHeader = null;
    target.costTotal = null;
    target.costSubtotal = null;
    target.displayEmail = null;
    target.validEmail = null;
    target.displayBilling = null;
    target.validBilling = null;
    target.shippingButton = null;
    target.displayShipping = null;
    target.validShipping = null;
    target.displayCard = null;
    target.validCard = null;
    target.displayInstructions = null;
    target.fakeActionBar = null;
    target.form = null;
  }
}
