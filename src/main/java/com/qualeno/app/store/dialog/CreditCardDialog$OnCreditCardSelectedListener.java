/*
 * A single callback whose Card argument is Stripe's card model.
 */
package com.qualeno.app.store.dialog;

import com.stripe.android.model.Card;

/** Receives the valid card confirmed in CreditCardDialog. */
public interface CreditCardDialog$OnCreditCardSelectedListener {
  void onCreditCardSelected(Card card);
}
