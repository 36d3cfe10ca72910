/*
 * Adds a timed-out flag and a help view to the shared onboarding adapter. markTimedOut sets the
 * flag and redraws the list, and hasDevices holds while getCount is above zero.
 */
package com.qualeno.app.onboarding.adapters;

import android.content.Context;
import android.widget.TextView;

/**
 * The fresh devices of the Wi-Fi scan, as ChooseBulbFragment lists them: with the help view below
 * the list, and marked timed out once none has turned up in time.
 */
public class DeviceAdapter extends com.qualeno.lifx.onboarding.DeviceAdapter {
    public boolean timedOut;
    private TextView helpView;

    public DeviceAdapter(Context context) {
        super(context);
    }

    public void setHelpView(TextView helpView) {
        this.helpView = helpView;
    }

    public void markTimedOut() {
        timedOut = true;
        notifyDataSetChanged();
    }

    public boolean hasDevices() {
        return getCount() > 0;
    }
}
