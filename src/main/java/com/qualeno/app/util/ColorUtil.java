/*
 * Color helpers: maps preset color names to localized strings, turns an HSBK color into a
 * displayable ARGB int, and looks up color names in a fixed table. hsbkToColor takes one of two
 * paths: saturated colors use their own hue and saturation with brightness clamped to a range,
 * while unsaturated ones take their tint from the nearest UI white for their kelvin.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;

import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.R;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ColorUtil {

    /**
     * LinkedHashMap keeps insertion order, so callers iterate the presets in this order.
     */
    public static final Map<String, Integer> PRESET_COLOR_NAMES = new LinkedHashMap<String, Integer>() {
        {
            put("red",    R.string.red);
            put("orange", R.string.orange);
            put("yellow", R.string.yellow);
            put("green",  R.string.green);
            put("cyan",   R.string.cyan);
            put("blue",   R.string.blue);
            put("purple", R.string.purple);
            put("pink",   R.string.pink);
        }
    };

    /**
     * Returns a new map in preset order, mapping each key to its localized name.
     */
    public static final Map<String, String> getLocalizedColorNames(Context context) {

        Map<String, String> localizedColorNames = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Integer> entry: PRESET_COLOR_NAMES.entrySet()) {
            localizedColorNames.put(entry.getKey(), context.getResources().getString(entry.getValue()));
        }

        return localizedColorNames;
    }

    public static int hsbkToColor(HSBKColor hsbkColor, float floorBrightness, float maxBrightness) {

        // A null color gives black.
        int color = Color.BLACK;

        if (hsbkColor != null) {
            float hsv[] = new float[3];
            if (isSaturated(hsbkColor)) {

                float brightness = hsbkColor.getBrightness();
                // Brightness is clamped to the floor and max; with floor 0.2, max 0.9 and
                // brightness 0.1, the result is 0.2.
                if (brightness < floorBrightness) {
                    brightness = floorBrightness;
                } else if (brightness > maxBrightness) {
                    brightness = maxBrightness;
                }

                hsv[0] = hsbkColor.getHue();
                hsv[1] = hsbkColor.getSaturation();
                hsv[2] = brightness;
            } else {
                // Use white tint.
                Color.colorToHSV(Whites.findNearestUiColor(hsbkColor.getKelvin()), hsv);
                // Offset the bulb brightness by the floor brightness, capped at the maximum.
                float brightness = floorBrightness + hsbkColor.getBrightness();
                // With floor 0.3, bulb brightness 0.5 and max 1.0 this gives 0.8; if the white's
                // own value is 0.9, the final value is 0.72.
                brightness = Math.min(maxBrightness, brightness);
                // Map the bulb brightness to the UI range.
                brightness *= hsv[2];
                hsv[2] = brightness;
            }

            color = Color.HSVToColor(hsv);
        }

        return color;
    }

    public static boolean isSaturated(HSBKColor color) {
        // Saturation at or below 0.001 counts as white, so the kelvin path is used.
        return (color != null) && (color.getSaturation() > 0.001);
    }


    /**
     * Several names share a value: aqua is cyan, fuchsia and pink are magenta, lime is green.
     */
    private static final Map<String, Integer> COLOR_VALUES = new ArrayMap<>();
    static {
        COLOR_VALUES.put("black", Color.BLACK);
        COLOR_VALUES.put("white", Color.WHITE);

        COLOR_VALUES.put("red", Color.RED);
        COLOR_VALUES.put("green", Color.GREEN);
        COLOR_VALUES.put("blue", Color.BLUE);

        COLOR_VALUES.put("yellow", Color.YELLOW);
        COLOR_VALUES.put("cyan", Color.CYAN);
        COLOR_VALUES.put("magenta", Color.MAGENTA);

        COLOR_VALUES.put("aqua", Color.CYAN);
        COLOR_VALUES.put("fuchsia", Color.MAGENTA);
        COLOR_VALUES.put("lime", Color.GREEN);

        COLOR_VALUES.put("maroon", 0xff800000);
        COLOR_VALUES.put("navy", 0xff000080);
        COLOR_VALUES.put("olive", 0xff808000);
        COLOR_VALUES.put("purple", 0xff800080);
        COLOR_VALUES.put("teal", 0xff008080);

        COLOR_VALUES.put("orange", 0xffff9900);
        COLOR_VALUES.put("pink", Color.MAGENTA);
    }

    public static Integer lookupColor(String token) {
        // The lookup ignores case because it lowercases the token; it returns null for names not
        // in the table, and a null token throws.
        return COLOR_VALUES.get(token.toLowerCase());
    }
}
