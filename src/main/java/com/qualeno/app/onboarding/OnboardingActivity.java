/*
 * Hosts onboarding as a stack of fragments in a ViewPager. The first page is chosen from claim ids
 * in the intent, from stored credentials, or from neither, and each later page is pushed by
 * showFragment, which drops any pages after the current one. onResume registers the broadcast
 * receiver, the Wi-Fi scan receiver and the service binding, and onPause releases them. Once the
 * service binds, the client is cached and handed to the visible page, and page changes notify
 * fragments through OnboardingActivityListener. Finishing opens MainActivity, optionally with a
 * location, and stops OnboardingService.
 */
package com.qualeno.app.onboarding;

import android.support.v4.app.FragmentActivity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.AppBroadcastReceiver;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.MainActivity;
import com.qualeno.app.onboarding.adapters.DeviceAdapter;
import com.qualeno.app.onboarding.customise.CustomiseFragment;
import com.qualeno.app.onboarding.tasks.ConnectDeviceTask;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;
import com.qualeno.lifx.onboarding.FreshDevice;
import com.qualeno.lifx.onboarding.OnboardingService;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.LifxService;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class OnboardingActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, AppBroadcastReceiver.BroadcastEventListener, ChooseBulbFragment$Callbacks, ConnectWifiFragment$Callbacks, CustomiseFragment.Callbacks, LifxService.OnBindListener {
    private static final String CLASS_NAME = OnboardingActivity.class.getName();
    /**
     * This intent extra carries claim id strings; when it is present, the flow starts at
     * CustomiseFragment.
     */
    public static final String EXTRA_CLAIM = CLASS_NAME + ".claim";
    private static final String EXTRA_BULB_ONLY = CLASS_NAME + ".bulb_only";
    private static final String EXTRA_OTA_SHOWN = CLASS_NAME + ".ota_shown";
    private static final String EXTRA_INDEX = CLASS_NAME + ".index";
    /**
     * PushFragmentAdapter saves and restores each page by index under these keys; for example, the
     * first page's class name is stored under CLASS_KEY_PREFIX + 0.
     */
    static final String FRAGMENTS_KEY = CLASS_NAME + ".fragments";
    static final String COUNT_KEY = FRAGMENTS_KEY + ".count";
    static final String CLASS_KEY_PREFIX = FRAGMENTS_KEY + ".class.";
    /**
     * Index of the page onPageSelected last handled. It picks the page that gets hideKeyboard on a
     * page change and on pause.
     */
    public int currentPage;
    private DeviceAdapter deviceAdapter;
    private ServiceConnection serviceConnection;
    /**
     * True when claim ids were given or credentials are stored. It decides the first page, whether
     * OnboardingService starts, and what back and Up do on the first page.
     */
    private boolean loggedIn;
    /**
     * Set in onBound and cleared in onUnbound; it is null whenever no service is bound.
     */
    private Client client;

    @InjectView(R.id.pager) public ViewPager pager;
    public PushFragmentAdapter fragmentAdapter = new PushFragmentAdapter(this.getFragmentManager());
    /**
     * Set once the rescue page has been pushed. It also suppresses the retry dialog in
     * onDeviceSelected and is kept across recreation.
     */
    private boolean recoverShown = false;
    private AppBroadcastReceiver broadcastReceiver;

    public OnboardingActivity() {
        super();
        // The receiver is only built here; it is registered in onResume and unregistered in
        // onPause.
        this.broadcastReceiver = new AppBroadcastReceiver(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.setupActivity(this);
        this.setContentView(R.layout.activity_onboard);
        // Injection has to happen before the pager is used below.
        ButterKnife.inject(this);

        ArrayList<String> claimIdStrs = this.getIntent().getStringArrayListExtra(EXTRA_CLAIM);
        // Claim ids count as logged in even when no credentials are stored.
        this.loggedIn = claimIdStrs != null || AndroidCloudConfiguration.loadCredentials(this) != null;

        // On a fresh start there is a single first page: CustomiseFragment when claim ids were
        // given, ChooseBulbFragment for other logged-in users, and LoginFragment otherwise.
        if(savedInstanceState == null) {
            LifxApplication.getAnalytics(this).track("Onboarding Start", null, new Object[0]);

            if(this.loggedIn) {
                if(claimIdStrs != null) {
                    this.fragmentAdapter.setFragment(0, CustomiseFragment.newInstance(true, false, LUID.fromStrings(claimIdStrs)));
                }
                else {
                    this.fragmentAdapter.setFragment(0, new ChooseBulbFragment());
                }
            }
            else {
                this.fragmentAdapter.setFragment(0, new LoginFragment());
            }
        }
        else {
            // On recreation the pages come back from the bundle, and the saved loggedIn value
            // replaces the one just computed.
            this.fragmentAdapter.restoreState(savedInstanceState, this);
            this.loggedIn = savedInstanceState.getBoolean(EXTRA_BULB_ONLY, this.loggedIn);
            this.recoverShown = savedInstanceState.getBoolean(EXTRA_OTA_SHOWN, false);
        }

        // The adapter already holds its pages at this point, and currentPage is read afterwards so
        // that it matches the pager's item.
        this.pager.setAdapter(this.fragmentAdapter);
        this.pager.setOnPageChangeListener(this);
        this.currentPage = this.pager.getCurrentItem();
        // The service starts only for logged-in users without claim ids; onDestroy stops it when
        // the activity is finishing.
        if(claimIdStrs == null && this.loggedIn) {
            this.startService(new Intent(this, OnboardingService.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Page classes, page arguments and the state of added fragments go into the same bundle
        // that restoreState reads in onCreate.
        this.fragmentAdapter.saveState(outState);
        outState.putInt(EXTRA_INDEX, this.pager.getCurrentItem());
        outState.putBoolean(EXTRA_BULB_ONLY, this.loggedIn);
        outState.putBoolean(EXTRA_OTA_SHOWN, this.recoverShown);
    }

    @Override
    protected void onDestroy() {
        if(this.isFinishing()) {
            // The service is stopped only on a real finish, so a configuration change leaves it
            // running.
            this.stopService(new Intent(this, OnboardingService.class));
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        this.broadcastReceiver.unregister(this);
        // Undoes onResume: clears handler messages 1 and 2, drops the scan receiver, hides the
        // keyboard on the current page, then unbinds.
        com.qualeno.lifx.onboarding.DeviceAdapter adapter = this.getAdapter();
        adapter.handler.removeMessages(1);
        adapter.handler.removeMessages(2);
        adapter.getContext().unregisterReceiver(adapter.scanReceiver);
        // currentPage can point past the last page after pages were dropped, so it is
        // range-checked before the lookup.
        if(this.currentPage < this.fragmentAdapter.count) {
            Fragment fragment = this.fragmentAdapter.getFragment(this.currentPage);
            if(fragment instanceof OnboardingActivityListener) {
                ((OnboardingActivityListener)fragment).hideKeyboard();
            }
        }

        // serviceConnection comes from LifxService.connect in onResume, so each pause depends on a
        // resume having run before it.
        this.unbindService(this.serviceConnection);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each resume refreshes devices, restarts the scan and makes a new service connection that
        // replaces the previous one.
        this.broadcastReceiver.register(this);
        super.onResume();
        com.qualeno.lifx.onboarding.DeviceAdapter adapter = this.getAdapter();
        adapter.refreshDevices();
        adapter.restartScan();
        // The adapter's scanReceiver gets Wi-Fi scan results only while the activity is resumed.
        adapter.getContext().registerReceiver(adapter.scanReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
        this.serviceConnection = LifxService.connect(this, this);
    }

    @Override
    public final void onFinishWithoutLocation() {
        this.onOnboardingFinished(null);
    }

    @Override
    public final void onOnboardingFinished(LUID luid) {
        LifxApplication.getAnalytics(this).track("Onboarding Finish", null, new Object[0]);
        Intent intent = new Intent(this, MainActivity.class);
        // Both null and DEFAULT_LOCATION_ID open MainActivity without the location extra.
        if(luid != null && !luid.equals(LUID.DEFAULT_LOCATION_ID)) {
            intent.putExtra(MainActivity.LOCATION_EXTRA, luid.toString());
        }

        this.startActivity(intent);
        // Finishing removes onboarding, and onDestroy then stops the service.
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only a CustomiseFragment page adds its items to the activity's menu here.
        Fragment fragment = this.fragmentAdapter.getFragment(this.pager.getCurrentItem());
        if(fragment instanceof CustomiseFragment) {
            fragment.onCreateOptionsMenu(menu, this.getMenuInflater());
        }

        return true;
    }

    @Override
    public final Client getClient() {
        return this.client;
    }

    @Override
    public final void previousPage() {
        // On the first page index is -1, so nothing happens.
        int index = this.pager.getCurrentItem() - 1;
        if(index >= 0) {
            this.pager.setCurrentItem(index, true);
        }
    }

    @Override
    public final void prepareListView() {
        WifiManager wifiManager = (WifiManager)this.getSystemService("wifi");
        // Wi-Fi is switched on if it is off. A warning dialog follows when the poor-network test
        // reports enabled.
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            Toast.makeText(this, R.string.onboard_wifi_enabled, Toast.LENGTH_SHORT).show();
        }

        if(this.isPoorNetworkTestEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.onboard_network_problem_title).setMessage(R.string.onboard_network_problem);
            final Intent intent = new Intent("android.settings.WIFI_IP_SETTINGS");
            // The settings button is offered only when some activity resolves the Wi-Fi IP
            // settings intent; otherwise the dialog has a plain OK button.
            if(this.getPackageManager().resolveActivity(intent, 65536) != null) {
                builder.setPositiveButton(R.string.onboard_network_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        OnboardingActivity.this.startActivity(intent);
                    }
                }).setNegativeButton(R.string.cancel, null);
            }
            else {
                builder.setPositiveButton(R.string.ok, null);
            }

            builder.show();
        }
    }

    /**
     * Reads the watchdog poor-network setting from Global on API 17+ or from Secure on API 15–16,
     * and returns false below 15. A value of 1 means enabled. Any other stored value, such as 0,
     * means disabled.
     */
    private boolean isPoorNetworkTestEnabled() {
        boolean enabled = false;
        ContentResolver resolver = this.getContentResolver();
        int value = -1;
        if (Build.VERSION.SDK_INT >= 17) {
            value = Settings.Global.getInt(resolver, "wifi_watchdog_poor_network_test_enabled", -1);
        } else if (Build.VERSION.SDK_INT >= 15) {
            value = Settings.Secure.getInt(resolver, "wifi_watchdog_poor_network_test_enabled", -1);
        } else {
            return false;
        }
        // -1 means the setting is absent. On API 17–20 the platform default is then read by
        // reflection; on API 21+ the result stays false.
        if (value == -1) {
            // Setting not present: fall back to the platform's hidden default
            if(Build.VERSION.SDK_INT >= 17 && Build.VERSION.SDK_INT < 21) {
                try {
                    Field field = Class.forName("android.net.wifi.WifiWatchdogStateMachine").getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                    if(!field.isAccessible())
                        field.setAccessible(true);

                    // The field is static, hence the null receiver. Any of the caught reflection
                    // failures leaves enabled false.
                    enabled = field.getBoolean(null);
                } catch(IllegalAccessException e) {
                } catch(NoSuchFieldException e) {
                } catch(ClassNotFoundException e) {
                } catch(IllegalArgumentException e) {
                }

            }
        }
        else if(value == 1) {
            enabled = true;
        }
        return enabled;
    }

    @Override
    public final DeviceAdapter getAdapter() {
        // Created lazily on first use, for example in onResume, and reused after that.
        if(this.deviceAdapter == null) {
            this.deviceAdapter = new DeviceAdapter(this);
        }

        return this.deviceAdapter;
    }

    /**
     * The current page may consume back through handleBack; otherwise the pager steps one page
     * back. Returns false only on the first page when the fragment did not handle back, which lets
     * callers leave the activity.
     */
    private boolean goBack() {
        Fragment fragment = this.fragmentAdapter.getFragment(this.pager.getCurrentItem());
        boolean handled = false;
        if((!(fragment instanceof OnboardingActivityListener) || !((OnboardingActivityListener)fragment).handleBack())) {
            int index = this.pager.getCurrentItem() - 1;
            if(index >= 0) {
                this.pager.setCurrentItem(index, true);
                handled = true;
            }
        }
        else {
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onStart() {
        // This property is set for the whole process while the activity is started; onStop sets it
        // to false.
        System.setProperty("java.net.preferIPv4Stack", "true");
        super.onStart();
    }

    @Override
    protected void onStop() {
        System.setProperty("java.net.preferIPv4Stack", "false");
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case android.R.id.home: {
                // On the first page, a user who is not logged in has stored cloud data cleared.
                // The parent activity is then started unless the task has to be recreated, and
                // this activity finishes.
                if(!this.goBack()) {
                    if(!this.loggedIn) {
                        AndroidCloudConfiguration.clearStoredData(this);
                    }

                    Intent intent = NavUtils.getParentActivityIntent(this);
                    if(!NavUtils.shouldUpRecreateTask(this, intent)) {
                        this.startActivity(intent);
                    }
                    this.finish();
                }
                break;
            }
            case R.id.action_next: {
                // The current fragment handles next first. If it returns false or there is no
                // fragment, control falls through to the superclass.
                Fragment f = this.fragmentAdapter.getFragment(this.pager.getCurrentItem());
                if (f != null && f.onOptionsItemSelected(item)) {
                    break;
                }
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /**
     * Reaching ChooseBulbFragment while the bound client already has lights ends onboarding
     * instead of showing the page. With no client bound it never skips.
     */
    final boolean shouldSkipFragment(Fragment fragment) {
        boolean skip = false;
        if (fragment instanceof ChooseBulbFragment
            && this.client != null
            && this.client.getAllLights().size() > 0) {
            skip = true;
            onOnboardingFinished(null);
        }
        return skip;
    }

    @Override
    public final void showFragment(Fragment fragment) {
        // For example, on page 1 the new fragment is set at position 2, dropping the old page 2
        // and anything after it. The adapter is reattached, the pager is parked on page 1 without
        // animation, and the move to page 2 is animated 100 ms later.
        if (!shouldSkipFragment(fragment)) {
            int lastPosition = this.pager.getCurrentItem() + 1;
            this.fragmentAdapter.setFragment(lastPosition, fragment);
            this.pager.setAdapter(this.fragmentAdapter);
            this.pager.setCurrentItem(lastPosition - 1, false);
            this.scrollToPage(lastPosition);
        }
    }

    /** Scrolls the page that holds view until view shows. */
    final void scrollToView(View view, boolean animate) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), !animate);
    }

    final void scrollToPage(final int page) {
        // The animated move to the page runs 100 ms later on the pager's message queue.
        this.pager.postDelayed(new Runnable() {
            @Override
            public final void run() {
                OnboardingActivity.this.pager.setCurrentItem(page, true);
            }
        }, 100L);
    }

    @Override
    public void onBackPressed() {
        // On the first page, logged-in users get the default back handling. Others are sent to the
        // parent activity as Up does, but their stored data is kept.
        if(!this.goBack()) {
            if(this.loggedIn) {
                super.onBackPressed();
            }
            else {
                Intent intent = NavUtils.getParentActivityIntent(this);
                if(!NavUtils.shouldUpRecreateTask(this, intent)) {
                    this.startActivity(intent);
                }

                this.finish();
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Selecting the same page again is ignored. The previous page hides its keyboard, and the
        // new page gets onShown and, if a client is bound, onClientBound; fragments not added are
        // skipped.
        if(position != this.currentPage) {
            if(this.currentPage < this.fragmentAdapter.count) {
                Fragment previous = this.fragmentAdapter.getFragment(this.currentPage);
                if(previous instanceof OnboardingActivityListener && previous.isAdded()) {
                    ((OnboardingActivityListener)previous).hideKeyboard();
                }
            }

            Fragment fragment = this.fragmentAdapter.getFragment(position);
            if(fragment instanceof OnboardingActivityListener && fragment.isAdded()) {
                ((OnboardingActivityListener)fragment).onShown(this);
                if(this.client != null) {
                    ((OnboardingActivityListener)fragment).onClientBound(this.client);
                }
            }

            this.currentPage = position;
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBound(LifxService service) {
        // Only the current page gets the client here; pages selected later receive it in
        // onPageSelected.
        this.client = service.getClient();
        Fragment fragment = this.fragmentAdapter.getFragment(this.pager.getCurrentItem());
        if(fragment instanceof OnboardingActivityListener) {
            ((OnboardingActivityListener)fragment).onClientBound(this.client);
        }
    }

    @Override
    public void onUnbound() {
        this.client = null;
    }

    @Override
    public final void onDeviceSelected(final ChooseBulbFragment fragment, final FreshDevice device) {
        // The retry dialog appears only until a rescue page has been shown. Try Again reruns
        // ConnectDeviceTask for the same device under the chooser fragment's progress dialog.
        if(!this.recoverShown) {
            new AlertDialog.Builder(this).setTitle("Oops, that didn\'t work").setMessage("Let\'s try that again. If this keeps happening, try switching your light off and then on and waiting a minute before continuing.").setCancelable(true).setNegativeButton(R.string.cancel, null).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ProgressDialog.show(fragment, ConnectDeviceTask.class, ConnectDeviceTask.createArguments(device), true);
                }
            }).show();
        }
    }

    @Override
    public final void onNoOp() {
    }

    @Override
    public final void onRecoverRescue(Intent intent) {
        if(!this.recoverShown) {
            // Pushes the rescue page once, with the device id from the intent extra; recoverShown
            // then blocks later pushes and the retry dialog.
            this.showFragment(RecoverRescueModeFragment.newInstance(intent.getStringExtra("com.qualeno.lifx.service.LifxService.device_id")));
            this.recoverShown = true;
        }
    }

    /**
     * The pages: fragments pushed one after another (setFragment drops the pages after the one it
     * sets). Written from its callers.
     */
    public static class PushFragmentAdapter extends PagerAdapter {
        private final FragmentManager manager;
        /**
         * Pages in order; a page's list index is its pager position.
         */
        public final ArrayList<Fragment> fragments = new ArrayList<>();
        /**
         * setFragment and restoreState keep this equal to fragments.size(); getCount and saveState
         * read it.
         */
        public int count;
        /**
         * Changes made by instantiateItem and destroyItem are gathered in one transaction and
         * committed in finishUpdate.
         */
        private FragmentTransaction transaction;

        PushFragmentAdapter(FragmentManager manager) {
            this.manager = manager;
        }

        public void setFragment(int position, Fragment fragment) {
            // For example, with pages [A, B, C], setFragment(1, D) removes C and B and leaves [A,
            // D]. A position past the end simply appends.
            while (fragments.size() > position) {
                fragments.remove(fragments.size() - 1);
            }
            fragments.add(fragment);
            count = fragments.size();
            // This makes the pager call getItemPosition, so removed fragments are destroyed.
            notifyDataSetChanged();
        }

        public Fragment getFragment(int position) {
            // Positions at or past the end return null instead of throwing.
            return position < fragments.size() ? fragments.get(position) : null;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = fragments.get(position);
            // A fragment that is already added, for example one the fragment manager restored, is
            // reused rather than added a second time.
            if (!fragment.isAdded()) {
                if (transaction == null) transaction = manager.beginTransaction();
                transaction.add(container.getId(), fragment);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (transaction == null) transaction = manager.beginTransaction();
            transaction.remove((Fragment) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                // Applies the batch immediately and does not throw if state has already been
                // saved.
                transaction.commitNowAllowingStateLoss();
                transaction = null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page view belongs to the fragment whose root view it is.
            return ((Fragment) object).getView() == view;
        }

        @Override
        public int getItemPosition(Object object) {
            int position = fragments.indexOf(object);
            // POSITION_NONE tells the pager to destroy pages no longer in the list; pages that
            // remain keep their index.
            return position < 0 || position >= count ? POSITION_NONE : position;
        }

        void saveState(Bundle outState) {
            // For each page, the class name and arguments are always saved, plus the fragment
            // manager's reference if the fragment is added. That lets restoreState rebuild pages
            // that never got a view.
            outState.putInt(COUNT_KEY, count);
            for (int i = 0; i < count; i++) {
                Fragment fragment = fragments.get(i);
                outState.putString(CLASS_KEY_PREFIX + i, fragment.getClass().getName());
                outState.putBundle(CLASS_KEY_PREFIX + i + ".args", fragment.getArguments());
                if (fragment.isAdded()) manager.putFragment(outState, FRAGMENTS_KEY + "." + i, fragment);
            }
        }

        void restoreState(Bundle savedInstanceState, Context context) {
            count = savedInstanceState.getInt(COUNT_KEY);
            fragments.clear();
            for (int i = 0; i < count; i++) {
                // Prefers the instance the fragment manager restored; otherwise a new one is
                // created from the saved class name and arguments.
                Fragment fragment = savedInstanceState.containsKey(FRAGMENTS_KEY + "." + i) ? manager.getFragment(savedInstanceState, FRAGMENTS_KEY + "." + i) : null;
                fragments.add(fragment != null ? fragment : Fragment.instantiate(context, savedInstanceState.getString(CLASS_KEY_PREFIX + i), savedInstanceState.getBundle(CLASS_KEY_PREFIX + i + ".args")));
            }
        }
    }
}
