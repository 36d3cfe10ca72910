/*
 * Opens a number picker targeted at the item fragment, limited to 1 through 99 and starting at the
 * fragment's current quantity, with the item's plural resource for its label.
 */
package com.qualeno.app.store;

import android.view.View;

import com.qualeno.app.pickers.NumberPickerFragment;
import com.qualeno.lifx.R;

final class QuantityClickListener implements View.OnClickListener {
    final ViewItemFragment fragment;

    QuantityClickListener(ViewItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        NumberPickerFragment.newInstance(fragment, R.string.store_qty_title, fragment.item.quantityPlurals, 1, 99, fragment.quantity).show(fragment.getFragmentManager(), "choose quantity");
    }
}
