package com.qualeno.app.activities;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;

/**
 * Passes every item in the result to loadLocations. Each call rebuilds the whole map, so the last
 * item determines what is shown.
 */
final class SceneDataCallback implements ResultCallback {
    final SceneActivationActivity activity;

    SceneDataCallback(SceneActivationActivity sceneActivationActivity) {
        this.activity = sceneActivationActivity;
    }

    @Override
    public final
    void onResult(Result res) {
        DataItemBuffer items = (DataItemBuffer) res;
        for (DataItem dataItem : (Iterable<DataItem>) items) {
            this.activity.loadLocations(dataItem);
        }
        items.release();
    }
}
