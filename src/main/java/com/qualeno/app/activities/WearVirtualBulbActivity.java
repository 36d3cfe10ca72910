/*
 * Shows a full-screen colour swatch that mirrors the light state stored in the color data item.
 * When the client connects, the activity reads the current item, and any later change to it goes
 * through applyColorData to the handler, which animates the swatch. While the screen is visible,
 * it writes a reachable data item every 15 seconds. On pause it writes unreachable, stops the
 * repeats and disconnects.
 */
package com.qualeno.app.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.qualeno.app.util.ColorAnimator;
import com.qualeno.app.util.ColorConverter;
import com.qualeno.lifx.R;

public class WearVirtualBulbActivity extends Activity implements Handler.Callback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {
    /**
     * Messages 1 and 2 carry a colour in arg1 and a duration in arg2 for the swatch animation;
     * message 3 re-announces reachability.
     */
    private final Handler handler = new Handler(this);
    private View colorIndicator;
    private GoogleApiClient apiClient;

    /**
     * Converts hue, saturation, brightness and kelvin to one colour int. The white and coloured
     * cases differ only in the message what, and handleMessage treats both the same way. The
     * duration is narrowed to int to fit in arg2.
     */
    void applyColorData(DataItem event) {
        DataMap dataMap = DataMap.fromByteArray(event.getData());
        float saturation = dataMap.getFloat("com.qualeno.lifx.saturation");
        int color = ColorConverter.toColor(dataMap.getFloat("com.qualeno.lifx.hue"), saturation,
                dataMap.getFloat("com.qualeno.lifx.brightness"), dataMap.getInt("com.qualeno.lifx.kelvin"));
        if (ColorConverter.isWhite(saturation)) {
            handler.sendMessage(handler.obtainMessage(1, color, (int) dataMap.getLong("com.qualeno.lifx.duration")));
        } else {
            handler.sendMessage(handler.obtainMessage(2, color, (int) dataMap.getLong("com.qualeno.lifx.duration")));
        }
    }

    /**
     * The timestamp makes each write differ from the previous one, so the item counts as changed
     * even when the flag is the same.
     */
    private void sendReachable(boolean reachable) {
        PutDataMapRequest builder = PutDataMapRequest.create("/com.qualeno.lifx/reachable");
        builder.getDataMap().putBoolean("com.qualeno.lifx.reachable", reachable);
        builder.getDataMap().putLong("com.qualeno.lifx.timestamp", System.currentTimeMillis());
        Wearable.DataApi.putDataItem(apiClient, builder.asPutDataRequest());
        // While visible, reachability is re-announced periodically
        if (reachable) {
            // Message 3 calls this method again with true, so the 15000 ms loop keeps running
            // until a false call removes the pending message.
            handler.sendEmptyMessageDelayed(3, 15000);
        } else {
            handler.removeMessages(3);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        DataApi api = Wearable.DataApi;
        api.addListener(apiClient, this);
        // Reachability is announced before the current colour is read.
        sendReachable(true);
        // A path-only wear URI matches the colour item from any node; when there are several, the
        // last one processed is the one shown.
        api.getDataItems(apiClient, new Uri.Builder().scheme("wear").path("/com.qualeno.lifx/color").build())
                .setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer dataItems) {
                for (DataItem item : dataItems) {
                    applyColorData(item);
                }
                dataItems.release();
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                if ("/com.qualeno.lifx/color".equals(item.getUri().getPath())) {
                    applyColorData(item);
                }
            }
        }
        // The event buffer has to be released after iteration.
        dataEventBuffer.release();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
            case 2:
                int color = msg.arg1;
                int duration = msg.arg2;
                ColorAnimator.animate(colorIndicator, color, duration);
                return true;
            case 3:
                sendReachable(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual);
        colorIndicator = findViewById(R.id.color_indicator);
        // Keeps the display on for as long as this view is shown.
        colorIndicator.setKeepScreenOn(true);
        // Shows the default colour immediately (zero duration) until real colour data arrives.
        ColorAnimator.animate(colorIndicator, ColorConverter.DEFAULT_COLOR, 0);
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        apiClient = builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(Wearable.API).build();
    }

    @Override
    protected void onPause() {
        // Sending false also cancels any pending re-announce, so no tick fires after the pause.
        sendReachable(false);
        DataApi api = Wearable.DataApi;
        api.removeListener(apiClient, this);
        // Give the unreachable update a moment to go out before disconnecting
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
        apiClient.disconnect();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        apiClient.connect();
    }
}
