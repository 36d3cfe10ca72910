/*
 * Drives a rescue-mode recovery for one device. The start button registers for OTA broadcasts,
 * shows a non-cancelable dialog, arms a 45-second timeout on a main-thread handler and starts
 * LifxAndroidOTAService in FINALIZE mode for the device id in the arguments. Whichever comes
 * first, the LIFX_OTA_SHUT_DOWN broadcast or the timeout message, dismisses the dialog, shows
 * success or failure, finishes the activity, unregisters the receiver and records analytics. The
 * broadcast also removes the pending timeout. The receiver is registered again in onStart and
 * removed in onStop.
 */
package com.qualeno.app.onboarding;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.lifx.R;
import com.qualeno.ota.LifxAndroidOTAService;

import java.util.ArrayList;

public class RecoverRescueModeFragment extends MaterialScrollFragment {
    private static final String TAG = RecoverRescueModeFragment.class.getName();
    /**
     * Argument key for the device to recover. If it is absent, the service gets an empty target
     * list.
     */
    public static final String EXTRA_DEVICE_ID = TAG + ".device_id";
    private Button startOtaButton;
    ProgressDialog progressDialog;
    /**
     * Only SHUT_DOWN is acted on. START and FINISH are in the filter but fall through without
     * effect.
     */
    private BroadcastReceiver otaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.qualeno.ota.LIFX_OTA_SHUT_DOWN")) {
                // Removing the pending timeout keeps a success from being followed by a failure
                // report.
                timeoutHandler.removeMessages(OTA_STATUS_TIMEOUT_MESSAGE_ID);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.rescue_mode_bulb_rescued, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    // Called while the activity is still known, because unregisterOtaReceiver
                    // looks up LocalBroadcastManager through getActivity().
                    unregisterOtaReceiver();
                }
                LifxApplication.getAnalytics(getActivity())
                    .track("OTA Rescue Mode Success", null, new Object[0]);
            }
        }
    };
    /**
     * Bound to the main looper, so the timeout runs on the UI thread, where the dialog and toasts
     * are touched.
     */
    Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == OTA_STATUS_TIMEOUT_MESSAGE_ID) {
                timeoutHandler.removeMessages(OTA_STATUS_TIMEOUT_MESSAGE_ID);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.rescue_mode_bulb_failed, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    unregisterOtaReceiver();
                }
                LifxApplication.getAnalytics(getActivity())
                    .track("OTA Rescue Mode Failure", null, new Object[0]);
            }
        }
    };
    /**
     * Tags the timeout message so handleMessage can match it and either outcome can remove it.
     */
    private static final int OTA_STATUS_TIMEOUT_MESSAGE_ID = 7857487;

    public static RecoverRescueModeFragment newInstance(String targetDeviceId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_DEVICE_ID, targetDeviceId);

        RecoverRescueModeFragment fragment = new RecoverRescueModeFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public RecoverRescueModeFragment() {
        super(false, R.drawable.onboard_connect_wifi, R.color.bg_onboard_connect_wifi,
                R.string.rescue_mode_title,
                R.string.rescue_mode_sub_title);
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_onboard_recover_ota, container, false);
        startOtaButton = (Button) root.findViewById(R.id.btn_start_ota);
        startOtaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LifxApplication.getAnalytics(getActivity())
                        .track("OTA Rescue Mode Start", null, new Object[0]);
                registerOtaReceiver();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.show();
                // With cancel disabled, only the shut-down broadcast or the timeout dismisses the
                // dialog.
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.dialog_rescue_mode);
                // The custom layout replaces the default progress content, and the transparent
                // window background leaves only that layout visible.
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // Report failure if the bulb has not shut down within the timeout
                timeoutHandler.sendEmptyMessageDelayed(OTA_STATUS_TIMEOUT_MESSAGE_ID, 45000L);
                LifxAndroidOTAService.OTAUpdater updater = LifxAndroidOTAService.OTAUpdater.V2;
                ArrayList<String> target = new ArrayList<>();
                // With no arguments or no id, target stays empty.
                if ((getArguments() != null)) {
                    String deviceIdStr = getArguments().getString(EXTRA_DEVICE_ID);
                    if (deviceIdStr != null) {
                        target.add(deviceIdStr);
                    }
                }
                // Extras keyed by the service's strings: the FINALIZE mode, the V2 updater and the
                // target id list.
                getActivity().startService(new Intent(getActivity(), LifxAndroidOTAService.class)
                        .putExtra("com.qualeno.ota.UPDATE_MODE",
                                LifxAndroidOTAService.UpdateMode.FINALIZE)
                        .putExtra("com.qualeno.ota.OTA_UPDATER", updater)
                        .putStringArrayListExtra("com.qualeno.ota.TARGETS", target));
            }
        });
        return root;
    }

    final void registerOtaReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qualeno.ota.LIFX_OTA_START");
        intentFilter.addAction("com.qualeno.ota.LIFX_OTA_FINISH");
        intentFilter.addAction("com.qualeno.ota.LIFX_OTA_SHUT_DOWN");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(otaReceiver, intentFilter);
    }

    final void unregisterOtaReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(otaReceiver);
    }

    @Override
    public void onStart() {
        // Broadcasts are handled only between onStart and onStop. The timeout handler is not
        // stopped in onStop, so a shut-down that arrives while the fragment is stopped is missed,
        // and the timeout still reports failure.
        registerOtaReceiver();
        super.onStart();
        LifxApplication.getAnalytics(getActivity()).track("OTA Rescue Mode", null, new Object[0]);
    }

    @Override
    public void onStop() {
        unregisterOtaReceiver();
        super.onStop();
    }
}
