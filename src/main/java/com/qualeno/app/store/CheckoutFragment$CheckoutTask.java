/*
 * Runs the payment for the checkout screen off the main thread. createArguments serializes the
 * card and purchase request to JSON in a Bundle, and purchase, run by doInBackground, parses them
 * back. purchase waits on the card while a token request posted to the handler runs, then sends
 * the purchase request as JSON to the backend's /stripe endpoint and parses a BackendResponse.
 * Failures are kept in error and give a null result. onPostExecute dismisses the progress dialog
 * and, when the dialog's target is the checkout fragment, shows the confirmation or an error alert
 * and records analytics.
 */
package com.qualeno.app.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.gson.JsonSyntaxException;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.store.ProgressDialog.ProgressTask;
import com.qualeno.app.util.Analytics;
import com.qualeno.lifx.R;
import com.mixpanel.android.mpmetrics.MixpanelAPI.People;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.StripeException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

import timber.log.Timber;

public final class CheckoutFragment$CheckoutTask extends ProgressTask {
    /**
     * Written in purchase's catch blocks; the posted token request also receives this task. A
     * non-null value after the wait ends purchase, and onPostExecute uses the value's type to pick
     * the error message.
     */
    Exception error;
    /**
     * Created in onPreExecute, so it posts to the looper of the thread that ran that callback;
     * purchase needs it set before it runs.
     */
    private Handler handler;

    public CheckoutFragment$CheckoutTask() {
        super();
    }

    @Override
    final protected Object doInBackground(Bundle arguments) {
        return this.purchase(arguments);
    }

    @Override
    final protected void onPostExecute(Object result) {
        // result is null whenever purchase failed or the server gave no response; the error field
        // then tells Stripe failures apart from the rest.
        BackendResponse response = (BackendResponse) result;
        super.onPostExecute(response);
        ProgressDialog dialog = this.getDialog(500L);
        if (dialog != null) {
            dialog.dismiss();
            Fragment targetFragment = dialog.getTargetFragment();
            if ((targetFragment instanceof CheckoutFragment)) {
                CheckoutFragment fragment = (CheckoutFragment) targetFragment;
                Exception exception = this.error;
                Activity activity = fragment.getActivity();
                if (activity == null) return;
                // Branch order matters. confirmOnly wins over any result. A Stripe error is
                // checked before the response because such a failure leaves the response null. The
                // final else covers a null response with no Stripe error, such as an I/O,
                // interrupt or JSON failure, and reports it as a network error.
                if (CheckoutFragment.confirmOnly) {
                    fragment.showConfirmDialog();
                } else if ((exception instanceof StripeException)) {
                    LifxApplication.getAnalytics(activity).trackEventWithProperties("Buy Bulbs Checkout - Token Fail",
                            null, new Object[0]);
                    // A connection failure gets the network message; any other Stripe error is
                    // reported as a card problem.
                    new AlertDialog.Builder(activity).setTitle(R.string.store_error_title).setNeutralButton(R.string.ok, null).setMessage((exception instanceof APIConnectionException) ? R.string.store_error_network : R.string.store_error_card).show();
                } else if (response != null) {
                    if (response.isError()) {
                        Timber.d("Error in purchase request: %s", response.getMessage());
                        LifxApplication.getAnalytics(activity).trackEvent("Buy Bulbs Checkout - Order Fail", new Object[0]);
                        new AlertDialog.Builder(activity).setTitle(R.string.store_error_title).setNeutralButton(R.string.ok, null).setMessage(response.getMessage()).show();
                    } else {
                        fragment.showConfirmDialog();
                        Bundle arguments = fragment.getArguments();
                        // ARG_COST holds cents, so 4999 becomes an order total of 49.99.
                        double cost = ((double) arguments.getInt(CheckoutFragment.ARG_COST)) / 100.0;
                        LifxApplication.getAnalytics(activity).trackEvent("Buy Bulbs Checkout - Complete", "payment_type", "stripe", "product_id", arguments.getString(CheckoutFragment.ARG_PRODUCT), "region", arguments.getString(CheckoutFragment.ARG_REGION), "color", arguments.getString(CheckoutFragment.ARG_BODY_COLOR), "cap_type", arguments.getString(CheckoutFragment.ARG_CAP_TYPE), "type", "a21", "quantity", Integer.valueOf(arguments.getInt(CheckoutFragment.ARG_QUANTITY)), "order_total", Double.valueOf(cost), "bulb_pack", arguments.getString(CheckoutFragment.ARG_BULB_PACK));
                        String firstName = fragment.billingAddress.getAddressLine(0);
                        String lastName = fragment.billingAddress.getAddressLine(1);
                        Analytics analytics = LifxApplication.getAnalytics(activity);
                        // mixpanel can be null; then the person profile and charge are skipped,
                        // while the events above are still tracked.
                        if (analytics.mixpanel != null) {
                            People people = analytics.mixpanel.getPeople();
                            people.set("$first_name", firstName);
                            people.set("$last_name", lastName);
                            people.trackCharge(cost, null);
                        }
                    }
                } else {
                    LifxApplication.getAnalytics(activity).trackEvent("Buy Bulbs Checkout - Order Fail", new Object[0]);
                    new AlertDialog.Builder(activity).setTitle(R.string.store_error_title).setNeutralButton(R.string.ok, null).setMessage(R.string.store_error_network).show();
                }
            }
        }
    }

    /**
     * The Card and PurchaseRequest travel through the Bundle as Gson JSON strings under ARG_CARD
     * and ARG_PURCHASE, which purchase parses back.
     */
    public static Bundle createArguments(Card card, PurchaseRequest purchaseRequest) {
        Bundle args = new Bundle();
        args.putString(CheckoutFragment.ARG_CARD, CheckoutFragment.gson.toJson(card));
        args.putString(CheckoutFragment.ARG_PURCHASE, CheckoutFragment.gson.toJson(purchaseRequest));
        return args;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.handler = new Handler();
    }

    private BackendResponse purchase(Bundle arguments) {
        Reader reader = null;
        // The progress text is set before any network work, so the dialog shows it for the whole
        // token and order sequence.
        setMessage(R.string.store_processing);
        try {
            // A base URL stored under STRIPE_API_BASE_KEY replaces the Stripe API base before the
            // client is built; when none is stored, the library default stays.
            String stripeApiBase = PreferenceManager.getDefaultSharedPreferences(this.context).getString(StoreActivity.STRIPE_API_BASE_KEY, null);
            if (stripeApiBase != null) com.stripe.Stripe.overrideApiBase(stripeApiBase);
            Stripe stripe = new Stripe("pk_live_PLACEHOLDER");
            Timber.d(arguments.getString(CheckoutFragment.ARG_PURCHASE), new Object[0]);
            // Parsing creates new objects, so the card used as the lock below is this copy, not
            // the one the fragment built.
            Card card = CheckoutFragment.gson.fromJson(arguments.getString(CheckoutFragment.ARG_CARD), Card.class);
            PurchaseRequest pr = CheckoutFragment.gson.fromJson(arguments.getString(CheckoutFragment.ARG_PURCHASE), PurchaseRequest.class);
            LifxApplication.getAnalytics(this.context).trackEventWithProperties("Buy Bulbs Checkout - Credit Card",
                    null, new Object[0]);
            // The card instance deserialized here is the lock. The posted request must notify on
            // this same object to end the wait below; it is posted while the lock is held, so its
            // notify cannot come before the wait.
            synchronized (card) {
                this.handler.post(new CheckoutFragment$CheckoutTask$1(this, stripe, card, pr));
                // Wait until the token request posted above notifies on the card
                card.wait();
            }
            // The catch blocks come later in this method, so a non-null error here can only have
            // been set from outside it. It stops the order before anything is sent to the backend.
            if (this.error != null) {
                return null;
            }
            HttpPost post = new HttpPost(StoreActivity.backendUrl(this.context) + "/stripe");
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");
            // pr is serialized only now, after the wait, so whatever the posted request changed on
            // it is part of the body.
            post.setEntity(new StringEntity(CheckoutFragment.gson.toJson(pr)));
            HttpClient httpClient = HttpClientBuilder.create().setUserAgent("Store Android").build();
            LifxApplication.getAnalytics(this.context).trackEvent("Buy Bulbs Checkout - Order", new Object[0]);
            HttpResponse httpResponse = httpClient.execute(post);
            if (httpResponse == null) {
                return null;
            }
            // Parse response
            reader = new InputStreamReader(httpResponse.getEntity().getContent());
            // The reader is closed in finally whether parsing succeeds or throws.
            return CheckoutFragment.gson.fromJson(reader, BackendResponse.class);
        } catch (AuthenticationException e) {
            this.error = e;
        } catch (InterruptedException e) {
            this.error = e;
        } catch (IOException e) {
            this.error = e;
        } catch (JsonSyntaxException e) {
            this.error = e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
