/*
 * run asks the Stripe instance for a token for the card, with this object as the callback.
 * onSuccess stores the token id in the purchase request, and onError stores the exception in
 * task.error. Both then call notify on the card, the monitor the task waits on. notify sits inside
 * synchronized (card) because calling it without holding that monitor throws
 * IllegalMonitorStateException.
 */
package com.qualeno.app.store;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

/**
 * Asks Stripe for the card's token on the thread that posts it; the token goes into the purchase
 * request, a failure into the task's error, and either way the task waiting on the card goes on.
 */
final class CheckoutFragment$CheckoutTask$1 implements Runnable, TokenCallback {
    private final CheckoutFragment$CheckoutTask task;
    private final Stripe stripe;
    private final Card card;
    private final PurchaseRequest purchaseRequest;

    CheckoutFragment$CheckoutTask$1(CheckoutFragment$CheckoutTask task, Stripe stripe, Card card, PurchaseRequest purchaseRequest) {
        this.task = task;
        this.stripe = stripe;
        this.card = card;
        this.purchaseRequest = purchaseRequest;
    }

    @Override
    public void run() {
        stripe.createToken(card, this);
    }

    @Override
    public void onSuccess(Token token) {
        purchaseRequest.token = token.getId();
        synchronized (card) {
            card.notify();
        }
    }

    @Override
    public void onError(Exception error) {
        task.error = error;
        synchronized (card) {
            card.notify();
        }
    }
}
