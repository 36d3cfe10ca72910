/*
 * Holds a fixed, ordered set of fade-off choices, each with a string resource id, an English label
 * and a duration in milliseconds. The set is shared through one static instance.
 */
package com.qualeno.app.dashboard.item;

import com.qualeno.lifx.R;

import java.util.List;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;

public final class FadeOptions {

    public static final FadeOptions instance = new FadeOptions();

    /**
     * Each duration is in milliseconds and matches its label. For example, 120000 / 1000 = 120 s =
     * 2 minutes. The entries run from shortest to longest, so callers that show them in list order
     * get a rising scale.
     */
    private static final List<Triple<Integer, String, Integer>> options = CollectionsKt.listOf(
        new Triple<>(R.string.fade_off_10s, "10 seconds", 10000),
        new Triple<>(R.string.fade_off_30s, "30 seconds", 30000),
        new Triple<>(R.string.fade_off_2m, "2 minutes", 120000),
        new Triple<>(R.string.fade_off_5m, "5 minutes", 300000),
        new Triple<>(R.string.fade_off_10m, "10 minutes", 600000),
        new Triple<>(R.string.fade_off_30m, "30 minutes", 1800000));

    private FadeOptions() {
    }

    /**
     * Returns the same shared list on every call rather than building a new one.
     */
    public final List<Triple<Integer, String, Integer>> getOptions() {

        return options;
    }
}
