package com.qualeno.app.activities;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;

/**
 * Passes every item in the result, in order, to applyColorData, the same way SceneDataCallback
 * feeds loadLocations.
 */
final class VirtualBulbDataCallback implements ResultCallback {
    final WearVirtualBulbActivity activity;

    VirtualBulbDataCallback(WearVirtualBulbActivity virtualBulbActivity) {
        this.activity = virtualBulbActivity;
    }

    @Override
    public final
    void onResult(Result res) {
        DataItemBuffer items = (DataItemBuffer) res;
        for (DataItem dataItem : (Iterable<DataItem>) items) {
            this.activity.applyColorData(dataItem);
        }
        items.release();
    }
}
