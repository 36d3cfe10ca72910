/*
 * Converts hue, saturation, brightness and kelvin values into Android colour ints, tinting
 * near-zero saturation by kelvin instead of by hue.
 */
package com.qualeno.app.util;

import android.graphics.Color;

/**
 * Turns a light's hue (degrees), saturation and brightness (0..1) and kelvin into a screen colour.
 */
public final class ColorConverter {

    /**
     * Takes the white branch at 3500K: cool is 1000/6500, about 0.15, giving rgb(249, 178, 115) at
     * full brightness.
     */
    public static final int DEFAULT_COLOR = toColor(0f, 0f, 1f, 3500);

    private ColorConverter() {
    }

    /** Saturations of 0.001 and below count as white. */
    public static boolean isWhite(float saturation) {
        return saturation <= 0.001f;
    }

    /**
     * Whites are tinted from warm orange at 2500K to cool blue at 9000K.
     */
    public static int toColor(float hue, float saturation, float brightness, int kelvin) {
        if (!isWhite(saturation)) {
            return Color.HSVToColor(new float[]{hue, saturation, brightness});
        }
        float cool = Math.max(0f, Math.min(1f, (kelvin - 2500) / 6500f));
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb(255 - (int) (45 * cool), 170 + (int) (55 * cool), 90 + (int) (165 * cool)), hsv);
        // Scaling only the HSV value keeps the tint and dims it; brightness 0 gives black.
        hsv[2] *= brightness;
        return Color.HSVToColor(hsv);
    }
}
