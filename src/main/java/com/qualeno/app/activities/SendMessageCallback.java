/*
 * Once the connected-node query completes, sends the stored path and payload as a Wearable message
 * to each returned node through the activity's API client. The result is cast, so it must be a
 * connected-nodes result.
 */
package com.qualeno.app.activities;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

final class SendMessageCallback implements ResultCallback {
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
    public final void onResult(Result res) {
        // An empty node list sends nothing and raises no error.
        for (Node node : (List<Node>) ((NodeApi.GetConnectedNodesResult) res).getNodes()) {
            Wearable.MessageApi.sendMessage(this.activity.apiClient, node.getId(), this.path, this.payload);
        }
    }
}
