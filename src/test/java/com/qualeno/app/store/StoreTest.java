/*
 * Exercises StoreActivity against a local store backend and billing server. setUp starts the
 * billing server and a backend built on it, and points the activity at both through default shared
 * preferences. It also resets the static inventoryValid flag so no earlier test's inventory
 * counts. start launches the activity and waits for the list. checkout walks from the list through
 * the item page into CheckoutFragment and fills in the email and addresses. enterCard fills the
 * card dialog. Tests then read the servers' request counters, the fragment's fields and the latest
 * alert dialog.
 */
package com.qualeno.app.store;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.location.Address;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.app.store.dialog.AddressDialog;
import com.qualeno.app.store.dialog.AddressDialog$Type;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import stubs.store.StoreBackend;
import stubs.stripe.StripeStandIn;

import static com.qualeno.lifx.service.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store against its backend and billing stand-ins: the inventory loads, an item goes into the
 * cart, checkout with a card ends unpaid as billing answers; an invalid card date is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private StripeStandIn billing;
    private StoreBackend backend;
    private ActivityController<StoreActivity> screen;
    private StoreActivity activity;

    @Before
    public void setUp() throws Exception {
        // The backend is built on this billing server; tearDown closes both.
        billing = new StripeStandIn();
        backend = new StoreBackend(billing);
        // These keys must be written before start builds the activity, because they carry the
        // backend URL and the billing API base.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(StoreActivity.BACKEND_URL_KEY, backend.url())
                .putString(StoreActivity.STRIPE_API_BASE_KEY, billing.apiBase())
                .commit();
        // inventoryValid is static and outlives a test. Clearing it makes each test load the
        // inventory afresh, which the first test counts as exactly one request.
        StoreActivity.inventoryValid = false;
    }

    @After
    public void tearDown() {
        backend.close();
        billing.close();
    }

    @Test
    public void theInventoryLoadsFromTheBackend() throws Exception {
        ListView list = start();
        assertEquals(1, backend.inventoryRequests);
        // The item at position 1 is the single-pack entry; start has already waited for three
        // entries.
        assertEquals(R.string.store_item_single, ((InventoryItem) list.getItemAtPosition(1)).title);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anOutdatedInventoryClosesTheStore() throws Exception {
        // An inventory version the app rejects: the store toasts store_error_old, finishes, and
        // leaves the inventory invalid.
        backend.inventoryVersion = 2;
        // Built directly instead of through start, since start waits for a filled list that this
        // case never produces.
        activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.store_error_old), ShadowToast.getTextOfLatestToast());
        assertFalse(StoreActivity.isInventoryValid());
    }

    @Test
    public void checkoutWithACardEndsUnpaid() throws Exception {
        CheckoutFragment checkout = checkout(start());
        // One pack in the cart gives a $99.00 total.
        assertEquals("$99.00", checkout.costTotal.getText().toString());
        enterCard("4242424242424242", "1230", "123");
        // A card that passes the form's checks shows the valid mark and enables Buy.
        assertEquals(View.VISIBLE, checkout.validCard.getVisibility());
        assertTrue(checkout.buyButton.isEnabled());

        checkout.buyButton.performClick();
        // Billing makes the purchase fail with store_error_card. One token request and no backend
        // order show the failure came at billing, after the card was sent.
        waitFor(() -> alertShows(R.string.store_error_card));
        assertEquals(1, billing.tokenRequests);
        assertTrue(backend.orders.isEmpty());
        // The store stays open after the failed payment.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checkoutEndsWhenThePhoneIsTurnedWhileItRuns() throws Exception {
        checkout(start());
        enterCard("4242424242424242", "1230", "123");
        ((CheckoutFragment) content()).buyButton.performClick();

        // Rotation while the purchase runs; the error must reach the recreated activity, and the
        // token request count stays at one.
        activity = AppHost.turn(screen);
        waitFor(() -> alertShows(R.string.store_error_card));
        assertEquals(1, billing.tokenRequests);
    }

    @Test
    public void anInvalidCardDateIsRefused() throws Exception {
        CheckoutFragment checkout = checkout(start());
        // The same card with expiry 0120 leaves the dialog's OK disabled.
        AlertDialog dialog = enterCard("4242424242424242", "0120", "123");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertNotEquals(View.VISIBLE, checkout.validCard.getVisibility());
        assertFalse(checkout.buyButton.isEnabled());
        // A refused card sends nothing to billing.
        assertEquals(0, billing.tokenRequests);
    }

    /** Starts the store as Android would and waits for its list of packs. */
    private ListView start() throws Exception {
        screen = Robolectric.buildActivity(StoreActivity.class).setup();
        activity = screen.get();
        // The fragment in android.R.id.content is taken right after setup; its adapter fills
        // asynchronously, hence the wait for three entries.
        InventoryListFragment fragment = (InventoryListFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        waitFor(() -> StoreActivity.isInventoryValid() && fragment.getListAdapter().getCount() == 3);
        return fragment.getListView();
    }

    /** Puts the first pack into the cart and fills in email and addresses. */
    private CheckoutFragment checkout(ListView list) throws Exception {
        // Position 1 is the entry the first test checks as the single pack.
        list.performItemClick(null, 1, 0);
        waitFor(() -> content() instanceof ViewItemFragment);
        content().getView().findViewById(R.id.btn_buy).performClick();
        // The view is awaited too, since the fields used below live in it.
        waitFor(() -> content() instanceof CheckoutFragment && content().getView() != null);
        CheckoutFragment checkout = (CheckoutFragment) content();

        checkout.getView().findViewById(R.id.btn_email).performClick();
        // The email dialog carries the tag "text", the same tag the card dialog uses.
        confirm(dialog("text"), R.id.email, "buyer@example.com");
        // The address dialog re-lays its window out on every layout pass, which Robolectric's frames
        // never end: the addresses come as that dialog gives them
        Address billing = new Address(Locale.getDefault());
        String[] lines = {"Ada", "Lovelace", "1 Loop Road", ""};
        for (int i = 0; i < lines.length; i++) billing.setAddressLine(i, lines[i]);
        billing.setLocality("Localhost");
        billing.setPostalCode("12345");
        billing.setCountryName("Nowhere");
        billing.setAdminArea("Here");
        billing.setPhone("555 0100");
        // The listener is called with what the dialog would deliver: a filled billing address, and
        // AddressDialog.emptyAddress for shipping, which the fragment still marks valid.
        checkout.onAddressSelected(AddressDialog$Type.Billing, billing);
        checkout.onAddressSelected(AddressDialog$Type.Shipping, AddressDialog.emptyAddress);
        assertEquals(View.VISIBLE, checkout.validEmail.getVisibility());
        assertEquals(View.VISIBLE, checkout.validBilling.getVisibility());
        assertEquals(View.VISIBLE, checkout.validShipping.getVisibility());
        return checkout;
    }

    private AlertDialog enterCard(String number, String expiry, String cvc) throws Exception {
        content().getView().findViewById(R.id.btn_credit_card).performClick();
        AlertDialog dialog = dialog("text");
        confirm(dialog, R.id.number, number, R.id.expiry, expiry, R.id.cvc, cvc);
        return dialog;
    }

    private Fragment content() {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private AlertDialog dialog(String tag) throws Exception {
        // Both the fragment and its Dialog must exist; a DialogFragment's getDialog stays null
        // until it has created its dialog.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types each (id, text) pair into the dialog, then presses OK as the user would. */
    private static void confirm(AlertDialog dialog, Object... fields) throws Exception {
        // fields must alternate an Integer view id and a String text; an odd length fails on the
        // last index.
        for (int i = 0; i < fields.length; i += 2)
            ((TextView) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click handling and any posted updates finish before the
        // caller reads the fragment.
        shadowOf(getMainLooper()).idle();
    }

    private boolean alertShows(int messageResId) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The text may be either the message or the title, so both are compared; String.valueOf
        // lets a null message or title be compared without an exception.
        return alert != null && alert.isShowing() && (activity.getString(messageResId).equals(String.valueOf(shadowOf(alert).getMessage()))
                || activity.getString(messageResId).equals(String.valueOf(shadowOf(alert).getTitle())));
    }
}
