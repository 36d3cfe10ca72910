package com.qualeno.app.activities;

import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.q;
import com.google.android.gms.wearable.g;
import com.google.android.gms.wearable.i;

/**
 * Passes every item in the result to loadScenes. Each call rebuilds the whole map, so the last
 * item determines what is shown.
 */
final class SceneDataCallback implements q {
    final SceneActivationActivity activity;

    SceneDataCallback(SceneActivationActivity sceneActivationActivity) {
        this.activity = sceneActivationActivity;
    }

    @Override
    public final
    void a(p res) {
        i items = (i) res;
        for (g dataItem : (Iterable<g>) items) {
            this.activity.loadScenes(dataItem);
        }
        items.a();
    }
}
