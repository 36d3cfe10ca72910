package com.qualeno.app.activities;

import com.google.android.gms.common.api.p;
import com.google.android.gms.common.api.q;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.t;

import java.util.List;

/**
 * Keeps the path and payload until the list arrives. Each entry gets its own send, and an empty
 * list sends nothing.
 */
final class SendMessageCallback implements q {
    final SceneActivationActivity activity;
    final String path;
    final byte[] payload;

    SendMessageCallback(SceneActivationActivity sceneActivationActivity, String str, byte[] bArr) {
        this.activity = sceneActivationActivity;
        this.path = str;
        this.payload = bArr;
    }

    // Sends the message to every connected node
    @Override
    public final void a(p res) {
        for (o node : (List<o>) ((com.google.android.gms.wearable.q) res).a()) {
            t.b.a(this.activity.apiClient, node.a(), this.path, this.payload);
        }
    }
}
