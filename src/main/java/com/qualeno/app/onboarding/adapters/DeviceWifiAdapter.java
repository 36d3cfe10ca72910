/*
 * Lists access points in a list view and adds one extra row at the end for picking another
 * network. getCount reports one more than the stored items. getView draws that last row itself
 * with a fixed label and leaves the others to ArrayAdapter. getItem returns null for it, so
 * callers can tell it apart from a real access point. getAccessPoints copies only the real items.
 * The exposed receiver only triggers a redraw, so the code that owns this adapter must register it
 * for the broadcasts it cares about.
 */
package com.qualeno.app.onboarding.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.R;
import com.qualeno.lifx.onboarding.AccessPoint;

import java.util.ArrayList;

public class DeviceWifiAdapter
    extends ArrayAdapter<AccessPoint> {

    /**
     * A Broadcast receiver which refreshes this adapter when it receives a broadcast
     */
    public final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public DeviceWifiAdapter(Context context) {
        // Rows use the same layout and text view id as the extra row built in getView. No separate
        // view type is declared, so a recycled view from either kind of row fits the other.
        super(context, R.layout.list_item_material, android.R.id.text1);
    }

    @Override
    public int getCount() {
        // one extra row for the "other network" entry
        return super.getCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int count = super.getCount();
        // The position equal to the real item count is the extra row. With three access points,
        // positions 0 to 2 go to ArrayAdapter and position 3 gets the other-network label.
        if (position == count) {
            if (convertView == null) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.list_item_material, parent, false);
            }
            TextView textView = ButterKnife.findById(convertView, android.R.id.text1);
            textView.setText(R.string.onboard_connect_wifi_network_other);

            view = convertView;
        } else {
            view = super.getView(position, convertView, parent);
        }
        return view;
    }

    public final ArrayList<AccessPoint> getAccessPoints() {
        int count = super.getCount();
        ArrayList<AccessPoint> accessPointList = new ArrayList<AccessPoint>(count);
        for (int index = 0; index < count; index++) {
            // Calling super.getItem skips the override, which would return null only at the extra
            // position that this loop never reaches.
            accessPointList.add(super.getItem(index));
        }
        return accessPointList;
    }

    @Override
    public AccessPoint getItem(int position) {
        return (position == super.getCount()) ? null : super.getItem(position);
    }

}
