/*
 * Chooses between the two updater versions: V1 gets the assets and the client, and any other value
 * gets V2, which also gets the app's files directory.
 */
package com.qualeno.ota;

import android.content.Context;

import com.qualeno.core.Client;
import com.qualeno.ota.v1.LifxAndroidOTAv1;
import com.qualeno.ota.v2.LifxAndroidOTAv2;

/**
 * Makes the updater that LifxAndroidOTAService runs.
 */
final class OTAUtils {
    private OTAUtils() {
    }

    /**
     * Null when the updater cannot be loaded: both load a native library when first used.
     */
    static LifxAndroidOTAUpdater getUpdaterImplementation(Context context, Client client, LifxAndroidOTAService.OTAUpdater updater) {
        try {
            return updater == LifxAndroidOTAService.OTAUpdater.V1 ? new LifxAndroidOTAv1(context.getAssets(), client)
                    : new LifxAndroidOTAv2(context.getAssets(), context.getFilesDir().getPath(), client);
        } catch (LinkageError e) {
            return null;
        }
    }
}
