/*
 * Plants Timber's debug tree once; the treeCount check keeps a second call from adding a duplicate
 * tree that would log every line twice.
 */
package com.qualeno.app;

import android.content.Context;

import timber.log.Timber;

/**
 * What this build variant sets up when the main screen starts: its log output, which Timber
 * sends nowhere until a tree is planted.
 */
public final class VariantConfig {
    private VariantConfig() {
    }

    public static void configure(Context context) {
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }
}
