/*
 * Lets animators change the hue, saturation and value of a view's color one at a time, keeping the
 * HSV triple in a view tag. get and set read that triple through readHsv, which falls back to a
 * stored color tag or a ColorDrawable background, and set writes one slot back through applyHsv.
 * animateToColor either applies a target color at once or runs three component animators together.
 * Each animator writes its own slot of the same array, so their steps combine into one color.
 */
package com.qualeno.app.color;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.qualeno.lifx.R;

/**
 * <p>
 * A property which provides hue-saturation-value (HSV) access to a view element.
 * </p>
 *
 */
public class HsvProperty extends Property<View, Float> {

	/**
	 * Hue goes through HueProperty, whose set wraps values back into 0 to 360.
	 */
	public static final Property<View, Float> HUE = new HueProperty("hue");

	public static final Property<View, Float> SATURATION = new HsvProperty(
			"saturation", 1);

	public static final Property<View, Float> VALUE = new HsvProperty("value",
			2);

	/**
	 * Index into the HSV array: 0 hue, 1 saturation, 2 value.
	 */
	private final int component;

	public HsvProperty(String name, int component) {
		super(Float.class, name);
		this.component = component;
	}

	public static void animateToColor(View elem, int newColor, long duration) {

		float[] newHsv = new float[3];
		Color.colorToHSV(newColor, newHsv);

		if (duration == 0) {
			applyHsv(elem, newHsv);
		} else {
			float newHue = newHsv[0];
			float hue = HUE.get(elem);
			// Takes the shorter way round the hue circle: from 350 to 10 the difference is -340,
			// so newHue becomes 370, and HueProperty wraps values past 360 while it animates.
			if (Math.abs(newHue - hue) > 180) {
				newHue -= Math.signum(newHue - hue) * 360;
			}

			ObjectAnimator hueAnim = ObjectAnimator.ofFloat(elem, HUE, newHue)
					.setDuration(duration);
			ObjectAnimator satAnim = ObjectAnimator
					.ofFloat(elem, SATURATION, newHsv[1]).setDuration(duration);
			ObjectAnimator valAnim = ObjectAnimator.ofFloat(elem, VALUE,
					newHsv[2]).setDuration(duration);

			AnimatorSet set = new AnimatorSet();
			set.playTogether(hueAnim, satAnim, valAnim);
			set.start();
		}
	}

	/**
	 * The array itself is stored as the tag, so later reads and writes change this same array; the
	 * color tag keeps the packed ARGB value. An ImageView is tinted with a color filter instead of
	 * having its background changed.
	 */
	private static void applyHsv(View elem, float[] hsv) {
		elem.setTag(R.id.hsv, hsv);
		int color = Color.HSVToColor(hsv);
		elem.setTag(R.id.color, color);
		if (elem instanceof ImageView) {
			((ImageView) elem).setColorFilter(color);
		} else {
			elem.setBackgroundColor(color);
		}
	}

	/**
	 * If there is no HSV tag, no color tag and no ColorDrawable background, color stays 0 and the
	 * result is all zeros, which is black.
	 */
	private static float[] readHsv(View elem) {
		float[] hsv;
		Object tag = elem.getTag(R.id.hsv);
		if (tag instanceof float[]) {
			hsv = (float[]) tag;
		} else {
			hsv = new float[3];

			int color = 0;
			Object colorTag = elem.getTag(R.id.color);
			if (colorTag instanceof Integer) {
				color = (Integer) colorTag;
			} else {
				Drawable background = elem.getBackground();
				if (background instanceof ColorDrawable) {
					ColorDrawable backgroundColor = (ColorDrawable) background;
					color = backgroundColor.getColor();
				}
			}

			Color.colorToHSV(color, hsv);
		}
		return hsv;
	}

	@Override
	public final Float get(View elem) {
		float[] hsv = readHsv(elem);
		return hsv[component];
	}

	@Override
	public void set(View elem, Float newVal) {
		float[] hsv = readHsv(elem);
		hsv[component] = newVal;
		applyHsv(elem, hsv);
	}

}
