/*
 * Runs firmware updates for lights as an Android service, driven by start intents that choose the
 * update mode, the updater protocol and the target light ids. When the service is created it binds
 * to the light service, and a client arrives later through onBound. A worker thread polls until
 * that client exists, then builds the updater and starts or finalizes the update. The updater then
 * calls back onStageChanged and onProgressUpdate, which refresh an optional notification and send
 * status broadcasts. When an update stops being active, the service stops itself, and onDestroy
 * stops the updater and unbinds.
 */
package com.qualeno.ota;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.service.IServiceBinder;
import com.qualeno.lifx.service.LifxService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LifxAndroidOTAService extends Service implements Handler.Callback, LifxService.OnBindListener, LifxAndroidOTAUpdater.LifxAndroidOTAListener {

    /**
     * When true, the worker thread does not wait for a bound client and builds the updater with
     * whatever client is set, possibly null.
     */
    public static final boolean LIFX_OTA_MOCK = false;

    private static final String KEY_PREFIX = "com.qualeno.ota";
    /**
     * Keys of the extras read by onStartCommand, plus the manifest meta-data key that names the
     * notification creator class.
     */
    public static final String LIFX_OTA_UPDATER = KEY_PREFIX + ".OTA_UPDATER";
    public static final String LIFX_OTA_UPDATE_MODE = KEY_PREFIX + ".UPDATE_MODE";
    public static final String LIFX_OTA_TARGETS = KEY_PREFIX + ".TARGETS";
    public static final String LIFX_OTA_NOTIFICATION_CREATOR = KEY_PREFIX + ".NOTIFICATION_CREATOR";

    public static final String LIFX_OTA_PARCELABLE_STATUS = KEY_PREFIX + ".PARCELABLE_STATUS";
    public static final String LIFX_OTA_BROADCAST_STATUS_UPDATE = KEY_PREFIX + ".BROADCAST_STATUS_UPDATE";
    public static final String LIFX_OTA_CANCEL_ACTION = KEY_PREFIX + ".CANCEL_ACTION";

    /**
     * Actions of the system-wide broadcasts, sent with sendBroadcast rather than the local status
     * broadcast.
     */
    public static final String LIFX_OTA_START = KEY_PREFIX + ".LIFX_OTA_START";
    public static final String LIFX_OTA_FINISH = KEY_PREFIX + ".LIFX_OTA_FINISH";
    public static final String LIFX_OTA_SHUT_DOWN = KEY_PREFIX + ".LIFX_OTA_SHUT_DOWN";
    public static final String LIFX_OTA_LIGHT_UPGRADE = KEY_PREFIX + ".LIFX_OTA_LIGHT_UPGRADE";

    /**
     * Extra keys of each light-upgrade broadcast, whose values are all strings.
     */
    public static final String LIFX_OTA_SITE_ID = "siteID";
    public static final String LIFX_OTA_DEVICE_ID = "deviceID";
    public static final String LIFX_OTA_FROM_MESH_FIRMWARE = "fromMeshFirmware";
    public static final String LIFX_OTA_FROM_MESH_VENDOR_ID = "fromMeshVendorId";
    public static final String LIFX_OTA_FROM_MESH_PRODUCT_ID = "fromMeshProductId";
    public static final String LIFX_OTA_FROM_MESH_BASE_ADDR = "fromMeshBaseAddr";
    public static final String LIFX_OTA_FROM_MESH_CRC32 = "fromMeshCRC32";
    public static final String LIFX_OTA_FROM_MESH_SIZE = "fromMeshSize";

    public static final String LIFX_OTA_TO_MESH_FIRMWARE = "toMeshFirmware";
    public static final String LIFX_OTA_TO_MESH_VENDOR_ID = "toMeshVendorId";
    public static final String LIFX_OTA_TO_MESH_PRODUCT_ID = "toMeshProductId";
    public static final String LIFX_OTA_TO_MESH_BASE_ADDR = "toMeshBaseAddr";
    public static final String LIFX_OTA_TO_MESH_CRC32 = "toMeshCRC32";
    public static final String LIFX_OTA_TO_MESH_SIZE = "toMeshSize";

    public static final String LIFX_OTA_FROM_WIFI_FIRMWARE = "fromWifiFirmware";
    public static final String LIFX_OTA_FROM_WIFI_VENDOR_ID = "fromWifiVendorId";
    public static final String LIFX_OTA_FROM_WIFI_PRODUCT_ID = "fromWifiProductId";
    public static final String LIFX_OTA_FROM_WIFI_BASE_ADDR = "fromWifiBaseAddr";
    public static final String LIFX_OTA_FROM_WIFI_CRC32 = "fromWifiCRC32";
    public static final String LIFX_OTA_FROM_WIFI_SIZE = "fromWifiSize";

    public static final String LIFX_OTA_TO_WIFI_FIRMWARE = "toWifiFirmware";
    public static final String LIFX_OTA_TO_WIFI_VENDOR_ID = "toWifiVendorId";
    public static final String LIFX_OTA_TO_WIFI_PRODUCT_ID = "toWifiProductId";
    public static final String LIFX_OTA_TO_WIFI_BASE_ADDR = "toWifiBaseAddr";
    public static final String LIFX_OTA_TO_WIFI_CRC32 = "toWifiCRC32";
    public static final String LIFX_OTA_TO_WIFI_SIZE = "toWifiSize";

    public static final String LIFX_OTA_DURATION= "duration";

    /**
     * Notification id used both to post progress and to cancel it in onDestroy.
     */
    public static final int LIFX_OTA_SERVICE_ID = 984793;

    /**
     * Set by the worker thread once a client is available, and read from service callbacks
     * afterwards.
     */
    LifxAndroidOTAUpdater _updater;
    /**
     * Filled and cleared by the light-service bind callbacks; the worker thread polls it to know
     * when it may start.
     */
    Client _client;
    private NotificationManager _notificationManager;

    LifxAndroidOTANotificationCreator _notificationCreator;

    private ServiceConnection _lifxServiceConnection;
    /**
     * Shared with the worker thread: setting it false while the thread is waiting ends its loop.
     */
    boolean _started;
    boolean _bound;

    @Override
    public void onCreate() {
        super.onCreate();

        _started = false;
        _notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Reflection reads this service's manifest meta-data and instantiates the named class
        // through its no-argument constructor. A missing meta-data bundle or entry surfaces as a
        // NullPointerException, and any failure here only logs and leaves the creator null, which
        // disables notifications.
        try {
            _notificationCreator = (LifxAndroidOTANotificationCreator) Class.forName(getPackageManager().getServiceInfo(new ComponentName(this, LifxAndroidOTAService.class), PackageManager.GET_META_DATA).metaData.getString(LIFX_OTA_NOTIFICATION_CREATOR)).getConstructor().newInstance();
        } catch (final NullPointerException | PackageManager.NameNotFoundException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
            Timber.w("Please add <meta-data android:name=\"%s\" android:value=\"com.package.notificationclass\" /> to your AndroidManifest.xml for this service to allow notifications to run in the background", LIFX_OTA_NOTIFICATION_CREATOR);
        }

        // The returned connection is kept so that onDestroy can unbind the same connection.
        _lifxServiceConnection = LifxService.connect(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service, so that case takes the
        // defaults below.
        String action = intent != null ? intent.getAction() : null;

        if (action!=null && action.equals(LIFX_OTA_CANCEL_ACTION)) {
            stopSelf();
            // Not sticky, so the system does not recreate the service after a cancel request.
            return START_NOT_STICKY;
        }
        else {
            // Defaults used when the intent is null or lacks an extra: upload only, updater V2,
            // and no targets, which gives an empty light list.
            LifxAndroidOTAService.UpdateMode updateMode = LifxAndroidOTAService.UpdateMode.UPLOAD_ONLY;
            LifxAndroidOTAService.OTAUpdater otaUpdater = LifxAndroidOTAService.OTAUpdater.V2;
            ArrayList<String> fileList = null;

            if (intent != null) {
                LifxAndroidOTAService.UpdateMode updaterMode = (LifxAndroidOTAService.UpdateMode) intent.getSerializableExtra(LIFX_OTA_UPDATE_MODE);

                updateMode = (updaterMode != null ? updaterMode : updateMode);

                LifxAndroidOTAService.OTAUpdater updaterVersion = (LifxAndroidOTAService.OTAUpdater) intent.getSerializableExtra(LIFX_OTA_UPDATER);

                otaUpdater = (updaterVersion != null ? updaterVersion : otaUpdater);

                fileList = intent.getStringArrayListExtra(LIFX_OTA_TARGETS);
            }

            waitForClientThenStart(updateMode, otaUpdater, fileList);
            // Sticky, so the service is recreated after being killed and comes back here with a
            // null intent.
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        _started = false;

        if (_updater!=null) {
            // Read before stopUpdate so that a final status is broadcast only if an update was
            // still running when the service went down.
            boolean active = _updater.getStatus().isActive();
            _updater.stopUpdate();
            if (active) updateBroadcast(_updater.getStatus());
            _updater.removeListener(this);
        }

        unbindService(_lifxServiceConnection);

        stopForeground(true);
        _notificationManager.cancel(LIFX_OTA_SERVICE_ID);
        _notificationManager = null;
        _notificationCreator = null;
        super.onDestroy();
    }

    /**
     * Last whole percentage reported, used to drop progress callbacks that would not change the
     * shown value.
     */
    private int lastUpdatedProgress = -1;

    @Override
    public void onStageChanged(LifxAndroidOTAUpdater.Status status) {
        // Reset so that the first progress update of a new stage is reported even if its
        // percentage equals the last one of the previous stage.
        lastUpdatedProgress = -1;
        if (status.getStage()==LifxAndroidOTAUpdater.Status.Stage.COMPLETE || status.getStage()==LifxAndroidOTAUpdater.Status.Stage.ERROR)
        {
            broadcastOTAFinish();
        }
        else if (status.getStage()== LifxAndroidOTAUpdater.Status.Stage.REBOOTING)
        {
            broadcastOTAFinalised(status);
        }
        updateNotification(status);
        updateBroadcast(status);

        // An inactive status ends the service, whichever stage was reached.
        if (!status.isActive()) {
            broadcastOTAServiceShutdown();
            stopSelf();
        }
    }

    @Override
    public void onProgressUpdate(LifxAndroidOTAUpdater.Status status) {
        // The fraction becomes a truncated whole percentage, so 0.4237 and 0.4291 both give 42 and
        // only the first of them triggers a notification and a broadcast.
        int p = (int)(status.getProgress()*100.0F);
        if (p!=lastUpdatedProgress) {
            updateNotification(status);
            updateBroadcast(status);

            lastUpdatedProgress = p;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false for every message, so a handler using this callback falls through to its
        // own handling.
        return false;
    }

    @Override
    public LifxAndroidOTAService.LifxAndroidOTAServiceBinder onBind(Intent intent) {
        _bound = true;
        return new LifxAndroidOTAService.LifxAndroidOTAServiceBinder(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        _bound = false;
        // Returning true makes the system call onRebind when clients bind again, which sets _bound
        // back to true.
        return true;
    }

    @Override
    public void onRebind(final Intent intent) {
        _bound = true;
        super.onRebind(intent);
    }

    @Override
    public void onBound(final LifxService service) {
        _client = service.getClient();
    }

    @Override
    public void onUnbound() {
        _client = null;
    }

    private void updateBroadcast(LifxAndroidOTAUpdater.Status status) {
        // Sent only inside this app's process, carrying the full status object as an extra.
        Intent intentStatus = new Intent(LIFX_OTA_BROADCAST_STATUS_UPDATE).putExtra(LIFX_OTA_PARCELABLE_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentStatus);
    }

    final void broadcastOTAStart() {
        final Intent intent = new Intent();
        intent.setAction(LIFX_OTA_START);
        sendBroadcast(intent);
    }

    private void broadcastOTAFinish() {
        final Intent intent = new Intent();
        intent.setAction(LIFX_OTA_FINISH);
        sendBroadcast(intent);
    }


    private void broadcastOTAServiceShutdown() {
        final Intent intent = new Intent();
        intent.setAction(LIFX_OTA_SHUT_DOWN);
        sendBroadcast(intent);
    }

    private void broadcastOTAFinalised(LifxAndroidOTAUpdater.Status status) {
        // Sends one broadcast per device status, and nothing when the array is null. Each firmware
        // version is formatted as ID.revision, for example ID 2 with revision 77 gives "2.77", and
        // every numeric field is sent as a decimal string.
        LifxAndroidOTADeviceStatus[] deviceStatusArray = status.getDeviceStatus();
        if (deviceStatusArray!=null) {
            for (int i = 0; i < deviceStatusArray.length; i++) {
                LifxAndroidOTADeviceStatus deviceStatus = deviceStatusArray[i];
                final Intent intent = new Intent();
                intent.setAction(LIFX_OTA_LIGHT_UPGRADE);

                final String fromMeshFirmware = String.format("%d.%d", deviceStatus.getCurrentMeshFirmwareID(), deviceStatus.getCurrentMeshFirmwareRevision());
                final String fromWifiFirmware = String.format("%d.%d", deviceStatus.getCurrentWifiFirmwareID(), deviceStatus.getCurrentWifiFirmwareRevision());
                final String toMeshFirmware = String.format("%d.%d", deviceStatus.getUpdateMeshFirmwareID(), deviceStatus.getUpdateMeshFirmwareRevision());
                final String toWifiFirmware = String.format("%d.%d", deviceStatus.getUpdateWifiFirmwareID(), deviceStatus.getUpdateWifiFirmwareRevision());

                intent.putExtra(LIFX_OTA_FROM_MESH_FIRMWARE, fromMeshFirmware);
                intent.putExtra(LIFX_OTA_FROM_MESH_VENDOR_ID, Integer.toString(deviceStatus.getCurrentMeshVendorID()));
                intent.putExtra(LIFX_OTA_FROM_MESH_PRODUCT_ID, Integer.toString(deviceStatus.getCurrentMeshProductID()));
                intent.putExtra(LIFX_OTA_FROM_MESH_BASE_ADDR, Long.toString(deviceStatus.getCurrentMeshBaseAddr()));
                intent.putExtra(LIFX_OTA_FROM_MESH_CRC32, Long.toString(deviceStatus.getCurrentMeshCRC32()));
                intent.putExtra(LIFX_OTA_FROM_MESH_SIZE, Long.toString(deviceStatus.getCurrentMeshSize()));

                intent.putExtra(LIFX_OTA_TO_MESH_FIRMWARE, toMeshFirmware);
                intent.putExtra(LIFX_OTA_TO_MESH_VENDOR_ID, Integer.toString(deviceStatus.getUpdateMeshVendorID()));
                intent.putExtra(LIFX_OTA_TO_MESH_PRODUCT_ID, Integer.toString(deviceStatus.getUpdateMeshProductID()));
                intent.putExtra(LIFX_OTA_TO_MESH_BASE_ADDR, Long.toString(deviceStatus.getUpdateMeshBaseAddr()));
                intent.putExtra(LIFX_OTA_TO_MESH_CRC32, Long.toString(deviceStatus.getUpdateMeshCRC32()));
                intent.putExtra(LIFX_OTA_TO_MESH_SIZE, Long.toString(deviceStatus.getUpdateMeshSize()));


                intent.putExtra(LIFX_OTA_FROM_WIFI_FIRMWARE, fromWifiFirmware);
                intent.putExtra(LIFX_OTA_FROM_WIFI_VENDOR_ID, Integer.toString(deviceStatus.getCurrentWifiVendorID()));
                intent.putExtra(LIFX_OTA_FROM_WIFI_PRODUCT_ID, Integer.toString(deviceStatus.getCurrentWifiProductID()));
                intent.putExtra(LIFX_OTA_FROM_WIFI_BASE_ADDR, Long.toString(deviceStatus.getCurrentWifiBaseAddr()));
                intent.putExtra(LIFX_OTA_FROM_WIFI_CRC32, Long.toString(deviceStatus.getCurrentWifiCRC32()));
                intent.putExtra(LIFX_OTA_FROM_WIFI_SIZE, Long.toString(deviceStatus.getCurrentWifiSize()));


                intent.putExtra(LIFX_OTA_TO_WIFI_FIRMWARE, toWifiFirmware);
                intent.putExtra(LIFX_OTA_TO_WIFI_VENDOR_ID, Integer.toString(deviceStatus.getUpdateWifiVendorID()));
                intent.putExtra(LIFX_OTA_TO_WIFI_PRODUCT_ID, Integer.toString(deviceStatus.getUpdateWifiProductID()));
                intent.putExtra(LIFX_OTA_TO_WIFI_BASE_ADDR, Long.toString(deviceStatus.getUpdateWifiBaseAddr()));
                intent.putExtra(LIFX_OTA_TO_WIFI_CRC32, Long.toString(deviceStatus.getUpdateWifiCRC32()));
                intent.putExtra(LIFX_OTA_TO_WIFI_SIZE, Long.toString(deviceStatus.getUpdateWifiSize()));

                sendBroadcast(intent);
            }
        }
    }

    /**
     * Posts or replaces the single notification under LIFX_OTA_SERVICE_ID with what the creator
     * builds from the status.
     */
    private void updateNotification(final LifxAndroidOTAUpdater.Status status) {
        // The notification creator is optional and may be missing from the manifest
        if (_notificationCreator == null) {
            return;
        }
        _notificationManager.notify(LIFX_OTA_SERVICE_ID, _notificationCreator.createNotification(this, status));
    }

    private void waitForClientThenStart(final UpdateMode mode, final OTAUpdater otaUpdater, final ArrayList<String> fileList) {
        final LifxAndroidOTAUpdater.LifxAndroidOTAListener listener = this;

        // A new worker starts only on the first start command, or when an earlier updater has
        // finished. A start command that arrives while an update is active is ignored.
        if (!_started || (_updater != null && !_updater.getStatus().isActive())) {
            _started = true;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    long timeStarted = System.currentTimeMillis();
                    long timeLastChecked = timeStarted;
                    _started = true;
                    // The loop keeps checking the clock and acts only once more than 3000 ms have
                    // passed since the last check. Started at t=0, the first check happens just
                    // after t=3000, and if no client is bound then, the next one comes after
                    // t=6000.
                    while (_started) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime > timeLastChecked + 3000) {

                            if (!LIFX_OTA_MOCK && _client == null) {
                                Timber.w("No client bound. Waiting...");
                            } else {
                                // The updater is only built once a client exists, except in mock
                                // mode.
                                _updater = OTAUtils.getUpdaterImplementation(LifxAndroidOTAService.this, _client, otaUpdater);

                                if (_updater == null) {
                                    Timber.e("Error: cannot load updater %s from class definition://", otaUpdater.name());
                                    // Clearing the flag makes the code after the loop stop the
                                    // service, because no update can run.
                                    _started = false;
                                } else {
                                    _updater.addListener(listener);
                                    // The targets are light ids; the lights the client knows are updated.
                                    List<Light> lights = new ArrayList<>();
                                    // Ids the client does not resolve to a light are skipped, so a
                                    // partly unknown list updates only the known lights, and a
                                    // null list gives an empty one.
                                    if (fileList != null) {
                                        for (String id : fileList) {
                                            Light light = _client.getLight(new LUID(id));
                                            if (light != null) lights.add(light);
                                        }
                                    }
                                    if (mode == UpdateMode.FINALIZE) _updater.finalizeUpdate(lights);
                                    else _updater.startUpdate(lights);
                                    // The start broadcast and the first status go out after the
                                    // update call, so listeners see the status the updater reports
                                    // right after it begins.
                                    broadcastOTAStart();
                                    updateBroadcast(_updater.getStatus());
                                }
                                Timber.i("Started OTA Update: %b", _started);
                                // Leaves the loop with _started still true after a successful
                                // start, which keeps the service running until a stage callback
                                // stops it.
                                break;
                            }

                            timeLastChecked = currentTime;
                        }
                    }

                    // Reached with the flag false when the updater could not be loaded, or when
                    // onDestroy cleared it while the thread was still waiting.
                    if (!_started) {
                        stopSelf();
                    }
                }
            }).start();
        }
    }

    /** Whether the targets are uploaded to or, after an upload, finalized on. */
    public enum UpdateMode {
        UPLOAD_ONLY,
        FINALIZE
    }

    /** The updater protocol: v1 or v2 (see OTAUtils). */
    public enum OTAUpdater {
        V1,
        V2
    }

    /**
     * Returned by onBind so that clients bound in the same process can get this service instance
     * through getService.
     */
    public static class LifxAndroidOTAServiceBinder extends Binder implements IServiceBinder<LifxAndroidOTAService> {
        private final LifxAndroidOTAService service;

        LifxAndroidOTAServiceBinder(LifxAndroidOTAService service) {
            this.service = service;
        }

        @Override
        public LifxAndroidOTAService getService() {
            return service;
        }
    }
}
