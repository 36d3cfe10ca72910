/*
 * On any broadcast it receives, shows a long toast and asks FavouriteWidget to reload its cached
 * lights and scenes.
 */
package com.qualeno.app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "BOOTUP!", Toast.LENGTH_LONG).show();
        FavouriteWidget.loadCachedItems();
    }
}
