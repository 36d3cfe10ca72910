/*
 * Runs the onboarding step where the user picks the Wi-Fi network a newly connected bulb should
 * join. The access point list comes first from the arguments or saved state. While the fragment is
 * resumed, the adapter's receiver takes updates that OnboardingService broadcasts after the
 * fragment asks it for access points. A chosen network, with a password from WifiPasswordDialog
 * when it is secured, goes to onNetworkChosen, which runs OnboardDeviceTask under a progress
 * dialog. The task result either finishes without a location or opens CustomiseFragment; a failure
 * shows a toast and, except for a wrong password, returns to the previous page.
 */
package com.qualeno.app.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeno.app.onboarding.adapters.DeviceWifiAdapter;
import com.qualeno.app.onboarding.customise.CustomiseFragment;
import com.qualeno.app.onboarding.tasks.OnboardDeviceTask;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.entity.Light;
import com.qualeno.core.structle.Wifi;
import com.qualeno.lifx.R;
import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.FreshDevice;
import com.qualeno.lifx.onboarding.OnboardingException;
import com.qualeno.lifx.onboarding.OnboardingService;

import java.util.ArrayList;
import java.util.Collection;

/** A fragment to choose a Wi-Fi network for newly connected bulbs to join. */
public final class ConnectWifiFragment extends MaterialScrollFragment implements AdapterView.OnItemClickListener, WifiPasswordDialog.Callback, OnboardDeviceTask.OnDeviceOnboardedListener {
    private static final String argPrefix = ConnectWifiFragment.class.getName();
    private static final String argDevice = argPrefix + ".device";
    private static final String argWifi = argPrefix + ".wifi";

    private static final ConnectWifiFragment$Callbacks noOpCallbacks = new ConnectWifiFragment$1();
    private DeviceWifiAdapter wifiAdapter;
    /**
     * Package-visible; holds the shared placeholder outside attachment and is replaced in
     * onAttach.
     */
    ConnectWifiFragment$Callbacks callbacks = noOpCallbacks;

    public ConnectWifiFragment() {
        super(true, R.drawable.onboard_connect_wifi, R.color.bg_onboard_connect_wifi,
                R.string.onboard_connect_wifi,
                R.string.onboard_connect_wifi_sub);
    }

    /**
     * @param freshDevice The newly connected device. This must already be connected.
     * @param wifiList     The list of Wi-Fi networks.
     */
    public static ConnectWifiFragment newInstance(final FreshDevice freshDevice, final Collection<AccessPoint> wifiList) {
        final Bundle args = new Bundle();
        args.putParcelable(ConnectWifiFragment.argDevice, freshDevice);
        // Copied into an ArrayList because putParcelableArrayList only accepts that type.
        args.putParcelableArrayList(ConnectWifiFragment.argWifi, new ArrayList<>(wifiList));
        final ConnectWifiFragment fragment = new ConnectWifiFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ConnectWifiFragment$Callbacks) {
            this.callbacks = (ConnectWifiFragment$Callbacks) activity;
        } else {
            throw new IllegalArgumentException(String.format("%s must be attached to an activity that implements its callbacks (%s does not)",
                    ConnectWifiFragment.class.getName(), activity.getClass().getName()));
        }
    }

    @Override
    public void onDetach() {
        // After detach, late task results reach the placeholder instead of the old activity.
        this.callbacks = ConnectWifiFragment.noOpCallbacks;
        super.onDetach();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView helpFooter = addHelpFooter(R.string.onboard_connect_wifi_help);
        helpFooter.setOnClickListener(new ConnectWifiFragment$2(this));
        final ListView listView = getListView();
        listView.setOnItemClickListener(this);
        this.wifiAdapter = new DeviceWifiAdapter(listView.getContext());
        // Saved state takes priority because onSaveInstanceState stores the adapter's current
        // access points under the same key.
        final Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        this.wifiAdapter.addAll(args.getParcelableArrayList(ConnectWifiFragment.argWifi));
        listView.setAdapter(this.wifiAdapter);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(ConnectWifiFragment.argWifi, this.wifiAdapter.getAccessPoints());
    }

    @Override
    public void onPause() {
        super.onPause();
        final DeviceWifiAdapter adapter = this.wifiAdapter;
        // Paired with the registration in onResume, so the receiver runs only while the fragment
        // is resumed.
        LocalBroadcastManager.getInstance(adapter.getContext()).unregisterReceiver(adapter.wifiReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        final DeviceWifiAdapter adapter = this.wifiAdapter;
        // Listen for access point updates and ask the onboarding service for the list.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.wifi_added");
        filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.wifi_complete");
        final Context context = adapter.getContext();
        LocalBroadcastManager.getInstance(context).registerReceiver(adapter.wifiReceiver, filter);
        // The service is asked for the list on each resume, and results arrive through the two
        // actions registered above.
        context.startService(new Intent(context, OnboardingService.class)
                .setAction("com.qualeno.lifx.onboarding.OnboardingService.access_points"));
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final ListView listView = getListView();
        final ListAdapter adapter = listView.getAdapter();
        // The ListView adapter's count includes footers. For example, a count of 7 with 2 footers
        // sends positions 4, 5 and 6 to the manual-entry dialog with no access point.
        if (listView == parent && position >= adapter.getCount() - listView.getFooterViewsCount() - 1) {
            // Last item before the footers: enter a network without a chosen access point.
            WifiPasswordDialog.showFor(this, null);
        } else {
            final Object item = adapter.getItem(position);
            if (item instanceof AccessPoint) {
                final AccessPoint wifi = (AccessPoint) item;
                // Secured networks need a password first; open ones go straight to onNetworkChosen
                // with an empty password.
                if (wifi.security != Wifi.Security.OPEN) {
                    WifiPasswordDialog.showFor(this, wifi);
                } else {
                    onNetworkChosen(wifi, "");
                }
            }
        }
    }

    @Override
    public void onDeviceOnboarded(final Light light) {
        // A null result finishes onboarding without a location. Otherwise CustomiseFragment gets
        // the light id and the negation of its version-2 grouping support.
        if (light == null) {
            this.callbacks.onFinishWithoutLocation();
        } else {
            this.callbacks.showFragment(CustomiseFragment.newInstance(!light.getSupportsVersion2Grouping(), light.getId()));
        }
    }

    @Override
    public void onOnboardingFailed(final OnboardingException exception) {
        final Activity activity = getActivity();
        // Nothing is shown once the fragment is detached.
        if (activity != null) {
            // A wrong password keeps the user on this page to retry; any other failure goes back a
            // page.
            if (exception instanceof OnboardingException.IncorrectPasswordException) {
                Toast.makeText(activity, R.string.onboard_connect_wifi_failed_incorrect_password, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.onboard_connect_wifi_failed, Toast.LENGTH_SHORT).show();
                this.callbacks.previousPage();
            }
        }
    }

    @Override
    public void onNetworkChosen(final AccessPoint wifi, final String password) {
        final Bundle arguments = getArguments();
        // The device is read only from the arguments, because onSaveInstanceState stores just the
        // access point list.
        final FreshDevice freshDevice = arguments.getParcelable(ConnectWifiFragment.argDevice);
        final Bundle args = OnboardDeviceTask.createArguments(freshDevice, wifi, password);
        ProgressDialog.showForTask(this, OnboardDeviceTask.class, args, false);
    }
}
