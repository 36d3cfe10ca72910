package com.qualeno.app.color;

import android.graphics.Color;

/**
 * Transforms hue, saturation, brightness and a Kelvin level to a single
 * color value.
 *
 */
public abstract class ColorTemperature {

    /**
     * KELVIN_STEPS and TEMPERATURE_COLORS are parallel: entry i of each belongs together, so both
     * must keep the same length.
     */
    private static final int[] KELVIN_STEPS = { 2500, 2750, 3000, 3200, 3500,
            4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500, 9000 };

    private static final int[] TEMPERATURE_COLORS = { 0xFFFFDEB8, 0xFFFFE1B8,
            0xFFFFE4C2, 0xFFFFE6C7, 0xFFFFE7CB, 0xFFFFEBD1, 0xFFFFEFD8,
            0xFFFEF0DC, 0xFFFDF0E1, 0xFFFAF2E7, 0xFFF8F4ED, 0xFFF6F4F1,
            0xFFF4F5F6, 0xFFF0F4F9, 0xFFEDF4FB, 0xFFEBF4FD, };

    /**
     * Must stay below the two tables: static fields initialise in order, and the tables would
     * still be null here.
     */
    public static final int DEFAULT_COLOR = temperatureToColor(0, 0, 1, 3500);

    /**
     * Converts a hue, saturation, brightness and Kelvin level to a color. The
     * hue and saturation are used when the saturation is non-zero; otherwise
     * the color of the Kelvin level is used.
     *
     * @param preferredHue
     *            Preferred hue
     * @param preferredSaturation
     *            Preferred saturation
     * @param brightness
     *            Brightness value component
     * @param kelvin
     *            Kelvin level to be used if no preferred saturation is
     *            specified
     * @return Composite color ARGB value after evaluating the preferred hue,
     *         saturation, brightness, and kelvin temperature
     */
    public static int temperatureToColor(float preferredHue,
            float preferredSaturation, float brightness, int kelvin) {

        float[] hsv = new float[3];

        if (isNonZero(preferredSaturation)) {
            hsv[0] = preferredHue;
            hsv[1] = preferredSaturation;
            // Maps brightness 0..1 to about 0.167..1, so zero brightness still gives a visible
            // color.
            hsv[2] = (brightness + 0.2f) / 1.2f;
        } else if (kelvin >= KELVIN_STEPS[0]) {
            int temperatureColor = TEMPERATURE_COLORS[TEMPERATURE_COLORS.length - 1];
            // Picks the last step not above kelvin. 3300 gives the 3200 color, and 9000 or more
            // keeps the last color.
            for (int i = 1; i < KELVIN_STEPS.length; i++) {
                if (KELVIN_STEPS[i] > kelvin) {
                    temperatureColor = TEMPERATURE_COLORS[i - 1];
                    break;
                }
            }

            temperatureToColorHsv(
                    hsv,
                    temperatureColor,
                    brightness);

        } else {
            // Any kelvin below the first step uses the first color.
            temperatureToColorHsv(
                    hsv,
                    TEMPERATURE_COLORS[0],
                    brightness);
        }

        return Color.HSVToColor(hsv);
    }

    private static void temperatureToColorHsv(float[] hsv, int temperatureColor, float brightness) {
        Color.colorToHSV(temperatureColor, hsv);
        // Halves the table color's saturation and scales its value with the same brightness
        // mapping as the hue branch.
        hsv[1] = hsv[1] / 2;
        hsv[2] = hsv[2] * ((brightness + 0.2f) / 1.2f);
    }

    /**
     * Returns true if a value is greater than a small threshold.
     *
     * @param value
     *            The value to compare
     * @return True if the value is above the threshold, otherwise
     *         false.
     */
    public static boolean isNonZero(float value) {
        return value > 0.0001;
    }

}
