/*
 * Binds the store item fragment's layout views into its fields and wires its four buttons, then
 * clears those fields again on reset. inject first runs the parent fragment's injector, then looks
 * up each view by id and casts it to the field's widget type. The color and cap buttons open
 * selection dialogs targeted at the fragment, the quantity button uses QuantityClickListener, and
 * the buy button calls purchase. reset runs the parent reset and then nulls the same eight fields
 * that inject sets.
 */
package com.qualeno.app.store;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.store.dialog.CapSelectionDialog;
import com.qualeno.app.store.dialog.ColorSelectionDialog;
import com.qualeno.app.util.MaterialScrollFragment$$ViewInjector;
import com.qualeno.lifx.R;

public class ViewItemFragment$$ViewInjector {
    /**
     * Every lookup here is a required one, so a layout missing any of these ids fails during
     * injection instead of leaving a null field. The text argument names the field or method for
     * that failure message.
     */
    public static void inject(ButterKnife.Finder finder, final ViewItemFragment target, Object source) {
        // The superclass's views are bound before this class's own.
        MaterialScrollFragment$$ViewInjector.inject(finder, target, source);
        View view;
        view = finder.findRequiredView(source, R.id.description, "field 'description'");
        target.description = (TextView) view;
        view = finder.findRequiredView(source, R.id.quantity, "field 'displayQuantity'");
        target.displayQuantity = (TextView) view;
        view = finder.findRequiredView(source, R.id.quantity_type, "field 'quantityType'");
        target.quantityType = (TextView) view;
        view = finder.findRequiredView(source, R.id.cap_type, "field 'capType'");
        target.capType = (TextView) view;
        view = finder.findRequiredView(source, R.id.cap_type_icon, "field 'capTypeIcon'");
        target.capTypeIcon = (ImageView) view;
        view = finder.findRequiredView(source, R.id.color_icon, "field 'colorIcon'");
        target.colorIcon = (ImageView) view;
        view = finder.findRequiredView(source, R.id.color, "field 'displayColor'");
        target.displayColor = (TextView) view;
        view = finder.findRequiredView(source, R.id.store_link, "field 'storeLink'");
        target.storeLink = (TextView) view;

        // Each anonymous listener captures target, so the dialog it opens has the fragment as its
        // target and reports the pick back through the fragment's listener interface.
        view = finder.findRequiredView(source, R.id.btn_color, "method 'changeColor'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
            ) {
                ColorSelectionDialog.show(target);
            }
        });
        view = finder.findRequiredView(source, R.id.btn_cap_type, "method 'changeCapType'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
            ) {
                CapSelectionDialog.show(target);
            }
        });
        // QuantityClickListener reads fragment.quantity when clicked, not when bound, so the
        // picker always starts from the latest choice.
        view = finder.findRequiredView(source, R.id.btn_quantity, "method 'changeQuantity'");
        view.setOnClickListener(
                new QuantityClickListener(target));
        view = finder.findRequiredView(source, R.id.btn_buy, "method 'purchase'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
            ) {
                // purchase is public so the binding can call it directly; the options menu buy
                // action reaches the same method.
                target.purchase();
            }
        });
    }

    /**
     * Only the view fields are released; the click listeners set in inject are left on their
     * views.
     */
    public static void reset(ViewItemFragment target) {
        MaterialScrollFragment$$ViewInjector.reset(target);
        target.description = null;
        target.displayQuantity = null;
        target.quantityType = null;
        target.capType = null;
        target.capTypeIcon = null;
        target.colorIcon = null;
        target.displayColor = null;
        target.storeLink = null;
    }
}
