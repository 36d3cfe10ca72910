/*
 * Runs the onboarding step where the user picks a new bulb. The host activity must implement the
 * callbacks and supplies the device adapter in onAttach; onCreate, onViewCreated, onResume and the
 * timeout logic all use it, so attachment has to come first. A one-shot timer marks the adapter
 * timed out if no device appears by the deadline, and the deadline is kept in saved state so
 * recreation does not restart it. Tapping a device runs ConnectDeviceTask under a progress dialog.
 * On success the fragment broadcasts an empty label and a sine waveform over UDP and moves on to
 * ConnectWifiFragment; on failure it hands the device back to the activity.
 */
package com.qualeno.app.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.app.AppBroadcastReceiver;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.onboarding.adapters.DeviceAdapter;
import com.qualeno.app.onboarding.tasks.ConnectDeviceTask;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.util.socket.SocketUDP;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.FreshDevice;

import java.util.List;

public final class ChooseBulbFragment extends MaterialScrollFragment implements Handler.Callback,
        AdapterView.OnItemClickListener, AppBroadcastReceiver.BroadcastEventListener,
        ConnectDeviceTask.OnDeviceConnectedListener {

    /**
     * Both keys carry the class name as a prefix so they don't clash with other keys in the same
     * Bundle.
     */
    private static final String argAllowSkip = ChooseBulbFragment.class.getName() + ".allow_skip";
    private static final String argTimeout = ChooseBulbFragment.class.getName() + ".timeout";

    /**
     * Only this code is posted to the handler, and handleMessage consumes only this code.
     */
    private static final int MSG_TIMEOUT = 0xdead;

    private static final ChooseBulbFragment$Callbacks noOpCallbacks = new ChooseBulbFragment$1();
    /**
     * Starts as the shared no-op instance; onAttach replaces it or throws.
     */
    private ChooseBulbFragment$Callbacks callbacks = noOpCallbacks;

    private AppBroadcastReceiver broadcastReceiver = new AppBroadcastReceiver(this);
    private DeviceAdapter deviceAdapter;

    private final Handler handler = new Handler(this);

    /**
     * Long.MIN_VALUE means no deadline has been set yet; any other value is an uptimeMillis
     * timestamp.
     */
    private long deadline = Long.MIN_VALUE;

    // Records progress in connecting to device (if applicable).
    private ProgressDialog progressDialog = null;

    public ChooseBulbFragment() {
        super(true, R.drawable.onboard_choose_bulb, R.color.bg_onboard_choose_bulb,
                R.string.onboard_choose_bulb,
                R.string.onboard_choose_bulb_sub);
    }

    /**
     * Only this factory sets allow_skip. A fragment built with the bare constructor has no
     * arguments and shows no Skip action.
     */
    public static ChooseBulbFragment newInstance() {
        final Bundle args = new Bundle();
        args.putBoolean(argAllowSkip, true);
        final ChooseBulbFragment fragment = new ChooseBulbFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Registered on each attach and unregistered in onDetach, so app broadcast events can
        // reach onBroadcastEvent while attached.
        this.broadcastReceiver.register(getActivity());

        if (activity instanceof ChooseBulbFragment$Callbacks) {
            this.callbacks = (ChooseBulbFragment$Callbacks) activity;
            // prepareListView runs before getAdapter. The adapter it returns must be non-null,
            // because later lifecycle methods call it without checks.
            this.callbacks.prepareListView();
            this.deviceAdapter = this.callbacks.getAdapter();
        } else {
            throw new IllegalArgumentException(String.format("%s must be attached to an activity that implements its callbacks (%s does not)",
                    ChooseBulbFragment.class.getName(), activity.getClass().getName()));
        }
    }

    @Override
    public void onDetach() {
        this.broadcastReceiver.unregister(getActivity());
        super.onDetach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A restored deadline resumes the same countdown; when there is none, onResume starts
            // a fresh one.
            this.deadline = savedInstanceState.getLong(argTimeout, Long.MIN_VALUE);
            if (this.deadline != Long.MIN_VALUE) {
                scheduleAutoAdvance();
            }
        }

        final Bundle args = getArguments();
        if (args != null && args.getBoolean(argAllowSkip)) {
            // The same allow_skip check is repeated in onCreateOptionsMenu before inflating.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final Bundle args = getArguments();
        if (args != null && args.getBoolean(argAllowSkip)) {
            inflater.inflate(R.menu.onboard_choose_bulb, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_skip: {
                final Activity activity = getActivity();
                // Skip only takes effect under OnboardingActivity, which finishes with the default
                // location id; the item counts as handled either way.
                if (activity instanceof OnboardingActivity) {
                    ((OnboardingActivity) activity).onOnboardingFinished(LUID.DEFAULT_LOCATION_ID);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when unset; Long.MIN_VALUE then reads back in onCreate as no deadline.
        outState.putLong(argTimeout, this.deadline);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView listView = getListView();
        listView.setOnItemClickListener(this);
        listView.setAdapter(this.deviceAdapter);

        final TextView helpFooter = addHelpFooter(R.string.onboard_choose_bulb_help_loading);
        // The adapter keeps this footer so it can update the help text, which starts as the
        // loading message.
        this.deviceAdapter.setHelpView(helpFooter);
    }

    @Override
    public void onDestroyView() {
        // Detaches the footer so the adapter keeps no view from the destroyed hierarchy.
        this.deviceAdapter.setHelpView((TextView) null);
        super.onDestroyView();
    }

    @Override
    public boolean handleMessage(final Message message) {
        switch (message.what) {
            case MSG_TIMEOUT:
                // The timeout only flags the adapter; nothing is navigated here.
                this.deviceAdapter.markTimedOut();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleAutoAdvance();
    }

    private void scheduleAutoAdvance() {
        // No timer is needed once devices are found or the timeout has fired. The pending-message
        // check stops a second post, since both onCreate and onResume call this.
        if (this.deviceAdapter.hasDevices() || this.deviceAdapter.timedOut) {
            return;
        }
        if (this.handler.hasMessages(MSG_TIMEOUT)) {
            return;
        }

        // Example: a first call at uptime 10000 sets the deadline to 16300. If the fragment is
        // recreated and reschedules at 17000, the passed deadline marks the adapter timed out at
        // once instead of waiting again.
        final long timeout = 6300;
        if (this.deadline == Long.MIN_VALUE) {
            this.deadline = SystemClock.uptimeMillis() + timeout;
        }

        if (this.deadline <= SystemClock.uptimeMillis()) {
            this.deviceAdapter.markTimedOut();
        } else {
            // sendEmptyMessageAtTime uses the uptimeMillis clock, the same base as the deadline.
            this.handler.sendEmptyMessageAtTime(MSG_TIMEOUT, this.deadline);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object item = parent.getItemAtPosition(position);
        // Only FreshDevice rows start a connection; other rows, such as the help footer, are
        // ignored.
        if (item instanceof FreshDevice) {
            final FreshDevice freshDevice = (FreshDevice) item;
            final Bundle args = ConnectDeviceTask.createArguments(freshDevice);
            // The dialog is kept so onBroadcastEvent can dismiss it.
            this.progressDialog = ProgressDialog.showForTask(this, ConnectDeviceTask.class, args, true);
        }
    }

    @Override
    public void onDeviceConnected(final FreshDevice freshDevice, final List<AccessPoint> wifiList) {
        final Activity activity = getActivity();
        // This event is tracked with no light entity attached.
        LifxApplication.getAnalytics(activity).trackEvent("Onboarding Connected to Bulb AP", null, new Object[0]);

        // Broadcast an empty label and a sine waveform to all devices (LAN settings of LifxService).
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The broadcast host and port fall back to these defaults when the preferences were never
        // set.
        final String broadcastAddress = preferences.getString(LifxService.LAN_BROADCAST_ADDRESS_KEY, "255.255.255.255");
        final int port = preferences.getInt(LifxService.LAN_PORT_KEY, 56700);
        final Device.SetLabel setLabel = new Device.SetLabel("");
        final Device.SetLabelMessage setLabelMessage = new Device.SetLabelMessage(setLabel);
        // The LUID.BROADCAST header addresses every device instead of one.
        setLabelMessage.setHeader(LUID.BROADCAST);
        // A UDP send that waits for no reply; navigation below goes ahead whatever happens to the
        // packet.
        SocketUDP.sendData(setLabelMessage.toData(), broadcastAddress, port);

        // Dim white target: hue 0, saturation 0, brightness 0.2, 3500 kelvin.
        final HSBKColor ready = new HSBKColor(0, 0, 0.2f, 3500);
        final LightDevice.SetWaveform waveform = new LightDevice.SetWaveform(
                (short) 0, false, ready.getHsbk(), 300, 2f, (short) 0, LightDevice.Waveform.SINE);
        final LightDevice.SetWaveformMessage waveformMessage = new LightDevice.SetWaveformMessage(waveform);
        waveformMessage.setHeader(LUID.BROADCAST);
        SocketUDP.sendData(waveformMessage.toData(), broadcastAddress, port);

        // Move to choose Wi-Fi network
        this.callbacks.showFragment(ConnectWifiFragment.newInstance(freshDevice, wifiList));
    }

    @Override
    public void onDeviceConnectFailed(final FreshDevice freshDevice) {
        // On failure the selection goes back to the host activity, which decides what to do next.
        this.callbacks.onDeviceSelected(this, freshDevice);
    }

    @Override
    public void onBroadcastEvent(final Intent intent) {
        // Any app broadcast event dismisses the progress dialog, if one was shown.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onIdle() {
        // Do nothing.
    }
}
