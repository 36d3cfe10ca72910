/*
 * Six listeners each hold the CheckoutFragment they are given and turn a click into one of its
 * methods: starting the transaction, or editing shipping, e-mail, billing, card or instructions.
 * None reads the clicked view, so a listener's effect doesn't depend on which view it is set on.
 */
package com.qualeno.app.store;

import android.view.View;

/** The click handlers that CheckoutFragment$$ViewInjector sets on the checkout's buttons. */
final class CheckoutFragment$$ViewInjector$1 implements View.OnClickListener {
    /**
     * A strong reference, so the fragment stays reachable while a view holds this listener.
     */
    private final CheckoutFragment target;

    /**
     * target must be non-null, or a click throws NullPointerException.
     */
    CheckoutFragment$$ViewInjector$1(CheckoutFragment target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.startTransaction();
    }
}

/**
 * $2 to $6 follow $1's pattern exactly; only the fragment method that a click calls differs.
 */
final class CheckoutFragment$$ViewInjector$2 implements View.OnClickListener {
    private final CheckoutFragment target;

    CheckoutFragment$$ViewInjector$2(CheckoutFragment target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.editShipping();
    }
}

final class CheckoutFragment$$ViewInjector$3 implements View.OnClickListener {
    private final CheckoutFragment target;

    CheckoutFragment$$ViewInjector$3(CheckoutFragment target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.editEmail();
    }
}

final class CheckoutFragment$$ViewInjector$4 implements View.OnClickListener {
    private final CheckoutFragment target;

    CheckoutFragment$$ViewInjector$4(CheckoutFragment target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.editBilling();
    }
}

final class CheckoutFragment$$ViewInjector$5 implements View.OnClickListener {
    private final CheckoutFragment target;

    CheckoutFragment$$ViewInjector$5(CheckoutFragment target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.editCreditCard();
    }
}

final class CheckoutFragment$$ViewInjector$6 implements View.OnClickListener {
    private final CheckoutFragment target;

    CheckoutFragment$$ViewInjector$6(CheckoutFragment target) {
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        target.editInstructions();
    }
}
