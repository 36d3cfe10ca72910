/*
 * Holds a color as hue in degrees, saturation and brightness on a 0 to 1 scale, and a Kelvin
 * temperature. It converts to and from the cloud FullColor form and the device Hsbk form. Static
 * helpers average a set of colors and map a single intensity value onto saturation and brightness.
 * Equality compares hue, saturation and brightness within a 0.005 tolerance and Kelvin exactly.
 */
package com.qualeno.core.model;

import com.qualeno.core.cloud.FullColor;
import com.qualeno.core.entity.BrightnessSupportRange;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.util.MathUtil;

import java.util.Collection;

/**
 * A simple container class that holds a Hue, Saturation,
 * Brightness, and Kelvin value to describe a color value.
 */
public class HSBKColor {

    public static final int MINIMUM_KEL = 2500;
    public static final int MAXIMUM_KEL = 9000;
    public static final int DEFAULT_KEL = 3500;
    public static final int DEFAULT_KELVIN = 3500;

    /**
     * Full-brightness white at 3500 K. getAverageColor returns this same shared instance for an
     * empty collection.
     */
    public static final HSBKColor DEFAULT_COLOR = new HSBKColor(
            0, 0, 1, DEFAULT_KELVIN
    );

    public static final float INTENSITY_FULL_SATURATION = .2f;

    public static final float INTENSITY_TIPPING_POINT = .5f;

    public static final float INTENSITY_COEFFICIENT = .625f;

    public static final float MINIMUM_HUE = 0f;
    public static final float MAXIMUM_HUE = 360f;

    public static final float MINIMUM_SAT = 0f;
    public static final float MAXIMUM_SAT = 1f;

    public static final float MINIMUM_BRI = 0F;
    public static final float MAXIMUM_BRI = 1F;

    public static final float MINIMUM_BRIGHTNESS = 1f / 1000f;

    private float mHue = 0f;
    private float mSat = 0f;
    private float mBri = 0f;
    private int mKel = DEFAULT_KEL;


    public HSBKColor(float h, float s, float b, int k) {
        mHue = h;
        mSat = s;
        mBri = b;
        mKel = k;
    }

    public HSBKColor(FullColor fullColor) {
        if (fullColor == null) {
            throw new IllegalArgumentException();
        }
        mHue = fullColor.getHue();
        mSat = fullColor.getSaturation();
        mBri = fullColor.getBrightness();
        mKel = fullColor.getKelvin();
    }

    /**
     * The device form scales hue to the range 0 to 1, so it is turned into degrees here: 0.5
     * becomes 180. getHsbk divides back.
     */
    public HSBKColor(LightDevice.Hsbk hsbk) {
        mHue = hsbk.getScaledHue() * MAXIMUM_HUE;
        mSat = hsbk.getScaledSaturation();
        mBri = hsbk.getScaledBrightness();
        mKel = hsbk.getKelvin();
    }

    public LightDevice.Hsbk getHsbk() {
        return new LightDevice.Hsbk(mHue / MAXIMUM_HUE, mSat, mBri, mKel);
    }

    public float getHue() {
        return mHue;
    }

    public float getSaturation() {
        return mSat;
    }

    public float getBrightness() {
        return mBri;
    }

    public int getKelvin() {
        return mKel;
    }

    /**
     * A color counts as white when its saturation is below the 0.005 tolerance.
     */
    public boolean isColored() {
        return getSaturation() >= EPSILON;
    }

    public boolean isWhite() {
        return getSaturation() < EPSILON;
    }

    public static HSBKColor getAverageColor(Collection<HSBKColor> colors) {
        if (colors.isEmpty()) {
            return DEFAULT_COLOR;
        }

        float h_x = 0f, h_y = 0f, h_angle, s = 0f, b = 0f;
        int k = 0;

        // hue is averaged as a circular mean of unit vectors
        for (HSBKColor color : colors) {
            // Hues 350 and 10 give a sine sum near zero and a positive cosine sum, so they average
            // to 0 rather than the arithmetic mean of 180.
            h_x += Math.sin((2 * Math.PI * color.mHue) / 360);
            h_y += Math.cos((2 * Math.PI * color.mHue) / 360);
            s += color.mSat;
            b += color.mBri;
            // A Kelvin of 0 counts as 3500, so 2500 and 0 average to 3000. The total is divided
            // with integer truncation.
            k += color.mKel == 0 ? DEFAULT_KEL : color.mKel;
        }
        // atan2 of the sine and cosine sums, divided by a full turn, gives the angle as a fraction
        // from -0.5 to 0.5. Negative fractions are shifted up by one, so a lone hue of 270 gives
        // -0.25, then 0.75, then 270.
        h_angle = (float) (Math.atan2(h_x, h_y) / (2 * Math.PI));
        h_angle = h_angle < 0f ? h_angle + 1f : h_angle;
        float h = 360 * h_angle;

        s /= colors.size();
        b /= colors.size();
        k /= colors.size();

        return new HSBKColor(h, s, b, k);
    }

    @Override
    public String toString() {
        return String.format("(H,S,B,K) = (%f,%f,%f,%d)", mHue, mSat, mBri, mKel);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof HSBKColor)) {
            return false;
        }

        HSBKColor otherColor = (HSBKColor) other;

        return (areValuesEqual(otherColor.mHue, this.mHue) &&
                areValuesEqual(otherColor.mSat, this.mSat) &&
                areValuesEqual(otherColor.mBri, this.mBri) &&
                otherColor.mKel == this.mKel);
    }

    public boolean equalsApproximate(Object other) {
        if (other == null || !(other instanceof HSBKColor)) {
            return false;
        }

        HSBKColor otherColor = (HSBKColor) other;

        // Hue is floored first, so 120.1 and 120.9 match, but 120.99 and 121.0 do not.
        return (areValuesEqual((float) Math.floor(otherColor.mHue), (float) Math.floor(this.mHue)) &&
                areValuesEqual(otherColor.mSat, this.mSat) &&
                areValuesEqual(otherColor.mBri, this.mBri) &&
                otherColor.mKel == this.mKel);
    }

    public float getLogBrightness() {
        // Brightness is capped at 1.001 and scaled by 100, and its natural log is divided by 4.6.
        // A brightness of 1 gives about 1.0 and 0.1 gives about 0.5. A brightness of 0 gives
        // negative infinity.
        return (float) (Math.log(Math.min(mBri, 1.001f) * 100) / 4.6);
    }




    /**
     * Tolerance used when comparing color components.
     */
    private static final float EPSILON = 0.005f;

    private boolean areValuesEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }

    /**
     * Intensities up to 0.5 keep full saturation and set brightness to intensity/0.5, with the
     * range's minimum as the lower bound, so 0.25 gives brightness 0.5. Above 0.5 brightness stays
     * at full and saturation drops by (intensity - 0.5)/0.625, so 0.75 gives 0.6 and 1 gives 0.2.
     * Kelvin is fixed at 3500.
     */
    public static HSBKColor getColor(float hue, float intensity, BrightnessSupportRange brightnessSupportRange) {
        float brightness, saturation;
        if (intensity <= INTENSITY_TIPPING_POINT) {
            brightness = MathUtil.clamp(intensity / INTENSITY_TIPPING_POINT, brightnessSupportRange.getMin(), MAXIMUM_BRI);
            saturation = MAXIMUM_BRI;
        } else {
            saturation = Math.min((INTENSITY_TIPPING_POINT - intensity) / INTENSITY_COEFFICIENT + MAXIMUM_BRI, MAXIMUM_BRI);
            brightness = MAXIMUM_BRI;
        }
        return new HSBKColor(hue, saturation, brightness, DEFAULT_KEL);
    }

    /**
     * Uses the same mapping as the range version, with 0.001 as the lowest brightness.
     */
    public static HSBKColor getColor(float hue, float intensity) {
        float brightness, saturation;
        if (intensity <= INTENSITY_TIPPING_POINT) {
            brightness = MathUtil.clamp(intensity / INTENSITY_TIPPING_POINT, MINIMUM_BRIGHTNESS, MAXIMUM_BRI);
            saturation = MAXIMUM_BRI;
        } else {
            saturation = Math.min((INTENSITY_TIPPING_POINT - intensity) / INTENSITY_COEFFICIENT + MAXIMUM_BRI, MAXIMUM_BRI);
            brightness = MAXIMUM_BRI;
        }
        return new HSBKColor(hue, saturation, brightness, DEFAULT_KEL);
    }
}
