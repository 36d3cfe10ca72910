/*
 * Animatable float property that shows a cost in a TextView. set formats the value through the
 * store_cost string and stores it as a tag. get reads the tag back, returning 0 before anything
 * was set.
 */
package com.qualeno.app.store;

import android.app.Activity;
import android.util.Property;
import android.widget.TextView;

import com.qualeno.lifx.R;

class CheckoutFragment$2 extends Property<TextView, Float> {
    final CheckoutFragment fragment;

    CheckoutFragment$2(CheckoutFragment fragment, Class<Float> floatClass, String str) {
        super(floatClass, str);
        this.fragment = fragment;
    }

    @Override
    public Float get(TextView textView) {
        Float f = (Float) textView.getTag(R.id.tag_cost);
        return f == null ? Float.valueOf(0.0f) : f;
    }

    @Override
    public void set(TextView textView, Float f) {
        Activity activity = this.fragment.getActivity();
        // Without an activity the text cannot be formatted, but the tag is still updated so get
        // stays in step with the animation.
        if (activity != null) {
            textView.setText(activity.getString(R.string.store_cost, new Object[]{f}));
        }
        textView.setTag(R.id.tag_cost, f);
    }
}
