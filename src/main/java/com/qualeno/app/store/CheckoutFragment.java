/*
 * Checkout screen for one product order. It collects email, billing and shipping addresses, a card
 * and delivery instructions through dialogs that report back through the listener methods. Each
 * listener stores the value, persists all but the card to default SharedPreferences, and calls
 * updateDisplays. updateDisplays marks each section as valid or missing and enables the buy button
 * and menu item only when every required section is filled. startTransaction builds a Stripe Card
 * and a PurchaseRequest from these fields and runs CheckoutTask through ProgressDialog, which
 * later calls showConfirmDialog. On a first creation, an intro counts the cost up from zero and
 * then slides the form in.
 */
package com.qualeno.app.store;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.store.dialog.AddressDialog;
import com.qualeno.app.store.dialog.AddressDialog$OnAddressSelectedListener;
import com.qualeno.app.store.dialog.AddressDialog$Type;
import com.qualeno.app.store.dialog.ConfirmDialog;
import com.qualeno.app.store.dialog.CreditCardDialog;
import com.qualeno.app.store.dialog.CreditCardDialog$OnCreditCardSelectedListener;
import com.qualeno.app.store.dialog.DeliveryInstructionsDialog;
import com.qualeno.app.store.dialog.EmailDialog;
import com.qualeno.lifx.R;
import com.stripe.android.model.Card;

import java.util.regex.Pattern;

public class CheckoutFragment extends Fragment
        implements Handler.Callback, AddressDialog$OnAddressSelectedListener,
        CreditCardDialog$OnCreditCardSelectedListener,
        DeliveryInstructionsDialog.OnInstructionsChangedListener,
        EmailDialog.OnEmailSelectedListener {
    /**
     * Shared with the task so the card and request JSON are written and read by the same
     * serializer.
     */
    public static final Gson                           gson              = StoreActivity.gson;

    // When set, the checkout task shows the confirmation dialog without looking at the result
    static       boolean confirmOnly  = false;
    /**
     * Kept only in this instance and not in saved state; it stops the intro from replaying when
     * the view is recreated while the fragment object survives.
     */
    private              boolean introShown   = false;
    /**
     * Delivers messages to handleMessage on the thread that created the fragment; what 1 triggers
     * the form reveal.
     */
    private final Handler handler = new Handler(this);

    /**
     * Keys built from the class name serve as Bundle keys for arguments and saved state and also
     * as SharedPreferences keys, so changing them also loses stored checkout data.
     */
    private static final String                     argKeyPrefix      = CheckoutFragment.class
            .getName();
    private static final String                     ARG_COLOR         = argKeyPrefix + ".color";
    static final         String                     ARG_PRODUCT       = argKeyPrefix + ".product";
    static final         String                     ARG_QUANTITY      = argKeyPrefix + ".quantity";
    static final         String                     ARG_COST          = argKeyPrefix + ".cost";
    static final         String                     ARG_CARD          = argKeyPrefix + ".card";
    static final         String                     ARG_PURCHASE      = argKeyPrefix + ".purchase";
    private static final String                     ARG_EMAIL         = argKeyPrefix + ".email";
    private static final String                     ARG_SHIPPING      = argKeyPrefix + ".shipping";
    private static final String                     ARG_BILLING       = argKeyPrefix + ".billing";
    private static final String                     ARG_INSTRUCTIONS  = argKeyPrefix + ".instructions";
    // for analytics
    static final String                             ARG_REGION        = argKeyPrefix + ".region";
    static final String                             ARG_BODY_COLOR    = argKeyPrefix + ".body_color";
    static final String                             ARG_CAP_TYPE      = argKeyPrefix + ".cap_type";
    static final String                             ARG_BULB_PACK     = argKeyPrefix + ".bulb_pack";

    String                                          email;
    Address                                         billingAddress;
    /**
     * May hold the AddressDialog.emptyAddress sentinel, compared by identity, meaning ship to the
     * billing address.
     */
    Address                                         shippingAddress;
    String                                          instructions;
    /**
     * Kept only in memory and saved instance state, never written to preferences.
     */
    private Card                                    card;

    @InjectView(R.id.form)
    ViewGroup                                       form;
    @InjectView(R.id.summary_header)
    View                                            summaryHeader;
    @InjectView(R.id.action_bar)
    View                                            fakeActionBar;
    @InjectView(R.id.cost)
    TextView                                        costTotal;
    @InjectView(R.id.cost_subtotal)
    TextView                                        costSubtotal;
    @InjectView(R.id.email_value)
    TextView                                        displayEmail;
    @InjectView(R.id.email_valid)
    View                                            validEmail;
    @InjectView(R.id.billing_address_value)
    TextView                                        displayBilling;
    @InjectView(R.id.billing_address_valid)
    View                                            validBilling;
    @InjectView(R.id.btn_shipping_address)
    View                                            shippingButton;
    @InjectView(R.id.shipping_address_value)
    TextView                                        displayShipping;
    @InjectView(R.id.shipping_address_valid)
    View                                            validShipping;
    @InjectView(R.id.credit_card_value)
    TextView                                        displayCard;
    @InjectView(R.id.credit_card_valid)
    View                                            validCard;
    @InjectView(R.id.instructions_value)
    TextView                                        displayInstructions;
    @InjectView(R.id.btn_buy)
    View                                            buyButton;
    @InjectView(R.id.footer_text)
    View                                            footerText;

    /**
     * Used by the intro animators so each cost TextView counts up while keeping its current value
     * as a tag.
     */
    private Property<TextView, Float>               costProperty      = new CheckoutFragment$2(this,
            Float.class, "cost");

    /**
     * color is a color resource id resolved in onViewCreated, and cost is in cents; bodyColor,
     * region, capType and bulbPack are read only for analytics in the task.
     */
    public static CheckoutFragment newInstance(int   color,
                                               String product,
                                               int quantity,
                                               int cost,
                                               String bodyColor,
                                               String region,
                                               String capType,
                                               String bulbPack) {
        Bundle args = new Bundle();
        args.putInt(ARG_COLOR, color);
        args.putString(ARG_PRODUCT, product);
        args.putInt(ARG_QUANTITY, quantity);
        args.putInt(ARG_COST, cost);
        // for analytics
        args.putString(ARG_BODY_COLOR, bodyColor);
        args.putString(ARG_REGION, region);
        args.putString(ARG_CAP_TYPE, capType);
        args.putString(ARG_BULB_PACK, bulbPack);

        CheckoutFragment fragment = new CheckoutFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public CheckoutFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_store_checkout, container, false);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Saved state takes priority over preferences, so a restored fragment shows its earlier
        // values, including a card, which preferences never hold.
        if (savedState != null) {
            email = savedState.getString(ARG_EMAIL);
            billingAddress = savedState.getParcelable(ARG_BILLING);
            shippingAddress = savedState.getParcelable(ARG_SHIPPING);
            card = gson.fromJson(savedState.getString(ARG_CARD), Card.class);
            instructions = savedState.getString(ARG_INSTRUCTIONS);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            email = prefs.getString(ARG_EMAIL, null);
            // The default string "null" makes Gson return null when no billing address was stored.
            billingAddress = gson.fromJson(prefs.getString(ARG_BILLING, "null"), Address.class);
            String shippingString = prefs.getString(ARG_SHIPPING, null);
            if (shippingString != null) {
                // The stored ARG_BILLING marker means ship to billing. It becomes the emptyAddress
                // sentinel only when a billing address was loaded; otherwise shipping stays null.
                if (shippingString.equals(ARG_BILLING)) {
                    shippingAddress = (billingAddress == null ? null : AddressDialog.emptyAddress);
                } else {
                    shippingAddress = gson.fromJson(shippingString, Address.class);
                }
            }
            instructions = prefs.getString(ARG_INSTRUCTIONS, null);
        }

        // With no stored email, the first Google account name that matches the platform email
        // pattern is used; if none matches, email stays null.
        if (email == null) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            AccountManager am = AccountManager.get(getActivity());
            for (Account account : am.getAccountsByType("com.google")) {
                if (emailPattern.matcher(account.name).matches()) {
                    email = account.name;
                    break;
                }
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        savedState.putString(ARG_EMAIL, email);
        savedState.putParcelable(ARG_BILLING, billingAddress);
        savedState.putParcelable(ARG_SHIPPING, shippingAddress);
        // The card goes into the Bundle as JSON; a null card is written as "null", which onCreate
        // parses back to null.
        savedState.putString(ARG_CARD, gson.toJson(card));
        savedState.putString(ARG_INSTRUCTIONS, instructions);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        ButterKnife.inject(this, view);

        Bundle args = getArguments();

        // ARG_COLOR is a resource id, resolved here to a packed ARGB color.
        int color = getResources().getColor(args.getInt(ARG_COLOR));
        summaryHeader.setBackgroundColor(color);
        // Masking with 0x00ffffff clears the alpha byte, so 0xFF3366CC becomes 0x003366CC: the
        // same hue, fully transparent.
        int transparentColor = 0x00ffffff & color;
        // Four opaque stops and one transparent stop at even spacing keep the fake action bar
        // solid down to three quarters of its height, then fade it out over the last quarter.
        int[] gradientColors = new int[5];
        for (int i = 0; i < 4; ++i) {
            gradientColors[i] = color;
        }
        gradientColors[4] = transparentColor;
        Drawable fakeActionBarBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fakeActionBar.setBackground(fakeActionBarBg);
        } else {
            //noinspection deprecation
            fakeActionBar.setBackgroundDrawable(fakeActionBarBg);
        }

        // ARG_COST is in cents, so 1999 shows as 19.99 through the store_cost format.
        float cost = args.getInt(ARG_COST) / 100.0f;
        String costString = getString(R.string.store_cost, cost);
        costTotal.setText(costString);
        costSubtotal.setText(costString);

        updateDisplays();

        // The intro plays only on a first creation without saved state. The form stays GONE until
        // message 1 arrives 800 ms later, when the longer cost animation ends.
        if (state == null && !introShown) {
            introShown = true;

            form.setVisibility(View.GONE);

            AnimatorSet costAnimation = new AnimatorSet();
            // Both counters run from 0 to cost under one decelerate interpolator; the total takes
            // 800 ms and the subtotal 600 ms.
            Animator costTAnimation = ObjectAnimator
                    .ofFloat(costTotal, costProperty, 0.0f, cost)
                    .setDuration(800);
            Animator costSAnimation = ObjectAnimator
                    .ofFloat(costSubtotal, costProperty, 0.0f, cost)
                    .setDuration(600);
            costAnimation.play(costTAnimation).with(costSAnimation);
            costAnimation.setInterpolator(new DecelerateInterpolator());
            costAnimation.start();
            handler.sendEmptyMessageDelayed(1, 800);
        }
    }

    @Override
    public boolean handleMessage(Message m) {
        switch (m.what) {
            case 1: {
                // The view may be destroyed before the delayed message arrives, in which case
                // ButterKnife.reset has already nulled form.
                if (form == null) break;

                // The form is made visible but transparent so it gets laid out; its final Y is
                // only known after that layout pass.
                form.setAlpha(0.0f);
                form.setVisibility(View.VISIBLE);
                form.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the slide runs once and not on every later layout.
                        form.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Slides from one action-bar height above its laid-out position down to
                        // that position over 500 ms. Alpha is set to 1 as the slide starts, so the
                        // form appears while it moves.
                        ObjectAnimator formAnimation = ObjectAnimator
                                .ofFloat(form, "y", form.getY() - fakeActionBar.getHeight(),
                                        form.getY())
                                .setDuration(500);
                        formAnimation.setInterpolator(new DecelerateInterpolator());
                        formAnimation.start();
                        form.setAlpha(1.0f);
                    }
                });

                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.store_checkout, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Mirrors the buy button's enabled state, and updateDisplays calls invalidateOptionsMenu
        // so this runs again after each change. buyButton is null once the view is gone, and the
        // item is then left as it is.
        if (buyButton != null) {
            menu.findItem(R.id.action_buy).setEnabled(buyButton.isEnabled());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_buy:
                startTransaction();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.btn_buy)
    public final void startTransaction() {
        Card.Builder cardBuilder = new Card.Builder(card.getNumber(), card.getExpMonth(),
                card.getExpYear(), card.getCVC());
        cardBuilder.name(String.format("%s %s", billingAddress.getAddressLine(0),
                billingAddress.getAddressLine(1)));
        cardBuilder.addressLine1(billingAddress.getAddressLine(2));
        cardBuilder.addressLine2(billingAddress.getAddressLine(3));
        cardBuilder.addressCity(billingAddress.getLocality());
        cardBuilder.addressZip(billingAddress.getPostalCode());
        cardBuilder.addressCountry(billingAddress.getCountryName());
        cardBuilder.addressState(billingAddress.getAdminArea());
        // The emptyAddress sentinel means ship to billing, so the billing address supplies the
        // shipping fields.
        Address actualShippingAddress = (shippingAddress == AddressDialog.emptyAddress ? billingAddress :
                shippingAddress);

        Bundle args = getArguments();
        ProgressDialog.start(CheckoutFragment.this, CheckoutFragment$CheckoutTask.class,
                CheckoutFragment$CheckoutTask.createArguments(
                        cardBuilder.build(),
                        new PurchaseRequest(
                                args.getString(ARG_PRODUCT),
                                args.getInt(ARG_QUANTITY),
                                email,
                                actualShippingAddress.getAddressLine(0),
                                actualShippingAddress.getAddressLine(1),
                                actualShippingAddress.getAddressLine(2),
                                actualShippingAddress.getAddressLine(3),
                                actualShippingAddress.getLocality(),
                                actualShippingAddress.getAdminArea(),
                                actualShippingAddress.getPostalCode(),
                                actualShippingAddress.getCountryName(),
                                actualShippingAddress.getPhone(),
                                instructions)),
                false);
    }

    @OnClick(R.id.btn_email)
    final void editEmail() {
        EmailDialog.show(this, email);
    }

    @OnClick(R.id.btn_billing_address)
    final void editBilling() {
        AddressDialog.showForFragment(this, AddressDialog$Type.Billing, null, billingAddress);
    }

    @OnClick(R.id.btn_shipping_address)
    final void editShipping() {
        // The billing address is passed along too; this button stays disabled until a billing
        // address with a street line exists.
        AddressDialog.showForFragment(this, AddressDialog$Type.Shipping, billingAddress, shippingAddress);
    }

    @OnClick(R.id.btn_credit_card)
    final void editCreditCard() {
        CreditCardDialog.showForFragment(this);
    }

    @OnClick(R.id.btn_instructions)
    final void editInstructions() {
        DeliveryInstructionsDialog.show(this, instructions);
    }

    /**
     * Each section sets its text and check mark and clears complete when its value is missing;
     * instructions are optional and never block the purchase. It needs the injected views, so it
     * can run only while the view exists.
     */
    private void updateDisplays() {
        boolean complete = true;

        displayEmail.setText(email);
        if (email != null) {
            validEmail.setVisibility(View.VISIBLE);
        } else {
            validEmail.setVisibility(View.INVISIBLE);
            complete = false;
        }

        // A billing address counts only if it has a line at index 2, the street line shown here;
        // name lines alone are not enough.
        if (billingAddress != null && (billingAddress.getMaxAddressLineIndex() >= 2)) {
            displayBilling.setText(billingAddress.getAddressLine(2));
            validBilling.setVisibility(View.VISIBLE);
            shippingButton.setEnabled(true);
        } else {
            displayBilling.setText(null);
            validBilling.setVisibility(View.INVISIBLE);
            shippingButton.setEnabled(false);
            complete = false;
        }

        if (shippingAddress == AddressDialog.emptyAddress) {
            displayShipping.setText(R.string.store_address_use_billing);
            validShipping.setVisibility(View.VISIBLE);
        } else if (shippingAddress != null && shippingAddress.getMaxAddressLineIndex() >= 2) {
            displayShipping.setText(shippingAddress.getAddressLine(2));
            validShipping.setVisibility(View.VISIBLE);
        } else {
            // With no billing address, the shipping row says so, since the shipping button is
            // disabled until one exists.
            if (billingAddress == null) {
                displayShipping.setText(R.string.store_address_no_billing);
            } else {
                displayShipping.setText(null);
            }
            validShipping.setVisibility(View.INVISIBLE);
            complete = false;
        }

        // A card is shown only when validateCard passes; otherwise the section counts as missing.
        if (card != null && card.validateCard()) {
            String ccDisplay = card.getNumber();
            int ccLength = ccDisplay.length();
            StringBuilder ccBuilder = new StringBuilder();
            // Keeps the first two and last two digits and stars the rest, so a 16-digit number
            // shows 2 digits, 12 asterisks and 2 digits.
            ccBuilder.append(ccDisplay.substring(0, 2));
            for (int i = 0; i < ccLength - 4; ++i) {
                ccBuilder.append('*');
            }
            ccBuilder.append(ccDisplay.substring(ccLength - 2, ccLength));
            displayCard.setText(ccBuilder);
            validCard.setVisibility(View.VISIBLE);
        } else {
            displayCard.setText(null);
            validCard.setVisibility(View.INVISIBLE);
            complete = false;
        }

        if (instructions == null || instructions.length() <= 0) {
            displayInstructions.setText(R.string.store_instructions_none);
        } else {
            displayInstructions.setText(instructions);
        }

        buyButton.setEnabled(complete);
        footerText.setVisibility(complete ? View.INVISIBLE : View.VISIBLE);

        // Re-runs onPrepareOptionsMenu so the buy menu item follows the button.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public final void onEmailSelected(String email) {
        this.email = email;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(ARG_EMAIL,
                email).apply();
        updateDisplays();

        LifxApplication.getAnalytics(getActivity()).trackEventWithProperties("Buy Bulbs Checkout - Email", null,
                new Object[0]);
    }


    @Override
    public final void onAddressSelected(AddressDialog$Type type, Address address) {
        switch (type) {
            case Billing: {
                // Billing is always stored as JSON, which onCreate reads back with Gson.
                billingAddress = address;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString(ARG_BILLING, gson.toJson(billingAddress)).apply();
                LifxApplication.getAnalytics(getActivity()).trackEventWithProperties(
                        "Buy Bulbs Checkout - Billing Address", null, new Object[0]);
                break;
            }
            case Shipping: {
                shippingAddress = address;
                LifxApplication.getAnalytics(getActivity()).trackEventWithProperties(
                        "Buy Bulbs Checkout - Shipping Address", null, new Object[0]);
                // The sentinel is stored as the ARG_BILLING key string, which onCreate turns back
                // into the sentinel; a real address is stored as JSON.
                if (shippingAddress == AddressDialog.emptyAddress) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString(ARG_SHIPPING, ARG_BILLING).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString(ARG_SHIPPING, gson.toJson(shippingAddress)).apply();
                }
                break;
            }
        }
        updateDisplays();

    }

    @Override
    public final void onCreditCardSelected(Card card) {
        // Unlike the other fields, the card is not written to preferences, so it survives only
        // through saved instance state.
        this.card = card;
        updateDisplays();
    }

    @Override
    public final void onInstructionsChanged(String instructions) {
        this.instructions = instructions;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(
                ARG_INSTRUCTIONS, instructions).apply();
        updateDisplays();
    }

    /**
     * Called by CheckoutTask after a successful order, or whenever confirmOnly is set.
     */
    final void showConfirmDialog() {
        DialogFragment confirm = ConfirmDialog.newInstance(email);
        confirm.show(getFragmentManager(), "confirm");
    }
}
