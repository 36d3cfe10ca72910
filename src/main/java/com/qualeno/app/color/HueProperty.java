package com.qualeno.app.color;

import android.view.View;

final class HueProperty extends HsvProperty {

	HueProperty(String name) {
		super(name, 0);
	}

	/**
	 * Sets the hue component of the color associated with this view. Wraps
	 * the hue value into the range 0 to 360.
	 *
	 * @param elem
	 *            The View to store the hue value upon
	 * @param newVal
	 *            The new hue value
	 */
	@Override
	public final void set(View elem, Float newVal) {
		// The loops accept any value, however far out of range; exactly 360 is left as it is.
		while (newVal < 0) {
			newVal += 360;
		}
		while (newVal > 360) {
			newVal -= 360;
		}
		super.set(elem, newVal);
	}

}
