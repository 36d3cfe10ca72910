/*
 * Shows one store item for purchase: it fetches the item from its host activity by index, fills
 * the header and option rows, and lets the user pick body color, cap type and quantity through
 * dialogs that call back into it. Every pick updates the shown choice and the total price and is
 * reported to analytics. The header image pager auto-advances through handler message 1, which is
 * posted on resume and after each page change and removed on pause and view teardown. Buying looks
 * up a product id for the chosen cap and color and replaces the screen with a checkout fragment.
 */
package com.qualeno.app.store;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.pickers.NumberPickerFragment$OnNumberSelectedListener;
import com.qualeno.app.store.dialog.CapSelectionDialog$OnCapTypeSelectedListener;
import com.qualeno.app.store.dialog.ColorSelectionDialog$OnColorSelectedListener;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.lifx.R;

public class ViewItemFragment extends MaterialScrollFragment implements Handler.Callback, ViewPager.OnPageChangeListener, NumberPickerFragment$OnNumberSelectedListener, CapSelectionDialog$OnCapTypeSelectedListener, ColorSelectionDialog$OnColorSelectedListener {
    private static final String CLASS_NAME = ViewItemFragment.class.getName();
    /**
     * Argument key for the item index; the quantity, color and cap keys are used only in saved
     * instance state.
     */
    private static final String ARG_ITEM = CLASS_NAME + ".item";
    private static final String ARG_QUANTITY = CLASS_NAME + ".quantity";
    private static final String ARG_COLOR = CLASS_NAME + ".color";
    private static final String ARG_CAP = CLASS_NAME + ".cap";

    /**
     * Set in onViewCreated from the host callback. updateViews, purchase and QuantityClickListener
     * all dereference it, so they depend on that having run.
     */
    InventoryItem item;

    @InjectView(R.id.description)
    TextView description;

    @InjectView(R.id.quantity)
    TextView displayQuantity;

    @InjectView(R.id.quantity_type)
    TextView quantityType;

    @InjectView(R.id.cap_type)
    TextView capType;

    @InjectView(R.id.cap_type_icon)
    ImageView capTypeIcon;

    @InjectView(R.id.color_icon)
    ImageView colorIcon;

    @InjectView(R.id.color)
    TextView displayColor;

    @InjectView(R.id.store_link)
    TextView storeLink;

    private ViewPager headerPager;

    /**
     * The host activity replaces this in onAttach; the no-op fallback returns null for every
     * index, so getItem only yields items while attached.
     */
    private ViewItemFragment$Callback callback = NO_OP_CALLBACK;
    /**
     * Messages are delivered to handleMessage, where code 1 advances the header pager one page.
     */
    private Handler handler = new Handler(this);

    /**
     * Package-visible so QuantityClickListener can seed the picker; the default of 1 matches the
     * picker's lower bound.
     */
    int quantity = 1;
    private CapType selectedCapType = CapType.EdisonNA;
    private BodyColor selectedColor = BodyColor.White;

    public ViewItemFragment() {
        super(R.layout.fragment_store_item);
    }

    /**
     * Only the index goes into the arguments; it is turned into an item through the host callback
     * once the view is created.
     */
    public static ViewItemFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM, index);

        ViewItemFragment fragment = new ViewItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static final ViewItemFragment$Callback NO_OP_CALLBACK = new ViewItemFragment$Callback() {
        @Override
        public InventoryItem getItem(int i) {
            return null;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that does not implement the callback fails at once with a message naming both
        // classes.
        if (activity instanceof ViewItemFragment$Callback)
            this.callback = (ViewItemFragment$Callback) activity;
        else
            throw new RuntimeException(String.format("%s must be attached to an activity that implements its callbacks, %s does not",
                    ViewItemFragment.class.getSimpleName(), activity.getClass().getName()));
    }

    @Override
    public void onDetach() {
        // Swapping back to the no-op callback drops the reference to the activity after detach.
        this.callback = NO_OP_CALLBACK;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Restores the choices written by onSaveInstanceState, which always stores all three
        // together; quantity falls back to 1 if its key is absent.
        if (bundle != null) {
            quantity = bundle.getInt(ARG_QUANTITY, 1);
            selectedColor = BodyColor.valueOf(bundle.getString(ARG_COLOR));
            selectedCapType = CapType.valueOf(bundle.getString(ARG_CAP));
        }

        // Required for onCreateOptionsMenu to be called, which adds the buy action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.store_item, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_buy:
                purchase();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Needs an attached host that returns an item for this index, since item is dereferenced
        // just below and in updateViews.
        this.item = callback.getItem(getArguments().getInt(ARG_ITEM));

        // Only a ViewPager header gets the image carousel; otherwise headerPager stays null and
        // handleMessage skips its advance.
        if (headerImage instanceof ViewPager) {
            this.headerPager = (ViewPager) headerImage;

            ImagePagerAdapter adapter = new ImagePagerAdapter(item.imageResIds);
            this.headerPager.setAdapter(adapter);
            headerPager.setOnPageChangeListener(this);

            // The start page is set only on first creation, not after recreation.
            if (bundle == null) {
                // Start near the middle of the looping range so the pager can be swiped both ways
                int startPage;
                if (adapter.imageResIds.length == 1) {
                    startPage = 0;
                } else {
                    // With 4 images: 1073741823 / 4 = 268435455, times 4 is 1073741820, minus 1
                    // gives 1073741819, one below a multiple of the image count. A single image
                    // starts at 0.
                    startPage = (1073741823 / adapter.imageResIds.length * adapter.imageResIds.length) - 1;
                }
                headerPager.setCurrentItem(startPage, false);
            }
        }
        headerText1.setText(item.title);
        headerTitle.setBackgroundResource(item.backgroundResId);
        bgActionBar.setBackgroundResource(item.backgroundResId);

        quantityType.setText(item.quantityLabel);
        description.setText(item.description);
        // Without a link movement method, links in this text are drawn but do not respond to taps.
        storeLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Fills the color, cap, quantity and total rows from the default or restored choices.
        updateViews();
    }

    @Override
    public void onDestroyView() {
        this.headerPager = null;

        // Cancels any pending auto-advance along with clearing the pager reference.
        handler.removeMessages(1);

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Choices are saved by enum name and read back with valueOf in onCreate.
        bundle.putInt(ARG_QUANTITY, quantity);
        bundle.putString(ARG_COLOR, selectedColor.name());
        bundle.putString(ARG_CAP, selectedCapType.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first auto-advance comes 800 ms after resuming; later ones are scheduled from
        // onPageSelected.
        handler.sendEmptyMessageDelayed(1, 800);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops auto-advance while paused; onResume posts it again.
        handler.removeMessages(1);
    }

    private void updateViews() {
        // Pick callbacks can arrive while no view exists; this guard keeps them from touching
        // unbound fields.
        if (getView() == null) return;

        Resources res = getResources();

        displayColor.setText(selectedColor.getNameResId());
        colorIcon.setImageResource(selectedColor.getImageResId());

        // Cap label, with its region when it has one
        Context context = capType.getContext();
        int labelResId = selectedCapType.getLabelResId();
        int regionResId = selectedCapType.getRegionResId();
        // A region id of 0 is treated as no region, so only the label is shown; otherwise label
        // and region are combined through the region display format.
        this.capType.setText(regionResId == 0 ? context.getString(labelResId)
                : context.getString(R.string.store_cap_region_display, context.getString(labelResId), context.getString(regionResId)));
        capTypeIcon.setImageResource(selectedCapType.getIconResId());

        displayQuantity.setText(Integer.toString(quantity));
        // Prices are in cents and the int product is taken before the float division: 3 items at
        // 5999 cents is 17997, shown as 179.97.
        float usd = (quantity * item.priceCents) / 100f;

        // Chooses the plural form by quantity and also passes quantity as the format argument.
        String quantityText = res.getQuantityString(item.quantityPlurals, quantity, quantity);
        headerText2.setText(res.getString(R.string.store_total_cost, usd, quantityText));
    }

    /**
     * Called by ColorSelectionDialog through its target fragment; it stores the pick, refreshes
     * the rows and reports the color name under the key option.
     */
    @Override
    public final void onBodyColorSelected(BodyColor color) {
        selectedColor = color;
        updateViews();
        LifxApplication.getAnalytics(getActivity()).track("Change Buy Bulbs Color", null, new Object[]{"option", color.getName()});
    }

    /**
     * Called by CapSelectionDialog; it reports both the cap label and its region name.
     */
    @Override
    public final void onCapTypeSelected(CapType cap) {
        selectedCapType = cap;
        updateViews();
        LifxApplication.getAnalytics(getActivity()).track("Change Buy Bulbs Cap Type", null, new Object[]{"type", cap.getLabel(), "region", cap.getRegionName()});
    }

    /**
     * Called by the number picker with a value in the 1 to 99 range it was opened with.
     */
    @Override
    public final void onNumberSelected(int n) {
        quantity = n;
        updateViews();
        LifxApplication.getAnalytics(getActivity()).track("Change Buy Bulbs Quantity", null, new Object[]{"option", n});
    }

    @OnClick(R.id.btn_buy)
    public final void purchase() {
        // Without valid inventory, checkout is refused and a network error toast is shown.
        if (StoreActivity.isInventoryValid()) {
            LifxApplication.getAnalytics(getActivity()).track("Buy Bulbs Checkout - Start", null, new Object[0]);

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // Find the product for the selected cap and color, falling back to the cap's base type
            String productId = null;
            // The selected cap is tried first, then its base type, and the walk stops once a cap
            // is its own base. A cap with no entry for the chosen color is retried under its base
            // type; if that also fails, productId stays null.
            CapType cap = selectedCapType;
            search:
            while (true) {
                for (InventoryItem$ProductIdEntry entry : item.productIds) {
                    if (entry.capType == cap && entry.bodyColor == selectedColor) {
                        productId = entry.productId;
                        // The labeled break leaves both loops, so the first matching entry in
                        // productIds wins.
                        break search;
                    }
                }
                CapType baseType = cap.getBaseType();
                if (baseType == cap) {
                    break;
                }
                cap = baseType;
            }

            // Checkout replaces the whole content area and goes on the back stack, so back returns
            // here. The total is quantity times unit price in cents, and the cap labels come from
            // the selected cap even when the product was found under its base type.
            ft.replace(android.R.id.content, CheckoutFragment.newInstance(item.backgroundResId, productId, quantity, quantity * item.priceCents, selectedColor.getName(), selectedCapType.getRegionName(), selectedCapType.getLabel(), item.amount))
                    .addToBackStack("checkout").commit();
        } else {
            Toast.makeText(getActivity(), R.string.store_error_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled;
        switch (msg.what) {
            // Moves one page forward with animation unless already at the adapter's last page. The
            // resulting page change reaches onPageSelected, which schedules the next advance.
            case 1:
                if (headerPager != null) {
                    int currentPage = headerPager.getCurrentItem();
                    int nextPage = currentPage + 1;
                    if (nextPage < headerPager.getAdapter().getCount()) {
                        headerPager.setCurrentItem(nextPage, true);
                    }
                }
                handled = true;
                break;
            // Other message codes are reported as unhandled.
            default:
                handled = false;
        }
        return handled;
    }

    // Page change: restart the auto-advance delay
    @Override
    public final void onPageSelected(int i) {
        handler.removeMessages(1);
        // Manual swipes and automatic advances both arrive here, so after the first advance every
        // later one waits 8000 ms.
        handler.sendEmptyMessageDelayed(1, 8000);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
