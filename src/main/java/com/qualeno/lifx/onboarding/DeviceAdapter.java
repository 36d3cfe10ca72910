/*
 * Lists FreshDevice entries built from Wi-Fi scan results that FreshDevice.isLifxNetwork accepts.
 * The constructor starts a scan, and scanReceiver rebuilds the list whenever it gets a broadcast.
 * restartScan starts another scan and posts message 2 after scanTimeout, and handling that message
 * calls restartScan again, so scanning repeats until the messages are removed.
 */
package com.qualeno.lifx.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.qualeno.lifx.R;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Adapter of FreshDevices found in Wi-Fi scan results
 */
public
class DeviceAdapter
extends ArrayAdapter<FreshDevice>
implements Handler.Callback {

    public final Handler handler =
            new Handler(this);

    long scanInterval = 3000;

    /**
     * Delay in milliseconds before the next restart, so a rescan runs about every 20 seconds.
     */
    private long scanTimeout = 20000;

    private final WifiManager wifiManager;

    public
    DeviceAdapter(Context context) {
        super(context, R.layout.list_item_material, android.R.id.text1);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    public final void restartScan() {
        // Removing pending messages first keeps at most one restart scheduled, however often this
        // is called.
        handler.removeMessages(1);
        handler.removeMessages(2);
        wifiManager.startScan();
        handler.sendEmptyMessageDelayed(2, scanTimeout);
    }

    public final
    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public
        void onReceive(Context c, Intent i) {
            refreshDevices();
        }
    };

    public final void refreshDevices() {
        List<ScanResult> list = wifiManager.getScanResults();

        if (list != null) {
            // The TreeSet sorts entries and keeps one of any that compare equal, so a network seen
            // in several results appears once.
            SortedSet<FreshDevice> scanResults = new TreeSet<FreshDevice>();
            for (ScanResult result : list) {
                if (FreshDevice.isLifxNetwork(result)) {
                    scanResults.add(new FreshDevice(result.SSID, result.BSSID));
                }
            }

            // The contents are replaced only when scan results exist; a null list keeps the
            // previous entries.
            clear();
            addAll(scanResults);
        }
    }

    @Override public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Both message codes restart the scan, and returning true marks the message as
            // handled.
            case 0x01:
            case 0x02: {
                restartScan();
                return true;
            }

            default: {
                return false;
            }
        }
    }

}
