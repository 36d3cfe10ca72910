package com.qualeno.app.activities;

import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.q;
import com.google.android.gms.wearable.g;
import com.google.android.gms.wearable.i;

/**
 * Passes every item in the result, in order, to loadBulbState, the same way SceneDataCallback
 * feeds loadScenes.
 */
final class VirtualBulbDataCallback implements q {
    final VirtualBulbActivity activity;

    VirtualBulbDataCallback(VirtualBulbActivity virtualBulbActivity) {
        this.activity = virtualBulbActivity;
    }

    @Override
    public final
    void a(p res) {
        i items = (i) res;
        for (g dataItem : (Iterable<g>) items) {
            this.activity.loadBulbState(dataItem);
        }
        items.a();
    }
}
