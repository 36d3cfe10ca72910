/*
 * Hosts the main lighting screen: while resumed it binds to LifxService, and once bound it picks a
 * location and shows a lights grid for it. Selecting an entity swaps in a control screen on phones
 * or a control dialog on tablets. Location choice runs through resolveLocation, which handler
 * messages 1 and 2 retry until lights appear or a timeout forces a choice; showGridFor then clears
 * the back stack, replaces the content fragment and persists activeLocation. The activity also
 * routes results from the welcome, onboarding and what's-new screens, OTA broadcasts, Client
 * location add and remove events, and the Wi-Fi bulb onboarding flow. activeLocation and
 * activeEntity are written to both instance state and shared preferences.
 */
package com.qualeno.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.config.FirmwareManifest;
import com.qualeno.app.controller.AbstractTabFragment;
import com.qualeno.app.controller.ControlDialogFragment;
import com.qualeno.app.controller.ControlScreen;
import com.qualeno.app.controller.ControlScreenFactory;
import com.qualeno.app.controller.ControlTab;
import com.qualeno.app.controller.IControlFragment;
import com.qualeno.app.controller.themes.ThemeRunner;
import com.qualeno.app.dashboard.ExperimentalLightsGridFragment;
import com.qualeno.app.dashboard.ILightsGridFragment;
import com.qualeno.app.daydusk.DayDuskScreen;
import com.qualeno.app.edit.AddDialog;
import com.qualeno.app.edit.EditDialogCallback;
import com.qualeno.app.edit.LocationDialog;
import com.qualeno.app.edit.SettingsFragment;
import com.qualeno.app.list.MixedFirmwareDialogFragment;
import com.qualeno.app.list.OTADialogFragment;
import com.qualeno.app.list.OTAFailedDialogFragment;
import com.qualeno.app.list.remotecontent.RemoteContentManager;
import com.qualeno.app.onboarding.LocationPermissionDeniedDialog;
import com.qualeno.app.onboarding.LocationPermissionDialog;
import com.qualeno.app.onboarding.LocationServicesDialog;
import com.qualeno.app.onboarding.OnboardBulbActivity;
import com.qualeno.app.onboarding.OnboardLightsListDialog;
import com.qualeno.app.onboarding.WelcomeActivity;
import com.qualeno.app.onboarding.WifiDisabledDialog;
import com.qualeno.app.ota.OTANotificationBroadcastReceiver;
import com.qualeno.app.ota.OTATrackingBroadcastReceiver;
import com.qualeno.app.util.AppPreferences;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.app.util.WifiScanner;
import com.qualeno.app.wear.SceneSyncService;
import com.qualeno.app.whatsnew.WhatsNewActivity;
import com.qualeno.app.widget.FavouriteWidget;
import com.qualeno.core.Client;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.entity.CurrentNetwork;
import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.Location;
import com.qualeno.extensions.LightTargetExtensionsKt;
import com.qualeno.lifx.effects.ReactiveEffectService;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.lifx.util.NetworkUtil;
import com.qualeno.ota.FirmwareFileHelper;
import com.squareup.picasso.Picasso;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import net.hockeyapp.android.UpdateManager;

import timber.log.Timber;

/**
 * The many callback interfaces let dialogs, fragments, the app broadcast receiver, Client and
 * LifxService all report back to this one activity; Handler.Callback is what drives the delayed
 * location checks in handleMessage.
 */
public class MainActivity extends AppCompatActivity
        implements Handler.Callback,
        FragmentManager.OnBackStackChangedListener,
        AppBroadcastReceiver.BroadcastEventListener,
        FragmentCallbacks,
        AddDialog.Callback, EditDialogCallback, LocationDialog.Callback,
        SettingsFragment.Callback, OnboardLightsListDialog.OnboardLightsCallback,
        Client.LocationUpdateListener, LifxService.OnBindListener
{
    private static final String className = MainActivity.class.getName();
    /**
     * LOCATION_EXTRA and PREF_LOCATION are the same string, "com.qualeno.app.MainActivity.location",
     * so one key is used for intent extras, saved state and preferences.
     */
    public static final String LOCATION_EXTRA = className + ".location";
    public static final String SCENES_EXTRA = className + ".scenes";
    private static final String PREF_LOCATION = className + ".location";
    /**
     * Key under which activeEntity is saved in both the bundle and preferences;
     * restoreLocationState reads the stored value back as fallbackLocation.
     */
    private static final String ENTITY_KEY = className + ".entity";
    public static final String CLAIMED_EXTRA = className + ".claimed";

    /**
     * Static, so it outlives this activity instance; the only write in this class sets it to 1, in
     * onActivityResult for request code 1 when CLAIMED_EXTRA is true, and nothing here resets it
     * to 0.
     */
    public static int claimedState = 0; // 1 = claimed
    /**
     * Location from the launch intent or preferences, consumed by resolveLocation on a successful
     * resolution and then reset to null.
     */
    private LUID initialLocation;
    /**
     * Stored entity key used by resolveLocation's ControlScreen.findLightEntity check; while that
     * lookup returns null, an unforced resolution fails and is retried.
     */
    private LUID fallbackLocation;
    /**
     * Location returned by the request-code-1 activity; it is held here because the service is
     * unbound after onPause, and onBound shows it and clears it.
     */
    private LUID pendingLocation;
    /**
     * Non-null only while a dialog created by the tablet branch of showLocation is current;
     * onControlDialogDismissed resets it.
     */
    private ControlDialogFragment controlDialog;
    private ControlScreen controlScreen;

    @InjectView(android.R.id.content) View content;

    private ServiceConnection serviceConnection;
    private LifxService lifxService;

    /**
     * Created during construction on the main thread, so it uses the main looper and handleMessage
     * runs there.
     */
    private final Handler handler = new Handler(this);
    /**
     * Listeners that asked for the service before it was bound; held weakly and guarded by locking
     * this collection, which onBound flushes and onUnbound shares.
     */
    private final Collection<WeakReference<OnServiceBoundListener>> serviceListeners = new ArrayList<WeakReference<OnServiceBoundListener>>();
    private LUID activeLocation;
    private LUID activeEntity;
    /**
     * Stays -1 until a result arrives; onActivityResult runs before onResume, so onResume can tell
     * whether the last result came from onboarding (code 7).
     */
    private int lastRequestCode = -1;
    /**
     * Registered in onResume and unregistered in onPause, so broadcast events only arrive while
     * resumed.
     */
    private AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this);
    private OTANotificationBroadcastReceiver otaNotificationReceiver = null;
    private OTATrackingBroadcastReceiver otaTrackingReceiver = null;
    private OnboardLightsListDialog onboardLightsDialog = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Refreshed again in onBound once the service is available.
        FirmwareManifest.refreshFirmwareCapabilities(this);
        super.onCreate(savedInstanceState);

        // Prompt state for the mixed-firmware and OTA dialogs is reset only on a fresh launch;
        // recreation from saved state keeps it.
        if (savedInstanceState == null) {
            MixedFirmwareDialogFragment.disablePrompt();
            OTADialogFragment.Companion.disablePrompts();
            OTAFailedDialogFragment.resetPromptShown();
        }

        // Routes RxJava errors that reach the global handler to a warning log with their stack
        // trace instead of RxJava's default handling, which rethrows them.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logError(throwable);
            }

            public void logError(Throwable e) {
                com.qualeno.core.util.Log.w("RxJavaErrorHandler" + Log.getStackTraceString(e));
            }
        });

        // Without saved cloud credentials the remote config download is skipped; onResume then
        // sends the user to WelcomeActivity.
        if (AndroidCloudConfiguration.loadCredentials(this) != null)
            new BackgroundInitializer().execute();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // May launch WhatsNewActivity with request code 2; the boolean result is not used.
        checkWhatsNew(prefs);

        if (getResources().getBoolean(com.qualeno.lifx.R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(com.qualeno.lifx.R.layout.fragment_lights_grid_wrapper);
        ButterKnife.inject(this);

        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This only gets fired once, not related to keyboard events
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        new ThemeRunner(getApplicationContext()).run();
        VariantConfig.configure(this);
        LifxApplication.getAnalytics((AnalyticsApplication) getApplication())
                .sendEvent(null, "Lighting App", "App Launched");

        final Context activity = this;
        // Runs on AsyncTask's shared executor; fetch() only fills Picasso's cache, with no target
        // view.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Warms up Picasso with the list drawables off the main thread
                int[] drawableIds = {
                        com.qualeno.lifx.R.drawable.light_list_group,
                        com.qualeno.lifx.R.drawable.light_power,
                        com.qualeno.lifx.R.drawable.light_list_bulb,
                        com.qualeno.lifx.R.drawable.light_list_unreachable
                };
                Picasso picasso = Picasso.with(activity);
                for (int drawableId : drawableIds) {
                    picasso.load(drawableId).fetch();
                }
            }
        });

        // The toolbar is set as the action bar here and again on every onResume.
        Toolbar toolbar = (Toolbar) findViewById(com.qualeno.lifx.R.id.toolbar);
        setSupportActionBar(toolbar);
    }


    @Override
    protected void onStart() {
        super.onStart();
        otaNotificationReceiver = new OTANotificationBroadcastReceiver();
        otaTrackingReceiver = new OTATrackingBroadcastReceiver();
        // Both receivers listen for the same action. They are registered on each start and
        // unregistered in onStop.
        registerReceiver(otaNotificationReceiver, new IntentFilter("com.qualeno.ota.OTA_STATUS_BROADCAST"));
        registerReceiver(otaTrackingReceiver, new IntentFilter("com.qualeno.ota.OTA_STATUS_BROADCAST"));
    }

    @Override
    public void onStop() {
        // Location updates stop here as well as in onPause, so the listener is never left attached
        // while stopped.
        if (getClient() != null) {
            getClient().removeLocationUpdateListener(this);
        }
        if (otaTrackingReceiver != null) {
            unregisterReceiver(otaTrackingReceiver);
            otaTrackingReceiver = null;
        }
        if (otaNotificationReceiver != null) {
            unregisterReceiver(otaNotificationReceiver);
            otaNotificationReceiver = null;
        }

        super.onStop();
    }

    /**
     * Compares the stored display marker with the last_whats_new_version resource and shows
     * WhatsNewActivity when they differ. For example, a fresh install has lastRunVersionCode 0 and
     * an empty marker, so the screen is shown. An upgrade with a positive version code but no
     * marker is stamped current and skips it. The method always returns false.
     */
    private boolean checkWhatsNew(SharedPreferences prefs)
    {
        SharedPreferences.Editor editor = prefs.edit();
        String whatsNewLastDisplay = prefs.getString("whatsNewLastDisplay", "");
        long lastRunVersionCode = prefs.getLong("lastRunVersionCode", 0);
        // Earlier installs that never recorded a displayed version count as up to date
        if(lastRunVersionCode > 0 && whatsNewLastDisplay.equals(""))
        {
            whatsNewLastDisplay = getString(com.qualeno.lifx.R.string.last_whats_new_version);
            editor.putString("whatsNewLastDisplay", getString(com.qualeno.lifx.R.string.last_whats_new_version));
            editor.commit();
        }

        // The marker is written before the activity starts, so the screen shows at most once per
        // resource value even if the user backs out.
        if(!whatsNewLastDisplay.equals(getString(com.qualeno.lifx.R.string.last_whats_new_version)))
        {
            editor.putString("whatsNewLastDisplay", getString(com.qualeno.lifx.R.string.last_whats_new_version));
            editor.commit();
            Intent intent = new Intent(MainActivity.this, WhatsNewActivity.class);
            startActivityForResult(intent, 2);
        }
        return false;
    }

    /**
     * onResume calls this with a null bundle, so there the intent-and-preferences branch runs. An
     * intent location wins over preferences, and the stored entity key is only read when the
     * intent carries no location.
     */
    private void restoreLocationState(final Bundle savedInstanceState, final SharedPreferences prefs) {
        String entityKey = null;
        String location = null;
        final FragmentManager fm = getSupportFragmentManager();

        if (savedInstanceState == null) {
            location = getIntent().getStringExtra(LOCATION_EXTRA);
            if (location == null) {
                location = prefs.getString(PREF_LOCATION, null);
                entityKey = prefs.getString(ENTITY_KEY, null);

                // A stored default location id counts as no preference, leaving resolveLocation to
                // choose one.
                if (LUID.DEFAULT_LOCATION_ID.toString().equals(location)) {
                    location = null;
                }
            }

            if (entityKey != null) {
                fallbackLocation = new LUID(entityKey);
            }
            if (location != null) {
                initialLocation = new LUID(location);
            }
        } else {
            // The saved-state branch fills the active fields directly rather than the initial and
            // fallback fields.
            String locationString = savedInstanceState.getString(PREF_LOCATION);
            String entityString = savedInstanceState.getString(ENTITY_KEY);
            if (locationString != null) {
                activeLocation = new LUID(locationString);
            }

            if (entityString != null) {
                activeEntity = new LUID(entityString);
            }
        }

        // onBackStackChanged resets the filter and toolbar colours whenever the back stack
        // empties.
        fm.addOnBackStackChangedListener(this);
    }

    /**
     * These dialog helpers forward to the tablet control dialog and do nothing when none is
     * current, as on phones where control is a back-stack fragment.
     */
    public void replaceFragment(final Fragment fragment, final String tag) {
        if (controlDialog == null) {
            return;
        }

        controlDialog.replaceFragment(fragment, tag);
    }

    public void dismissControlDialog() {
        if (controlDialog == null) {
            return;
        }

        controlDialog.dismiss();
    }

    /** The grid's favourites follow a toggle in the control screen; a null update type refreshes it. */
    public void refreshFavourites() {
        if (gridFragment() != null) {
            gridFragment().onEntityUpdated((EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType) null);
        }
    }

    public void popControlDialog() {
        if (controlDialog == null) {
            return;
        }

        controlDialog.popFragment();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Recorded before any branch, so even results that finish or are ignored update what
        // onResume checks.
        lastRequestCode = requestCode;
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on the result code: RESULT_OK dispatches on extras and then on the request
        // code, and result codes 4 and 5 close this activity.
        switch (resultCode) {
            case RESULT_OK: {
                // The logged_in extra is checked before any request code; it re-inflates the
                // layout and starts the config download that onCreate skipped without credentials.
                if (data.getBooleanExtra("logged_in", false)) {
                    setContentView(com.qualeno.lifx.R.layout.fragment_lights_grid_wrapper);
                    new BackgroundInitializer().execute();
                } else if (data.getBooleanExtra("user_registered", false)) {
                    // Posted rather than called, so onboarding checks run on a later main-loop
                    // turn instead of inside onActivityResult.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onConnectLight();
                        }
                    });
                } else if (requestCode == 7) {
                    if (data != null) {
                        String oldLocalStorageKey = data.getStringExtra("location_id");
                        if (oldLocalStorageKey != null) {
                            com.qualeno.core.util.Log.w("setLocation : onboarding succeeded");
                            showGridFor(new LUID(oldLocalStorageKey), true);
                        }
                    }
                } else if (requestCode == 1) {
                    boolean claimed = data.getBooleanExtra(MainActivity.CLAIMED_EXTRA, false);
                    if (claimed) {
                        MainActivity.claimedState = 1;
                        dismissControlDialog();
                    }
                    String locationLuid = data.getStringExtra(MainActivity.LOCATION_EXTRA);
                    if (locationLuid != null) {
                        pendingLocation = new LUID(locationLuid);
                    }
                } else if (requestCode == 3) {
                    gridFragment().onEntityUpdated((EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType) null);
                }
                break;
            }
            // Result codes 4 and 5 close the main screen; WelcomeActivity is started with request
            // code 4 from onResume and onForceLogOut.
            case 5:
            case 4:
                finish();
                break;
        }
    }

    /**
     * Finds the grid by the "grid_fragment" tag that showGridFor assigns; returns null before any
     * grid has been added.
     */
    private ILightsGridFragment gridFragment() {
        return (ILightsGridFragment) getSupportFragmentManager().findFragmentByTag("grid_fragment");
    }

    /**
     * Only the current dialog clears the field, so a late dismissal from an older dialog leaves a
     * newer one intact.
     */
    public void onControlDialogDismissed(final ControlDialogFragment fragment) {
        if (fragment == controlDialog) {
            controlDialog = null;
            showLocation(null);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        if (activeLocation != null) {
            outState.putString(PREF_LOCATION, activeLocation.toString());
            editor.putString(PREF_LOCATION, activeLocation.toString());
        }

        if (activeEntity != null) {
            outState.putString(ENTITY_KEY, activeEntity.toString());
            editor.putString(ENTITY_KEY, activeEntity.toString());
        }
        editor.apply();
        super.onSaveInstanceState(outState);
    }


    public LUID getActiveLocation() {
        return activeLocation;
    }

    @Override
    protected void onResume() {
        // Registering before super.onResume means broadcasts delivered during resume are already
        // handled.
        appReceiver.register(this);
        super.onResume();
        if (AndroidCloudConfiguration.loadCredentials(this) != null) {
            startService(new Intent(this, LifxService.class)
                    .putExtra("com.qualeno.lifx.service.LifxService.discovery", true));
            startService(new Intent(this, SceneSyncService.class));
            // The returned connection doubles as a flag: onBound ignores binds while it is null,
            // as after onPause or a forced logout.
            serviceConnection = LifxService.connect(MainActivity.this, this);
            if (lastRequestCode != 7) {
                // Onboarding starts automatically when the phone is on a fresh device's network,
                // except right after returning from onboarding itself.
                if (NetworkUtil.INSTANCE.isConnectedToFreshDevice(this)) {
                    onConnectLight();
                }
            }
            // Reloads initialLocation and fallbackLocation on each resume; getIntent reflects the
            // latest intent because onNewIntent calls setIntent.
            restoreLocationState(null, PreferenceManager.getDefaultSharedPreferences(this));
        } else {
            startActivityForResult(new Intent(this, WelcomeActivity.class), 4);
        }

        Toolbar toolbar = (Toolbar) findViewById(com.qualeno.lifx.R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (gridFragment() != null) {
            gridFragment().onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onPause() {
        // Teardown mirrors onResume: the receiver is unregistered, widgets are refreshed if any
        // exist, and the location listener is removed before unbinding. lifxService is then
        // cleared so getClient returns null at once, since unbindService does not trigger a
        // disconnect callback.
        appReceiver.unregister(this);
        if (FavouriteWidget.countWidgets(getApplicationContext()) > 0) {
            FavouriteWidget.forceRefresh(getApplicationContext());
        }
        if (serviceConnection != null) {
            if (getClient() != null) {
                getClient().removeLocationUpdateListener(this);
            }
            unbindService(serviceConnection);
            lifxService = null;
            serviceConnection = null;
        }
        super.onPause();
        UpdateManager.unregister();
    }

    public void onClickColorInfoButton(View view) {
        // Opens a support web page through NetworkUtil.
        NetworkUtil.INSTANCE.openUrl(this, "http://support.example/applinks/v2/support/best-with-color");
    }

    /**
     * Precondition: the grid fragment is present; an empty list clears its lights.
     */
    public void clearLights() {
        List<LightEntity> testList = Collections.emptyList();
        gridFragment().updateLights(testList);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onBackStackChanged() {

        // Runs only when the back stack empties, which is when the grid is showing again; the grid
        // filter becomes the active location's display name, and the toolbar and status bar turn
        // black.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (lifxService != null) {
                    Client client = lifxService.getClient();
                    // Stays null when there is no client, so the grid filter is then set to null.
                    String locationName = null;
                    if (client != null) {
                        locationName = DisplayUtil.getLocationDisplayName(getApplicationContext(),
                                client.getLocation(activeLocation));
                    }
                    if (gridFragment() != null) {
                        gridFragment().setFilter(locationName);
                    }
                }
                ColorDrawable blackColour = new ColorDrawable(ResourcesCompat.getColor(getResources(),
                        com.qualeno.lifx.R.color.black, null));
                actionBar.setBackgroundDrawable(blackColour);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), com.qualeno.lifx.R.color.black, null));
                }

            }
        }
    }

    @Override
    public void registerServiceBoundListener(final OnServiceBoundListener listener) {
        synchronized (serviceListeners) {
            if (lifxService == null) {
                serviceListeners.add(new WeakReference<OnServiceBoundListener>(listener));
            } else {
                listener.onServiceBound(this, lifxService);
            }
        }
    }

    /**
     * The tablet dialog takes priority over the phone control screen; with neither, the call is
     * ignored.
     */
    public void switchTabs(ControlTab controlTab, Integer rgb) {
        if (controlDialog != null) {
            controlDialog.selectTab(controlTab, rgb);
        } else if (controlScreen != null) {
            controlScreen.switchTabs(controlTab, rgb);
        }
    }


    @Override
    public void onBackPressed() {
        Boolean handled = false;

        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (content != null && content instanceof ControlScreen) {
            ControlScreen controlScreen = (ControlScreen) content;
            AbstractTabFragment abstractTabFragment = controlScreen.unbind();
            if (abstractTabFragment != null && abstractTabFragment instanceof DayDuskScreen) {
                DayDuskScreen dayDuskScreen = (DayDuskScreen) abstractTabFragment;
                if (dayDuskScreen.isWalkthroughShowing()) {
                    //Hide walkthrough
                    dayDuskScreen.hideWalkthrough();
                    handled = true;
                }
            }
        }
        if (handled == false && !popFragmentBackStack(getSupportFragmentManager())) {
            super.onBackPressed();
        }
    }

    /**
     * Depth-first over visible fragments: the first child manager that pops stops the search, and
     * only if no child popped does this manager pop its own stack. For example, a visible fragment
     * whose child stack holds one entry pops that entry and returns true, leaving the activity
     * stack untouched. Returns whether anything was popped.
     */
    public boolean popFragmentBackStack(FragmentManager fm) {
        boolean imWorking = false;
        boolean parentWorking = false;

        if (fm.getFragments() != null) {
            for (Fragment frag : fm.getFragments()) {
                if (frag != null && frag.isVisible()) {
                    parentWorking = popFragmentBackStack(frag.getChildFragmentManager());

                    if (parentWorking) {
                        imWorking = true;
                        break;
                    }
                }
            }
        }

        if (!parentWorking) {
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                imWorking = true;
            } else {
                imWorking = false;
            }
        }
        return imWorking;
    }

    @Override
    public Client getClient() {
        // Null whenever the service is unbound, so callers check before use.
        return lifxService == null ? null : lifxService.getClient();
    }

    @Override
    public void onBound(LifxService service) {
        // Binds arriving after onPause or a logout has cleared the connection are ignored.
        if (serviceConnection != null) {
            com.qualeno.core.util.Log.w("*** MainActivity.onServiceBound : " + service);
            synchronized (serviceListeners) {

                FirmwareManifest.refreshFirmwareCapabilities(this);

                // Under the lock, the service is set, queued listeners whose referents still exist
                // are notified and the queue is cleared. Then the location listener, user agent,
                // firmware preparation, location check and pending location are applied.
                lifxService = service;
                if (!serviceListeners.isEmpty()) {
                    for (WeakReference<OnServiceBoundListener> listenerRef : serviceListeners) {
                        OnServiceBoundListener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onServiceBound(this, service);
                        }
                    }
                    serviceListeners.clear();
                }
                getClient().addLocationUpdateListener(this);
                // The user agent is built from fixed name and build-number literals.
                String userAgent = String.format("Android/(%s)/(%s)", "3.10.0", Integer.valueOf(6105));
                lifxService.setUserAgent(userAgent);
                TokenCredentials loadedCredentials = AndroidCloudConfiguration.loadCredentials(getApplicationContext());
                prepareFirmware();
                if (loadedCredentials != null) {
                    // The location check only runs with saved credentials, since
                    // scheduleLocationCheck needs a logged-in client.
                    scheduleLocationCheck();
                }
                if (pendingLocation != null) {
                    onLocationSelected(pendingLocation);
                    // The pending location is applied once and then dropped, so a later rebind
                    // does not reshow it.
                    pendingLocation = null;
                }

            }

        }

    }

    public void prepareFirmware() {
        // Runs on a background thread and rechecks the client there, because the service may have
        // been unbound since this was posted.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (getClient() != null) {
                    FirmwareFileHelper.prepareFirmwareForOta(getApplicationContext(), getClient(), 1L, 27L, null, null);
                }
            }
        });
    }

    @Override
    public void onUnbound() {
        synchronized (serviceListeners) {
            if (getClient() != null) {
                getClient().removeLocationUpdateListener(this);
            }
            lifxService = null;
            serviceConnection = null;
        }
    }


    /**
     * The one-argument form passes null for the animations and position; the int form boxes them
     * for the private overload.
     */
    public void showLocation(final LUID id) {
        showLocation(id, null, null, null);
    }

    public void showLocation(final LUID id,
                             final int animIn,
                             final int animOut,
                             final int top) {
        showLocation(id, Integer.valueOf(animIn), Integer.valueOf(animOut), Integer.valueOf(top));
    }

    /**
     * Does nothing for a null location or while unbound. Otherwise it adds a control screen when
     * the content frame is empty and keeps an existing one that already shows this entity. Any
     * other case gets a tablet dialog or a phone back-stack replacement.
     */
    private void showLocation(final LUID location,
                              final Integer animIn,
                              final Integer animOut,
                              final Integer top) {
        if (location == null) {
            return;
        }
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment frag = fm.findFragmentById(R.id.content_frame);
        final Client client = getClient();
        if (client != null) {

            LightEntity entity = client.getLightEntity(location);
            boolean controllableDevice = false;
            // Only groups other than the guest group count as controllable; single lights and
            // missing entities stay false.
            if (entity instanceof Group && entity.getId() != CurrentNetwork.GUEST_GROUP_ID) {
                controllableDevice = true;
            }
            boolean hasColor = false;
            boolean hasMultizone = false;
            if (entity != null)
            {
                LightTarget lightTarget = entity.getLightTarget();
                if (lightTarget != null)
                {
                    hasColor = lightTarget.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS);
                    hasMultizone = lightTarget.getHasMultiZones();
                }
            }
            // This local shadows the field: it carries activeLocation into the factories and is
            // null when the target is the default location id.
            LUID pendingLocation = activeLocation;
            if (location.equals(LUID.DEFAULT_LOCATION_ID)) {
                pendingLocation = null;
            }


            String title = null;
            if (entity != null) {
                title = entity.getName();
            }


            // With an empty frame, the control screen is added without a back-stack entry, so back
            // does not remove it.
            if (frag == null) {
                controlScreen = ControlScreenFactory.createControlScreen(pendingLocation, location,
                        false, controllableDevice, hasColor, true);
                fm.beginTransaction().add(R.id.content_frame, controlScreen, location.toString()).commit();
            } else if ((frag instanceof IControlFragment) && ((IControlFragment) frag).getEntityId().equals(location)) {
                // Nothing to do, keep the existing fragment
            } else {
                // On tablets the previous dialog is dismissed and replaced; the firmware-update
                // and groupable flags are only computed for the dialog.
                boolean isAphroditeInstance = DisplayUtil.isTablet(getApplicationContext());
                if (controlDialog != null && isAphroditeInstance) {
                    controlDialog.dismiss();
                    controlDialog = null;
                }
                if (isAphroditeInstance) {
                    boolean needsUpdate = false;
                    boolean isGroupable = false;
                    if (entity != null) {
                        needsUpdate = LightTargetExtensionsKt.needsFirmwareUpdate(entity.getLightTarget());
                        isGroupable = LightTargetExtensionsKt.isGroupable(entity.getLightTarget());
                    }
                    controlDialog = ControlDialogFragment.newInstance(pendingLocation, location, title,
                            controllableDevice, hasColor, animIn, animOut, top, needsUpdate, isGroupable, hasMultizone);
                    controlDialog.show(getSupportFragmentManager(), "control-tag");
                } else {
                    invalidateOptionsMenu();
                    controlScreen = ControlScreenFactory.createControlScreen(pendingLocation, location,
                            false, controllableDevice, hasColor, true);
                    // On phones the screen is pushed with the location string as both tag and
                    // back-stack name; showGridFor later pops everything back to the grid.
                    fm.beginTransaction().replace(R.id.content_frame, controlScreen, location.toString())
                            .addToBackStack(location.toString())
                            .commit();
                }
            }

            // Set even when the existing fragment is kept, so onSaveInstanceState stores the
            // entity now on screen.
            activeEntity = location;
        }


    }

    @Override
    public void onNewScene() {
        // Precondition: the grid fragment is present, as for onNewSchedule and onZoomToggled.
        gridFragment().showNewScene();
    }

    @Override
    public void onNewSchedule() {
        gridFragment().showNewSchedule();
    }

    @Override
    public void onDialogDismissed() {
        // Clearing this lets onConnectLight show the bulb list again.
        onboardLightsDialog = null;
    }

    @Override
    public void onConnectLight() {
        List<ScanResult> bulbs = WifiScanner.Companion.getLifxBulbResults();
        int availableNetworks = bulbs.size();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !NetworkUtil.INSTANCE.isNetworkLocationEnabled(getApplicationContext())) {
            new LocationServicesDialog().show(getSupportFragmentManager(), "location_services_dialog");
        } else if (!((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).isWifiEnabled()) {
            new WifiDisabledDialog().show(getSupportFragmentManager(), "wifi_disabled_dialog");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                LocationPermissionDeniedDialog.Companion.newInstance(getPackageName()).show(getSupportFragmentManager(), "location_permission_denied_dialog");
            } else {
                LocationPermissionDialog.Companion.newInstance().show(getSupportFragmentManager(), "location_permission_dialog");
            }
        } else if (availableNetworks == 1) {
            ScanResult bulb = bulbs.get(0);
            connectToBulb(bulb.SSID, bulb.BSSID);
        } else if(NetworkUtil.INSTANCE.isConnectedToFreshDevice(this)) {
            Pair<String, String> ssidBssidPair = NetworkUtil.INSTANCE.getCurrentSsidAndBssid(this);
            if (ssidBssidPair != null) {
                connectToBulb(ssidBssidPair.getFirst(), ssidBssidPair.getSecond());
            } else {
                showOnboardLightsList(bulbs);
            }
        } else if (onboardLightsDialog == null || !onboardLightsDialog.isVisible()) {
            showOnboardLightsList(bulbs);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is ignored; any granted coarse-location entry reruns onConnectLight,
        // which then passes the permission check.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onConnectLight();
            }
        }
    }

    private void showOnboardLightsList(List<ScanResult> results) {
        // The dialog gets its own copy of the scan results.
        onboardLightsDialog = new OnboardLightsListDialog(new ArrayList<ScanResult>(results));
        onboardLightsDialog.showDialog(getSupportFragmentManager(), "onboard_light_list");
    }

    private void connectToBulb(String ssid, String bssid) {
        if (onboardLightsDialog != null) {
            onboardLightsDialog.dismiss();
        }
        onBulbSelected(ssid, bssid);
    }

    @Override
    public void onBulbSelected(String ssid, String bssid) {
        // User has chosen a bulb to connect to, launch the onboarding activity.
        Intent onboardIntent = new Intent(this, OnboardBulbActivity.class);
        onboardIntent.putExtra("onboard_ssid", ssid);
        onboardIntent.putExtra("onboard_bssid", bssid);
        onboardIntent.putExtra("onboard_current_wifi_2_4_ghz", WifiScanner.Companion.isConnectedToNearbyNetwork(this));
        if (activeLocation != null) {
            onboardIntent.putExtra("active_location", activeLocation.toString());
            if (getClient() != null) {
                Location locTest = getClient().getLocation(activeLocation);
                if (locTest != null) {
                    onboardIntent.putExtra("active_location_name", locTest.getName());
                }
            }
        }
        startActivityForResult(onboardIntent, 7);
    }

    private boolean resolveLocation(final Client client,
                                    final boolean forceSelection) {
        boolean result = false;
        boolean hasLights = client.getAllLights().size() != 0;

        if (forceSelection || hasLights) {
            LUID location = initialLocation;
            if (location != null && client.getLocation(location) == null) {
                Timber.w("Location unavailable");
                location = null;
            }
            if (location == null && (activeLocation == null || activeLocation.equals(LUID.DEFAULT_LOCATION_ID))) {
                // Starts at -1 so a non-default location with zero lights can still be chosen.
                int numberOfLights = -1;
                for (final Location loc : client.getLocations()) {
                    final LUID lid = loc.getId();
                    final int activeLights = loc.getLights().size();
                    if (!lid.equals(LUID.DEFAULT_LOCATION_ID) && activeLights > numberOfLights) {
                        location = lid;
                        numberOfLights = activeLights;
                    }
                }
                if (location == null) {
                    location = LUID.DEFAULT_LOCATION_ID;
                }
            } else if (location != null) {
                // A surviving initial location replaces the stored entity as fallback.
                fallbackLocation = location;
            }

            if (location != null) {
                if (fallbackLocation == null) {
                    fallbackLocation = location;
                } else if (ControlScreen.findLightEntity(client, location, fallbackLocation) == null) {
                    if (forceSelection) {
                        fallbackLocation = location;
                    } else {
                        return false;
                    }
                }
                onLocationSelected(location);
            }
            // Both are cleared after any completed resolution, so the forced timeout cannot reuse
            // stale values.
            initialLocation = null;
            fallbackLocation = null;
            result = true;
        }

        return result;
    }


    @Override
    public void onLocationSelected(final LUID location) {
        showGridFor(location, false);
    }

    /**
     * Runs on the UI thread. Unless finishing, it pops the whole back stack to its first entry,
     * and an IllegalStateException there is logged through the client. A grid is then added to an
     * empty frame or fade-swapped in when animating or replacing a grid. A non-grid fragment with
     * no animation is left in place, yet activeLocation still changes.
     */
    public void showGridFor(final LUID location,
                            final boolean animate) {
        final FragmentManager fm = getSupportFragmentManager();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fm != null) {
                    if (!isFinishing()) {
                        try {
                            if (fm.getBackStackEntryCount() > 0) {
                                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        } catch (IllegalStateException e) {
                            if (getClient() != null) {
                                getClient().logGenericEvent("MainActivity.FragmentManager.IllegalStateException",
                                        e.getMessage(), AppPreferences.INSTANCE.getUserAgent(),
                                        AppPreferences.INSTANCE.getDeviceInfo());
                            }
                        }
                    }
                    fm.executePendingTransactions();
                    final Fragment newFragment = ExperimentalLightsGridFragment.Companion.newInstance(location);
                    final Fragment replaced = fm.findFragmentById(R.id.content_frame);
                    if (replaced == null) {
                        fm.beginTransaction()
                                .add(R.id.content_frame, newFragment, "grid_fragment")
                                .commit();
                    } else if (animate || (replaced instanceof ILightsGridFragment)) {
                        final Fragment dummyFragment = new Fragment();
                        FragmentTransaction transaction = fm.beginTransaction()
                                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                .remove(replaced)
                                .add(R.id.content_frame, dummyFragment, "empty")
                                .remove(dummyFragment)
                                .add(R.id.content_frame, newFragment, "grid_fragment");
                        if (transaction.isEmpty()) {
                            return;
                        }
                        // commitAllowingStateLoss lets this swap run after onSaveInstanceState,
                        // for example from onActivityResult, without throwing.
                        transaction.commitAllowingStateLoss();
                    }

                    // Persisted immediately, so a restart restores this location through
                    // restoreLocationState.
                    activeLocation = location;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    final SharedPreferences.Editor editor = prefs.edit();
                    if (activeLocation != null) {
                        editor.putString(PREF_LOCATION, activeLocation.toString());
                    }
                    editor.apply();

                    // Executing now makes the new grid findable by tag before the options menu is
                    // rebuilt.
                    fm.executePendingTransactions();

                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case 1: {
                if (lifxService != null && resolveLocation(lifxService.getClient(), false)) {
                    handler.removeMessages(2);
                } else {
                    handler.sendEmptyMessageDelayed(1, 200);
                }
                break;
            }
            case 2: {
                handler.removeMessages(1);
                if (lifxService != null) {
                    resolveLocation(lifxService.getClient(), true);
                }
                break;
            }
        }
        return false;
    }

    /**
     * Precondition: lifxService is bound, since this is called from onBound. The 4000 ms timeout
     * is queued first so a forced choice happens even if every retry fails. For example, lights
     * discovered after 1 s let a 200 ms retry succeed and remove message 2; with no lights in 4 s,
     * message 2 forces selection and can land on the default location.
     */
    private void scheduleLocationCheck() {
        handler.sendEmptyMessageDelayed(2, 4000);
        if (!resolveLocation(lifxService.getClient(), false)) {
            handler.sendEmptyMessageDelayed(1, 200);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // onResume reads the location from getIntent() again
        setIntent(intent);
        // The intent's location is shown at once, besides becoming the intent that onResume reads.
        final String location = intent.getStringExtra(LOCATION_EXTRA);
        if (location != null) {
            onLocationSelected(new LUID(location));
        }
    }

    @Override
    public void onForceLogOut() {
        if (AndroidCloudConfiguration.loadCredentials(this) != null) {
            stopService(new Intent(this, ReactiveEffectService.class));
            stopService(new Intent(this, LifxService.class));
            if (lifxService != null) {
                getClient().removeLocationUpdateListener(this);
                unbindService(serviceConnection);
                serviceConnection = null;
                lifxService = null;
            }
            LifxApplication.resetPreferences(this);
            handler.removeMessages(2);
            handler.removeMessages(1);
            activeLocation = null;
            activeEntity = null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PREF_LOCATION);
            editor.remove(ENTITY_KEY);
            editor.apply();
            startActivityForResult(new Intent(this, WelcomeActivity.class), 4);
        }
    }

    @Override
    public void onZoomToggled() {
        gridFragment().toggleZoom();
    }

    @Override
    public void onOtaRequired(Intent intent) {
        String deviceIdString = intent.getStringExtra("com.qualeno.lifx.service.LifxService.device_id");
        OTAFailedDialogFragment.show(this, false, new LUID(deviceIdString));
    }

    @Override
    public void onLocationWasRemoved(Location location) {
        if (location == null || location.getId() == LUID.DEFAULT_LOCATION_ID) {
            return;
        }

        if (getActiveLocation() == null) {
            return;
        }

        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Location fallback = findFallbackLocation();

        if (fallback != null) {
            if (getActiveLocation().equals(location.getId()) &&
                    (fragment instanceof ExperimentalLightsGridFragment)) {
                showLocationLater(fallback.getId());
            } else {
                activeLocation = fallback.getId();
            }
        }
    }

    /**
     * Prefers the first location other than the current network's; when that list is empty it uses
     * the first of all locations, and it returns null when unbound or no locations exist.
     */
    private Location findFallbackLocation() {

        Location fallback = null;

        if (getClient() != null) {
            List<Location> locations = getClient().locationsWithoutCurrentNetwork();
            if (!locations.isEmpty()) {
                fallback = locations.get(0);
            } else {
                locations = getClient().getLocations();

                if (!locations.isEmpty()) {
                    fallback = locations.get(0);
                }
            }
        }
        return fallback;
    }

    @Override
    public void onLocationWasAdded(Location location) {
        if (location == null || location.getId() == LUID.DEFAULT_LOCATION_ID) {
            return;
        }

        if (activeLocation == null || activeLocation == LUID.DEFAULT_LOCATION_ID) {
            showLocationLater(location.getId());
        } else {
            activeLocation = location.getId();
        }
    }

    /**
     * Switches to the UI thread because Client listener callbacks may arrive on another thread;
     * showGridFor posts its work again from there.
     */
    private void showLocationLater(final LUID location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showGridFor(location, true);
            }
        });
    }

    /**
     * Inner, non-static task: doInBackground only posts downloadConfigFile to the main looper, so
     * the download call itself is made from the main thread.
     */
    class BackgroundInitializer extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final RemoteContentManager instance = RemoteContentManager.Companion.getInstance();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    instance.downloadConfigFile(getApplicationContext());
                }
            });
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

    }
}
