/*
 * Drives the control screen for one light, group or location: power, brightness trackball, color
 * and white wheels, effects list, and a "smarts" tab with scene and schedule tiles. The flow
 * starts at onViewCreated, which binds views and shows either saved or loading state. Then
 * onServiceBound receives the Client, loads scenes, schedules and the light, and starts and binds
 * EffectService. User input on the wheels and trackball is throttled through a Handler
 * (handleMessage) before commands go to lightTarget. Broadcasts from EntityUpdateReceiver call
 * back into refreshUi, refreshScenes and refreshSchedules. Most view work checks for null views or
 * client, because callbacks can arrive before binding or after onDestroyView.
 */
package com.qualeno.app.controller;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.MainActivity;
import com.qualeno.app.edit.NestActivity;
import com.qualeno.app.effects.BaseEffect;
import com.qualeno.app.effects.EffectsAdapter;
import com.qualeno.app.effects.StrobeEffect;
import com.qualeno.app.list.BulbNoLocationDialog;
import com.qualeno.app.list.SceneOutOfLocationDialogFragment;
import com.qualeno.app.list.TileGridAdapter;
import com.qualeno.app.scenes.EditSceneActivity;
import com.qualeno.app.scenes.ScenePreviewGenerator;
import com.qualeno.app.scenes.ThemePresets;
import com.qualeno.app.schedules.EditScheduleActivity;
import com.qualeno.app.schedules.ScheduleUIHelper;
import com.qualeno.app.util.Analytics;
import com.qualeno.app.util.ColorUtil;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.app.virtual.VirtualBulbActivity;
import com.qualeno.core.Client;
import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.util.Log;
import com.qualeno.lifx.R;
import com.qualeno.lifx.effects.Effect;
import com.qualeno.lifx.effects.EffectService;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.lifx.util.NetworkUtil;
import com.qualeno.ota.LatestFirmwareBuild;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Acts as its own ServiceConnection for EffectService, Handler.Callback for throttled updates,
 * list listener for the effects list and change listener for the wheels and trackball. The host
 * activity must implement Callback.
 */
public class ControlFragment extends Fragment
        implements
        ServiceConnection, Handler.Callback,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
        RingSelectionView.OnAngleChangedListener, TrackBallScrollView.OnFractionChangedListener,
        OnServiceBoundListener, EntityUpdateReceiver.OnEntityUpdatedListener {
    /**
     * Placeholder used whenever no activity is attached, so callback never needs a null check.
     */
    private static final Callback NO_CALLBACK = new Callback() {
        @Override
        public void onControlFragmentResumed(ControlFragment fragment) {
        }
    };
    private static final String TAG = ControlFragment.class.getName();
    public static final LUID EMPTY_LUID = new LUID();
    /**
     * Bundle keys are prefixed with the class name, so they cannot collide with keys from other
     * fragments in the same Bundle.
     */
    private static final String VIRTUAL_KEY = TAG + ".virtual";
    private static final String ENTITY_KEY = TAG + ".entity";
    private static final String LOCATION_KEY = TAG + ".location";
    private static final String TAB_KEY = TAG + ".tab";
    private static final String WHEEL_TAB_KEY = TAG + ".wheel_tab";
    private static final String TIMED_OUT_KEY = TAG + ".timed_out";
    private static final String REACHABLE_KEY = TAG + ".reachable";
    /**
     * Kelvin value for each white-wheel segment. onViewCreated checks that the wheel's segment
     * count equals this length, because UPDATE_COLOR indexes it by the selected segment.
     */
    private static final int[] WHITE_TEMPERATURES = ColorUtil.WHITE_TEMPERATURES;

    /**
     * Set in onCreateOptionsMenu only when the entity is a device and the menu has the upgrade
     * item. Otherwise it stays null, and every use checks for that.
     */
    private UpgradeActionProvider upgradeActionProvider;

    @InjectViews({R.id.btn_colors, R.id.btn_whites, R.id.btn_effects, R.id.btn_smarts})
    List<ToggleButton> tabButtons;

    @InjectView(R.id.view_flipper)
    ViewFlipper viewFlipper;
    @InjectView(R.id.effects_list)
    public ListView effects;
    @InjectView(R.id.smarts_scroll)
    ScrollView smartsScroll;

    @InjectView(R.id.btn_power)
    ImageView powerButton;

    @InjectView(R.id.trackball)
    TrackBallScrollView trackball;
    @InjectView(R.id.trackball_shade)
    View trackballShade;

    @InjectView(R.id.wheel_color)
    RingSelectionView colorWheel;
    @InjectView(R.id.wheel_white)
    RingSelectionView whiteWheel;
    @InjectView(R.id.intensity)
    TextView intensity;
    @InjectView(R.id.intensity_shade)
    View intensityShade;

    @InjectView(R.id.tab_bar)
    View tabBar;

    @InjectView(R.id.unreachable_help)
    TextView unreachableHelp;

    @InjectView(R.id.loading)
    View loadingIndicator;

    /**
     * locationId may be null when the fragment was created without a location. Scene, schedule and
     * service actions then show a dialog instead of opening editors.
     */
    LUID locationId;
    public LUID entityId;
    /**
     * lightEntity comes from the Client in loadLight, and lightTarget is its light target. Both
     * stay null until the service is bound and the entity is found.
     */
    LightEntity lightEntity;
    LightTarget lightTarget;
    public EffectsAdapter effectsAdapter;
    private boolean isVirtual;

    Client client;
    private Callback callback = NO_CALLBACK;

    private final EntityUpdateReceiver entityUpdateReceiver = new EntityUpdateReceiver(this);

    public static ControlFragment newInstance(LUID locationId, LUID entityId) {
        return newInstance(locationId, entityId, false);
    }

    /**
     * Stores the ids as strings in the arguments Bundle so they survive fragment recreation, and
     * onCreate parses them back. A null location leaves LOCATION_KEY absent, which onCreate reads
     * back as a null locationId. entityId must not be null, because toString is called on it.
     */
    public static ControlFragment newInstance(LUID locationId, LUID entityId, boolean isVirtual) {
        Bundle arguments = new Bundle();
        arguments.putString(ENTITY_KEY, entityId.toString());
        arguments.putBoolean(VIRTUAL_KEY, isVirtual);
        if (locationId != null)
            arguments.putString(LOCATION_KEY, locationId.toString());

        ControlFragment fragment = new ControlFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * currentTab holds the view id of the selected tab button, with 0 meaning none chosen yet.
     * lastWheelTab keeps the last of colors or whites, so UPDATE_COLOR knows which wheel to read
     * while the effects or smarts tab is showing.
     */
    private int currentTab = 0;
    int lastWheelTab = 0;

    /**
     * Set by the UPDATE_STATUS message 5 s after the loading state starts. Once true,
     * setControlsEnabled shows the unreachable help instead of the spinner. The value is saved
     * across recreation.
     */
    private boolean timedOut = false;

    /**
     * One shared fade from full to 0.8 alpha, played on any tile tap. Each listener sets its
     * duration before starting it.
     */
    AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0.8f);
    private final int ANIMATION_DURATION = 250;

    /**
     * With no location, the entity is looked up by id alone. With a location, a miss in that
     * location is retried in the default location, unless the given location already is the
     * default one. The result can still be null.
     */
    public static LightEntity findLightEntity(Client client, LUID location, LUID entity) {
        LightEntity e;
        if (location == null) {
            e = client.getLightEntity(entity);
        } else {
            e = client.getLightEntity(location, entity);
            if (e == null && !LUID.DEFAULT_LOCATION_ID.equals(location)) {
                // Not found in the given location, fall back to the default location
                e = client.getLightEntity(LUID.DEFAULT_LOCATION_ID, entity);
            }
        }

        return e;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read again from onCreate on every recreation, so entityId, isVirtual and
        // locationId always come from newInstance, while timedOut comes from saved state.
        entityId = new LUID(getArguments().getString(ENTITY_KEY));
        // Created before any view exists, because onResume and setControlsEnabled may post
        // messages through it.
        handler = new Handler(this);
        if (savedInstanceState != null) {
            timedOut = savedInstanceState.getBoolean(TIMED_OUT_KEY, false);
        }
        Bundle args = getArguments();
        isVirtual = args.getBoolean(VIRTUAL_KEY);
        String location = args.getString(LOCATION_KEY);
        if (location != null)
            locationId = new LUID(location);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time, so the cast on the next line cannot throw later.
        if (!(activity instanceof Callback))
            throw new IllegalArgumentException(String.format("%s can only be attached to Activities that implement " +
                    "its callbacks (%s does not)", ControlFragment.class.getSimpleName(), activity.getClass().getName())
            );
        callback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        callback = NO_CALLBACK;
        super.onDetach();
    }

    /**
     * Order matters here. Controls start hidden with the loading state, and the host is told the
     * fragment resumed. Entity broadcasts and the effect-stopped broadcast are then registered,
     * and onPause unregisters them.
     */
    @Override
    public void onResume() {
        super.onResume();

        // start disabled, will be enabled in onServiceBound->refreshUI
        setControlsEnabled(false, false);

        callback.onControlFragmentResumed(this);
        entityUpdateReceiver.register(getActivity());
        getActivity().registerReceiver(stopReceiver, new IntentFilter("com.qualeno.EffectService.stopped"));
    }

    @Override
    public void onPause() {
        // Unregisters the stop receiver registered in onResume. This call needs onResume to have
        // run first.
        getActivity().unregisterReceiver(stopReceiver);

        // Binding happens only in loadLight once an entity is found. When the fragment never
        // bound, unbindService throws IllegalArgumentException, which is ignored. effectService is
        // dropped so effect calls are skipped until the next bind.
        try {
            getActivity().unbindService(this);
        } catch (IllegalArgumentException ignore) { }

        if (effectService != null) {
            effectService = null;
        }

        entityUpdateReceiver.unregister(getActivity());
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only a single device gets an upgrade indicator. The provider is refreshed only for a
        // real, reachable Light. Groups, virtual bulbs and unreachable lights leave it unchanged.
        if (entityId.isDeviceLUID()) {
            MenuItem menuItem = menu.findItem(R.id.action_upgrade);
            if (menuItem != null) {
                upgradeActionProvider = (UpgradeActionProvider) menuItem.getActionProvider();

                if (upgradeActionProvider != null && !isVirtual) {
                    if (lightTarget instanceof Light) {
                        Light light = (Light) lightTarget;
                        if (DisplayUtil.isReachable(lightTarget)) {
                            upgradeActionProvider.update(getActivity(), light);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the upgrade item, so the host activity still handles other menu
        // items.
        int id = item.getItemId();
        boolean b = true;

        switch (id) {
            case R.id.action_upgrade:
                if (upgradeActionProvider != null) {
                    upgradeActionProvider.onIndicatorClick();
                }
                break;

            default:
                b = false;
        }

        return b;
    }

    // Create the views.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_controller, container, false);
    }

    /**
     * Initialize the view elements with their content.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views must be bound first, because every line after this uses the injected fields.
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.inject(this, view);

        // Guards the lookup WHITE_TEMPERATURES[whiteWheel.getSegment()] in UPDATE_COLOR, which
        // would go out of range if the wheel had more segments than the array.
        if (whiteWheel.getSegmentCount() != WHITE_TEMPERATURES.length) {
            throw new IllegalStateException(
                    String.format("Display colors and white temperatures must be the same length. length(R.array" +
                                    ".white_wheel_colors) = %d, ControlFragment.WHITE_TEMPERATURES.length = %d",
                            whiteWheel.getSegmentCount(),
                            WHITE_TEMPERATURES.length
                    )
            );
        }

        effectsAdapter = new EffectsAdapter(getActivity(), isVirtual);
        // Virtual bulbs get a fixed, non-selectable info footer. Real lights get a strobe row
        // built from the list item layout, whose data is adapter.strobeEffect. Its settings button
        // and toggle route touches to the adapter, and activeSwitchRow records that row for the
        // adapter.
        if (isVirtual) {
            View vieLight = LayoutInflater.from(effects.getContext())
                    .inflate(R.layout.list_footer_virtual_effects, effects, false);
            effects.addFooterView(vieLight, null, false);
        } else {
            EffectsAdapter adapter = effectsAdapter;
            ListView list = effects;

            Context context = list.getContext();
            View footer = LayoutInflater.from(context).inflate(R.layout.list_item_effect, list, false);
            adapter.strobeEffect.loadSettings(context);
            TextView tv = ButterKnife.findById(footer, android.R.id.text1);
            tv.setText(adapter.strobeEffect.toString());
            ButterKnife.findById(footer, R.id.btn_settings).setOnClickListener(adapter);
            ButterKnife.findById(footer, R.id.toggle_effect).setOnTouchListener(adapter);
            footer.setOnTouchListener(adapter);
            list.addFooterView(footer, adapter.strobeEffect, false);
            adapter.activeSwitchRow = footer;
        }

        // syncEffectSelection does nothing here unless effectService is already connected. It runs
        // again from onServiceConnected.
        effects.setAdapter(effectsAdapter);
        effects.setOnItemSelectedListener(this);
        effects.setOnItemClickListener(this);
        effects.setOnItemLongClickListener(this);
        syncEffectSelection();

        colorWheel.setOnAngleChangedListener(this);
        whiteWheel.setOnAngleChangedListener(this);
        trackball.setOnFractionChangedListener(this);

        // On recreation, saved tab and reachability are restored without waiting for the service.
        // onSaveInstanceState writes TAB_KEY only when a tab was chosen, so the default selects
        // colors. Otherwise refreshUi(true) runs, which with no lightTarget leaves the loading
        // state in place.
        if (savedInstanceState != null) {
            lastWheelTab = savedInstanceState.getInt(WHEEL_TAB_KEY);
            selectTab(savedInstanceState.getInt(TAB_KEY, R.id.btn_colors));
            setControlsEnabled(savedInstanceState.getBoolean(REACHABLE_KEY), true);
        } else {
            refreshUi(true);
        }
    }

    /**
     * Rebuilds the scenes grid from scratch: clears it, adds one tile per scene, then an "add"
     * tile, then pads the last row with spacers. Nothing happens before the view exists or the
     * Client is set.
     */
    private void refreshScenes() {
        if (smartsScroll != null && client != null) {

            // removes the children as we will re-add everything
            ((LinearLayout) smartsScroll.findViewById(R.id.vertical_grid)).removeAllViews();

            /* adds buttons representing the scenes to the scene grid */
            for (final Scene scene : new ArrayList<>(client.getScenes())) {
                // Each preview is drawn over the shared shadow drawable before becoming the tile's
                // top image.
                Bitmap preview = ScenePreviewGenerator.generatePreview(getActivity().getApplicationContext(), scene);
                BitmapDrawable previewDrawable = new BitmapDrawable(getResources(), preview);
                // Add a shadow to give the preview a nice "bevel".
                BitmapDrawable shadowDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.preset_shadow);
                Drawable drawable = ScenePreviewGenerator.combineWithShadow(getResources(), shadowDrawable,
                        previewDrawable);
                // The tile's tag holds the scene's id, and the click handler resolves the scene
                // from that tag when clicked, not from the loop variable.
                final Button button = createSceneButton(getResources(), drawable, scene.getName(), scene.getID());

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fadeAnimation.setDuration(ANIMATION_DURATION);
                        v.startAnimation(fadeAnimation);
                        Scene s = client.getScene((LUID) button.getTag());
                        // Applies the scene with a 1300 ms transition, the same duration
                        // updateTarget uses for color changes.
                        client.applyScene(s, 1300);
                    }
                });

                button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fadeAnimation.setDuration(ANIMATION_DURATION);
                        v.startAnimation(fadeAnimation);

                        // Editing needs a location id for EditSceneActivity, so without one a
                        // dialog explains why instead.
                        if (locationId == null) {
                            SceneOutOfLocationDialogFragment.show(getActivity());
                            return true;
                        }
                        Intent intent = new Intent(getActivity(), EditSceneActivity.class)
                                .putExtra(EditSceneActivity.EXTRA_SCENE_ID, button.getTag().toString())
                                .putExtra(EditSceneActivity.EXTRA_LOCATION_ID, locationId.toString());
                        startActivity(intent);
                        return true;
                    }
                });
                // getRowForNewTile picks the row to receive the tile. addButtonToLayout may also
                // resize that row for long titles.
                addButtonToLayout(button, TileGridAdapter.getRowForNewTile(smartsScroll, R.id.vertical_grid));
            }

            /* adds the add scene button to the scene grid */
            Drawable addDrawable = getResources().getDrawable(R.drawable.preset_plus);
            String addLabel = getResources().getString(R.string.add_scene);
            final Button addButton = createSceneButton(getResources(), addDrawable, addLabel, null);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fadeAnimation.setDuration(ANIMATION_DURATION);
                    v.startAnimation(fadeAnimation);

                    if (locationId == null) {
                        SceneOutOfLocationDialogFragment.show(getActivity());
                    } else {
                        List<String> list = new ArrayList<>();
                        // New scenes start with the members of the current target. This
                        // dereferences lightTarget, so the tile expects the light to be loaded by
                        // then.
                        for (LUID id : lightTarget.getMembers()) {
                            list.add(id.toString());
                        }
                        Intent intent = new Intent(getActivity(), EditSceneActivity.class)
                                .putExtra(EditSceneActivity.EXTRA_LOCATION_ID, locationId.toString())
                                .putExtra(EditSceneActivity.EXTRA_MEMBER_IDS, list.toArray(new String[list.size()]));
                        startActivity(intent);
                    }
                }
            });

            TileGridAdapter.getRowForNewTile(smartsScroll, R.id.vertical_grid).addView(addButton);

            // Pads the final row with spacers so a short last row keeps the same tile widths as
            // full rows.
            fillWithSpacers(TileGridAdapter.getLastRow(smartsScroll, R.id.vertical_grid));
        }
    }

    // used to refresh the schedules
    final void refreshSchedules() {
        // Same rebuild pattern as refreshScenes, for schedules. The copied list is sorted by
        // ScheduleUIHelper before tiles are made, and enabled and disabled schedules get different
        // previews and subtitles.
        if (smartsScroll != null && client != null) {
            // removes the children as we will re-add everything
            ((LinearLayout) smartsScroll.findViewById(R.id.schedules_vertical_grid)).removeAllViews();

            List<Schedule> schedules = new ArrayList<>(client.getSchedules());
            ScheduleUIHelper.sort(schedules);

            for (final Schedule schedule : schedules) {
                float density = getResources().getDisplayMetrics().density;
                Drawable previewDrawable;
                if (schedule.isEnabled()) {
                    previewDrawable = ScheduleUIHelper.createEnabledPreview(getActivity(), schedule, density, client);
                } else {
                    previewDrawable = ScheduleUIHelper.createDisabledPreview(getActivity(), schedule, density, client);
                }

                final String buttonTitle = schedule.getLabel();
                final String buttonSubTitle = schedule.isEnabled() ?
                        DisplayUtil.formatDays(getResources(), schedule.getDays()).toUpperCase() :
                        getString(R.string.schedule_disabled);

                final Button button = ScheduleUIHelper.createScheduleButton(getActivity(), previewDrawable,
                        buttonTitle, buttonSubTitle, schedule.getId());

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Editing schedules needs both a real location (not null or LUID.NULL) and
                        // a network connection. Otherwise a dialog or toast explains which one is
                        // missing.
                        if (locationId == null || locationId.equals(LUID.NULL)) {
                            BulbNoLocationDialog.show(getActivity(), false);
                        } else if (NetworkUtil.isConnected(getActivity())) {
                            fadeAnimation.setDuration(ANIMATION_DURATION);
                            v.startAnimation(fadeAnimation);

                            openSchedule(schedule.getId());
                        } else {
                            Toast.makeText(getActivity(), R.string.schedule_cannot_edit_no_internet, Toast
                                    .LENGTH_SHORT).show();
                        }
                    }
                });

                button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (locationId == null || locationId.equals(LUID.NULL)) {
                            BulbNoLocationDialog.show(getActivity(), false);
                        } else if (NetworkUtil.isConnected(getActivity())) {
                            fadeAnimation.setDuration(ANIMATION_DURATION);
                            v.startAnimation(fadeAnimation);

                            // A long press flips the enabled flag, saves through the Client, then
                            // rebuilds the whole grid so the tile's preview and subtitle match the
                            // new state.
                            schedule.setEnabled(!schedule.isEnabled());
                            client.saveSchedule(schedule);
                            refreshSchedules();
                        } else {
                            Toast.makeText(getActivity(), R.string.schedule_cannot_disable_no_internet, Toast
                                    .LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
                addButtonToLayout(button, TileGridAdapter.getRowForNewTile(smartsScroll,
                        R.id.schedules_vertical_grid));
            }

            /* adds the add schedule button to the schedule grid */
            Drawable addDrawable = getResources().getDrawable(R.drawable.preset_plus);
            String addLabel = getResources().getString(R.string.add_schedule);
            final Button addButton = createSceneButton(getResources(), addDrawable, addLabel, null);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (locationId == null || locationId.equals(LUID.NULL)) {
                        BulbNoLocationDialog.show(getActivity(), false);
                    } else if (NetworkUtil.isConnected(getActivity())) {
                        fadeAnimation.setDuration(ANIMATION_DURATION);
                        v.startAnimation(fadeAnimation);

                        // A null id tells openSchedule to create a new schedule for this entity.
                        openSchedule((LUID) null);
                    } else {
                        Toast.makeText(getActivity(), R.string.schedule_cannot_create_no_internet, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
            TileGridAdapter.getRowForNewTile(smartsScroll, R.id.schedules_vertical_grid).addView(addButton);

            fillWithSpacers(TileGridAdapter.getLastRow(smartsScroll, R.id.schedules_vertical_grid));
        }
    }

    /**
     * Titles longer than 14 characters grow the row's height: 15 dp per full 14 characters on top
     * of 140 dp. A 30-character title gives 30/14 = 2, so 2*15+140 = 170 dp, converted to pixels
     * with the display density. Shorter titles leave the row's layout params unchanged.
     */
    private static void addButtonToLayout(Button button, LinearLayout linearLayout) {
        linearLayout.addView(button);

        if (button.getText().length() > 14) {
            int newHeightTB = button.getText().length() / 14 * 15 + 140;
            int newHeightPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    newHeightTB, linearLayout.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    newHeightPX, (float) 0.33);
            linearLayout.setLayoutParams(params);
        }
    }

    /**
     * Rows hold 3 tiles. A row with 1 child gets 2 spacers of 300 px each with the same 0.33
     * weight as tiles. A full or over-full row gets none.
     */
    private void fillWithSpacers(LinearLayout linearLayout) {
        int count = linearLayout.getChildCount();
        int toAdd = 3 - count;

        if (toAdd > 0) {
            for (int i = 0; i < toAdd; i++) {
                Space spacer = new Space(getActivity());
                int spacerSize = 300;
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(spacerSize, spacerSize,
                        (float) 0.33);
                spacer.setLayoutParams(spacerParams);
                linearLayout.addView(spacer);
            }
        }
    }

    /**
     * The tile height grows 15 dp for every full 14 characters of the raw title, before
     * formatTitle runs. A 20-character title gives 150 + 1*15 = 165 dp. The width is fixed at 300
     * with weight 0.33, and the drawable is bounded to 300x300 and placed above the text.
     */
    private Button createSceneButton(Resources res, Drawable drawable, String buttonTitle, Object tag) {
        drawable.setBounds(0, 0, 300, 300);

        int sizeTB = 150;
        sizeTB += buttonTitle.length() / 14 * 15;
        int sizePX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeTB, res.getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, sizePX, (float) 0.33);

        Button addButton = new Button(getActivity());
        addButton.setTag(tag);
        addButton.setText(ScheduleUIHelper.formatTitle(buttonTitle));
        addButton.setTextSize(13);
        addButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        addButton.setAllCaps(false);
        addButton.setTypeface(Typeface.create("sans-serif-thin", Typeface.BOLD));
        addButton.setTextColor(getResources().getColor(R.color.root_text_default));
        addButton.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        addButton.setWidth(0);
        addButton.setBackgroundColor(Color.TRANSPARENT);
        addButton.setLayoutParams(params);
        addButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        return addButton;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tab state is saved only after a tab was chosen. Reachability is saved so onViewCreated
        // can show the right state before the service binds again.
        if (currentTab != 0) {
            outState.putInt(TAB_KEY, currentTab);
            outState.putInt(WHEEL_TAB_KEY, lastWheelTab);
        }
        outState.putBoolean(TIMED_OUT_KEY, timedOut);
        outState.putBoolean(REACHABLE_KEY, DisplayUtil.isReachable(lightTarget));
    }

    @Override
    public void onDestroyView() {
        // Drops pending messages that read views, because ButterKnife.reset nulls those fields
        // next. Pending UPDATE_INTENSITY and UPDATE_STATUS messages are not removed here.
        handler.removeMessages(EFFECT_INTENSITY);
        handler.removeMessages(UPDATE_COLOR);

        ButterKnife.reset(this);

        super.onDestroyView();
    }

    /**
     * Entry point once LifxService is available. It stores the Client and loads schedules and
     * scenes before building their grids, then resolves the light. A bitmap that arrived before
     * the light was loaded is processed now that lightTarget may be set.
     */
    @Override
    public final void onServiceBound(Activity host, LifxService service) {
        client = service.client;
        client.loadSchedules();
        client.loadScenes();
        refreshSchedules();
        refreshScenes();
        loadLight();
        if (pendingBitmap != null) {
            extractPalette(pendingBitmap);
            pendingBitmap = null;
        }
    }

    /**
     * With no location, the lookup uses the id alone. Otherwise findLightEntity falls back to the
     * default location. A missing entity shows the unreachable or loading state. A found one picks
     * a tab, fills the controls, then starts EffectService and binds it with flags 0, so the
     * binding does not create the service itself.
     */
    private void loadLight() {
        if (locationId == null) {
            lightEntity = client.getLightEntity(entityId);

        } else {
            lightEntity = findLightEntity(client, locationId, entityId);
        }

        if (lightEntity == null)
            setControlsEnabled(false, true);
        else {
            lightTarget = lightEntity.getLightTarget();
            if (!lightTarget.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS) ) {
                Log.d("This device does not support color!");
                showNoColorSupport();
            }

            updateTabSelection();
            refreshUi(true);
            Context context = getActivity();
            Intent intent = new Intent(context, EffectService.class);
            context.startService(intent);
            context.bindService(intent, this, 0);
        }
    }

    /**
     * Shows the non-color caption, hides the colors tab and adds the no-color effects footer once.
     * The footer is skipped when its info button is already in the activity's views, which keeps
     * repeat calls from refreshUi from stacking footers.
     */
    private void showNoColorSupport() {
        if(getActivity() != null) {
            getActivity().findViewById(R.id.caption_themes_non_color).setVisibility(View.VISIBLE);
        }

        if(getActivity() != null && getActivity().findViewById(R.id.btn_effect_color_info) == null
                && effects != null) {
            View vieLight = LayoutInflater.from(effects.getContext())
                    .inflate(R.layout.list_footer_effects_no_color, effects, false);
            effects.addFooterView(vieLight);
        }
        if (getActivity() != null) {
            getActivity().findViewById(R.id.btn_colors).setVisibility(View.GONE);
        }
    }

    /**
     * Picks an initial tab only when none is chosen yet and the light is reachable. Colors is
     * chosen when the target supports color and some light shows color, and whites otherwise.
     */
    private void updateTabSelection() {
        if (currentTab == 0 && DisplayUtil.isReachable(lightTarget)) {
            boolean isAnyColorOn = ColorUtil.isAnyColorOn(lightTarget);
            selectTab(lightTarget.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS) && isAnyColorOn ? R.id.btn_colors : R
                    .id.btn_whites);
        }
    }

    private boolean hasLocation(LUID id) {
        return client != null && client.getLocation(id) != null;
    }

    /**
     * Update the action bar for the current bulb/light/location.
     */
    public final void updateActionBar() {
        // Only the fragment currently found in the active frame of MainActivity changes the action
        // bar. Other hosts, and inactive fragments, return without touching it.
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            if (activity instanceof MainActivity) {
                // Only the fragment shown in the active frame updates the action bar.
                MainActivity mainActivity = (MainActivity) activity;
                FragmentManager fm = mainActivity.getFragmentManager();
                int frameId = DrawerLayout.g(mainActivity.lightsDraw) ?
                        R.id.lights_frame : R.id.content_frame;
                Fragment visible = fm.findFragmentById(frameId);
                if (visible != this)
                    return;
            }

            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {

                // Title order: the default location shows the Wi-Fi SSID. An unowned device that
                // supports V2 grouping shows the unclaimed title. A device with old firmware shows
                // the legacy title. Everything else shows its display name. Collections also get a
                // light-count subtitle, using the "all" plural when the id is a known location.
                if (lightTarget == null) {
                    // clears title and subtitles if lightTarget is null
                    actionBar.setTitle(null);
                    actionBar.setSubtitle(null);
                } else {
                    boolean isLocation = hasLocation(entityId);

                    if (lightTarget instanceof LightCollection) {
                        int lightCount = ((LightCollection) lightTarget).size();
                        actionBar.setSubtitle(
                                getResources().getQuantityString(
                                        isLocation ? R.plurals.light_count_all : R.plurals.light_count,
                                        lightCount, lightCount
                                )
                        );
                    } else {
                        actionBar.setSubtitle(null);
                    }


                    if (entityId.equals(LUID.DEFAULT_LOCATION_ID)) {
                        String ssid = DisplayUtil.getSsid(activity);
                        Log.d("SSID for Title: %s", ssid);

                        actionBar.setTitle(ssid);
                    } else if (entityId.isDeviceLUID() && lightEntity != null) {
                        Light light = (Light) lightEntity;
                        if (!light.hasAnOwner() && light.hasSupport(DeviceCapabilities.FEATURE_V2_GROUPING)) {

                            // Masking with 0xFFFFFF drops the alpha byte, and %06X writes the
                            // remaining RGB as six hex digits for the font tag.
                            String hexColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color
                                    .action_bar_title_unclaimed)));

                            actionBar.setTitle(
                                    Html.fromHtml(
                                            "<font color=\"" + hexColor + "\">" + getString(R.string.light_unclaimed_title) + "</font>"
                                    )
                            );

                            actionBar.setSubtitle(
                                    Html.fromHtml(
                                            "<font color=\"" + hexColor + "\">" + getString(R.string.light_unclaimed_sub_title) + "</font>"
                                    )
                            );
                        } else if (LatestFirmwareBuild.testIfFirmwareIsOld(light)) {

                            String hexColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color
                                    .action_bar_title_legacy)));

                            actionBar.setTitle(
                                    Html.fromHtml(
                                            "<font color=\"" + hexColor + "\">" + getString(R.string.light_legacy_title) + "</font>"
                                    )
                            );

                            actionBar.setSubtitle(
                                    Html.fromHtml(
                                            "<font color=\"" + hexColor + "\">" + getString(R.string.light_legacy_sub_title) + "</font>"
                                    )
                            );
                        } else {

                            actionBar.setTitle(DisplayUtil.getDisplayName(activity, lightEntity));

                            actionBar.setSubtitle(null);
                        }
                    } else {
                        actionBar.setTitle(DisplayUtil.getDisplayName(activity, lightEntity));
                    }

                    // A reachable target tints the bar with its current color, passed through
                    // ColorUtil.toDisplayColor with 0.2f and 0.7f. The title color follows the
                    // same location, legacy, unclaimed and normal cases as above. An unreachable
                    // target uses fixed unreachable colors.
                    if (DisplayUtil.shouldColorActionBar(lightEntity)) {
                        MainActivity mainActivity = (MainActivity) activity;

                        if (DisplayUtil.isReachable(lightTarget)) {
                            int statusBackground = ColorUtil.toDisplayColor(
                                    lightTarget.getColor(),
                                    0.2f,
                                    0.7f
                            );

                            if (hasLocation(entityId)) {
                                mainActivity.setActionBarColors(R.color.action_bar_title_all,
                                        statusBackground);
                            } else if (entityId.isDeviceLUID() && lightEntity != null) {
                                Light light = (Light) lightEntity;
                                if (!light.supportsCyclopsGroups()) {
                                    mainActivity.setActionBarColors(R.color.action_bar_title_legacy,
                                            statusBackground);
                                } else if (!light.hasAnOwner()) {
                                    mainActivity.setActionBarColors(R.color.action_bar_title_unclaimed,
                                            statusBackground);
                                } else {
                                    mainActivity.setActionBarColors(R.color.action_bar_title,
                                            statusBackground);
                                }
                            } else {
                                mainActivity.setActionBarColors(R.color.action_bar_title,
                                        statusBackground);
                            }
                        } else {
                            mainActivity.setActionBarColors(R.color.action_bar_title_unreachable,
                                    getResources().getColor(R.color.lifx_blue_dark));
                        }
                    }
                }

            }
        }
    }

    /**
     * Syncs every control with lightTarget's state. Nothing happens without a view. A reachable
     * target enables controls and updates power, color-support views, trackball, shade and wheels.
     * A known but unreachable target disables them. Schedules are rebuilt whenever the Client is
     * set.
     */
    private void refreshUi(boolean restoreWheelPosition) {
        if (getView() != null) {
            updateActionBar();

            if (DisplayUtil.isReachable(lightTarget)) {
                setControlsEnabled(true, true);
                powerButton.setActivated(DisplayUtil.isPoweredOn(lightTarget));

                HSBKColor color = lightTarget.getColor();
                if (color != null) {
                    float intensityFraction;
                    boolean isColor;
                    if (lightTarget instanceof LightCollection) {
                        if (lightTarget.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS)) {
                            if (getActivity() != null) {
                                getActivity().findViewById(R.id.caption_themes_non_color).setVisibility(View.GONE);
                            }
                            if (getActivity() != null) {
                                View vieInfo = getActivity().findViewById(R.id.btn_effect_color_info);
                                if (vieInfo != null) {
                                    vieInfo.setVisibility(View.GONE);
                                }
                            }
                            if (getActivity() != null) {
                                getActivity().findViewById(R.id.btn_colors).setVisibility(View.VISIBLE);
                            }
                        } else {
                            showNoColorSupport();
                        }
                        LightCollection lc = (LightCollection) lightTarget;
                        isColor = ColorUtil.hasColor(lc);
                        intensityFraction = ColorUtil.getAverageBrightness(lc);
                    } else {
                        intensityFraction = ColorUtil.getBrightness(color);
                        isColor = ColorUtil.isColor(color);
                    }

                    // Within 2.5 s of the last color command, incoming state does not move the
                    // trackball or wheels, so the controls keep the values the user just set.
                    boolean timePassed = System.currentTimeMillis() - lastColorChangeTime > 2500;
                    if (timePassed) {
                        trackball.setScrollFraction(intensityFraction);
                        animateIntensityShade(
                                lightTarget.getPowerState() == PowerState.OFF ? 0 : intensityFraction,
                                true
                        );

                        // The hue maps to the wheel angle reversed: hue 90 gives (1 - 0.25) * 2π =
                        // 1.5π. Only the wheel matching the current mode moves, unless
                        // restoreWheelPosition forces both.
                        if (restoreWheelPosition || isColor) {
                            colorWheel.setAngle((1f - color.getHue() / 360f) * (float) (2 * Math.PI));
                        }

                        if (restoreWheelPosition || !isColor) {
                            whiteWheel.setSegment(findNearestKelvinSegment(color.getKelvin()));
                        }
                    }

                    if (currentTab == R.id.btn_effects) {
                        if (effects.getCheckedItemPosition() >= 0) {
                            syncEffectSelection();
                        }
                    }
                }
            } else if ((client != null) && (lightTarget != null)) {

                setControlsEnabled(false, DisplayUtil.isReachabilityKnown(lightTarget));
            }

            if (client != null) {
                refreshSchedules();
            }
        }
    }

    // Index of the last white temperature segment that does not exceed the given kelvin value.
    private static int findNearestKelvinSegment(int kelvin) {
        int i;
        if (kelvin >= WHITE_TEMPERATURES[0]) {
            i = 1;
            while (true) {
                if (i >= WHITE_TEMPERATURES.length) {
                    i = WHITE_TEMPERATURES.length - 1;
                    break;
                }
                if (WHITE_TEMPERATURES[i] > kelvin) {
                    i--;
                    break;
                }
                i++;
            }
        } else {
            i = 0;
        }
        return i;
    }

    /**
     * When enabled, controls are shown, the upgrade provider is refreshed (rebuilding the menu
     * when it reports a change) and the current tab is reapplied. When disabled, the hasAnimations
     * flag chooses between two states: with it (or after timing out), the unreachable help and
     * linked text appear; without it, the spinner shows and a single UPDATE_STATUS message is
     * queued to give up after 5 s.
     */
    private void setControlsEnabled(boolean enabled, boolean hasAnimations) {
        if (getView() != null) {
            int intV = enabled ? View.VISIBLE : View.GONE;
            trackball.setVisibility(intV);
            trackballShade.setVisibility(intV);
            intensityShade.setVisibility(intV);
            tabBar.setVisibility(intV);

            if (enabled) {
                if (upgradeActionProvider != null && !isVirtual) {
                    if (lightTarget instanceof Light) {
                        Light light = (Light) lightTarget;
                        if (upgradeActionProvider.update(getActivity(), light)) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                }

                unreachableHelp.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);

                updateTabSelection();
                selectTab(currentTab);
            } else {
                if (upgradeActionProvider != null && upgradeActionProvider.update(getActivity(), null)) {
                    getActivity().invalidateOptionsMenu();
                }

                hasAnimations = hasAnimations || timedOut;

                unreachableHelp.setVisibility(
                        (lightTarget != null && hasAnimations) ? View.VISIBLE : View.INVISIBLE
                );

                if (lightTarget != null && hasAnimations) {
                    unreachableHelp.setMovementMethod(LinkMovementMethod.getInstance());
                    // A single light, or a collection of exactly one, gets the singular help text.
                    // Larger collections get the plural text.
                    if (lightTarget instanceof Light || (lightTarget instanceof LightCollection && ((LightCollection)
                            lightTarget).size() == 1)) {
                        DisplayUtil.setLinkedText(getActivity(), R.string.control_unreachable_single_part_1,
                                R.string.control_unreachable_url, R.string.control_unreachable_part_2, unreachableHelp,
                                0);
                    } else {
                        DisplayUtil.setLinkedText(getActivity(), R.string.control_unreachable_many_part_1,
                                R.string.control_unreachable_url, R.string.control_unreachable_part_2, unreachableHelp,
                                0);
                    }
                }

                viewFlipper.setDisplayedChild(0);

                whiteWheel.setVisibility(View.INVISIBLE);
                colorWheel.setVisibility(View.VISIBLE);
                if (hasAnimations) {
                    loadingIndicator.setVisibility(View.GONE);
                    powerButton.setActivated(true);
                } else {
                    loadingIndicator.setVisibility(View.VISIBLE);
                    powerButton.setActivated(false);

                    // Give up waiting after a while and show the unreachable state.
                    if (!handler.hasMessages(UPDATE_STATUS)) {
                        handler.sendEmptyMessageDelayed(UPDATE_STATUS, 5000);
                    }
                }
            }

            // Power and color wheel are enabled in both branches, so their clickability always
            // follows the enabled flag.
            powerButton.setEnabled(enabled);
            colorWheel.setEnabled(enabled);
        }
    }

    /**
     * An existing id opens that schedule. A null id creates one, targeted at this entity, or at
     * the Client's first location when the entity is the default location. That case needs at
     * least one location to be loaded.
     */
    public final void openSchedule(LUID id) {
        if (locationId == null) {
            SceneOutOfLocationDialogFragment.show(getActivity());
        } else {
            Intent intent = new Intent(getActivity(), EditScheduleActivity.class);
            if (id != null) {
                intent.putExtra("com.qualeno.app.schedules.SCHEDULE_ID_KEY", id.toString());
            } else {
                if (!entityId.equals(LUID.DEFAULT_LOCATION_ID)) {
                    intent.putExtra("com.qualeno.app.schedules.SCHEDULE_TARGET_KEY", entityId.toString());
                } else {
                    Location location = (Location) client.getLocations().get(0);
                    intent.putExtra("com.qualeno.app.schedules.SCHEDULE_TARGET_KEY", location.getID().toString());
                }
            }
            startActivity(intent);
        }
    }

    @OnClick({R.id.preset1, R.id.preset2, R.id.preset3, R.id.preset4, R.id.preset5, R.id.preset6, R.id.preset7,
            R.id.preset8, R.id.preset9, R.id.preset10, R.id.preset11})
    public final void clickedPreset(Button button) {
        // Preset tiles carry tags such as "preset3". Removing "preset" leaves 3, which indexes
        // ThemePresets.PRESETS. Tags without the prefix are ignored, and a button without a String
        // tag throws here.
        String objectTag = (String) button.getTag();
        if (objectTag.startsWith("preset")) {
            int i = Integer.parseInt(objectTag.replace("preset", ""));
            List<HSBKColor> colors = ThemePresets.PRESETS.get(i);
            LifxApplication.getAnalytics(getActivity()).trackEvent("Theme Selected", "Preset " + i);
            applyColors(colors);
        }
    }

    /**
     * Temporary store for images that arrived before lightTarget has been populated. It is processed by
     * onServiceBound once the light has been loaded.
     */
    private Bitmap pendingBitmap = null;

    /**
     * Extracts a palette of colors from the provided bitmap, and updates the currently selected lights with those
     * colors.
     *
     * @param bitmap The bitmap to extract colors from.
     */
    private void extractPalette(Bitmap bitmap) {
        // Bitmaps arriving before the light is known are parked in pendingBitmap and replayed by
        // onServiceBound. Only the latest one is kept.
        if (bitmap == null) {
            return;
        }

        if (lightTarget == null) {
            // The light hasn't been loaded yet; keep the bitmap until it is.
            pendingBitmap = bitmap;
            return;
        }

        Palette.PaletteAsyncListener paletteListener = new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                // Each swatch's RGB becomes hue, saturation and value, used as HSBK with a fixed
                // 3500 kelvin.
                float[] hsvRGBBuffer = new float[3];

                List<HSBKColor> colors = new ArrayList<>();
                for (Palette.Swatch swatch : palette.getSwatches()) {
                    Color.colorToHSV(swatch.getRgb(), hsvRGBBuffer);
                    colors.add(new HSBKColor(hsvRGBBuffer[0], hsvRGBBuffer[1], hsvRGBBuffer[2], 3500));
                }

                applyColors(colors);
            }
        };

        // create a smaller version of the image to speed up the palette extraction
        int w = 640;
        // The image is scaled to 640x480 without filtering and the original is recycled. On
        // OutOfMemoryError the full-size bitmap is used instead.
        int h = 480;
        Bitmap resized = bitmap;
        try {
            resized = Bitmap.createScaledBitmap(bitmap, w, h, false);
            bitmap.recycle();
        } catch (OutOfMemoryError e) {
            // Fall back to the full-size bitmap.
            Log.d("Could not Allocate memory for new bitmap, using large bitmap.");
        }

        // Asks for at most one palette color per light, capped at 16.
        Palette.generateAsync(resized, Math.min(getLights().size(), 16), paletteListener);
    }

    /**
     * Takes a list of HSBKColors to apply to the currently selected lights. Will recycle through colors in the list
     * if the list is shorter than the number of selected lights.
     *
     * @param colors The colors to apply.
     */
    private void applyColors(List<HSBKColor> colors) {
        // Colors are shuffled in place, which reorders the caller's list, then handed out
        // round-robin: with 5 lights and 2 colors, the lights get indices 0,1,0,1,0. Lights that
        // are off are turned on before their color is set.
        if (colors == null || colors.isEmpty()) {
            return;
        }

        List<Light> lights = getLights();
        List<Light> lightCopy = new ArrayList<>(lights);

        Collections.shuffle(colors);
        int colorIdx = 0;
        for (Light light : lightCopy) {
            if (colorIdx >= colors.size()) {
                colorIdx = 0;
            }

            if (light.getPowerState() == PowerState.OFF) {
                light.updatePowerState(PowerState.ON);
            }

            HSBKColor color = colors.get(colorIdx);
            updateTarget(light, color);

            colorIdx++;
        }
    }

    /**
     * Returns the lights that are currently selected (this could be a single light as well if a bulb was selected
     * instead of a group).
     *
     * @return A list of lights.
     */
    private List<Light> getLights() {
        // A single Light gives a one-element list, a collection gives all its members, and a null
        // or other target gives an empty list.
        List<Light> lights = new ArrayList<>();
        if (lightTarget instanceof Light) {
            lights.add((Light) lightTarget);
        } else if (lightTarget instanceof LightCollection) {
            lights.addAll((LightCollection) lightTarget);
        }

        return lights;
    }

    @OnClick({R.id.ifttt, R.id.nest})
    public final void onServiceClicked(Button service) {
        // Virtual bulbs have no location, so they always get the no-location dialog. Any other
        // host is cast to MainActivity and needs a selected location, not null or LUID.NULL.
        if (getActivity() instanceof VirtualBulbActivity) {
            BulbNoLocationDialog.show(getActivity(), false);
        } else {
            MainActivity main = (MainActivity) getActivity();
            LUID location = main.selectedLocationId;
            if (location == null || location.equals(LUID.NULL)) {
                BulbNoLocationDialog.show(getActivity(), true);
                return;
            }

            Intent intent = null;
            String analyticEvent = null;
            switch (service.getId()) {
                case R.id.ifttt:
                    analyticEvent = "IFFT";
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ifttt_location_url)));
                    break;
                case R.id.nest:
                    analyticEvent = "Nest";
                    intent =
                            new Intent(getActivity(), NestActivity.class).putExtra(NestActivity.EXTRA_LOCATION_ID,
                                    location.toString());
                    break;
                default:
                    Timber.c("Unknown service");
                    return;
            }

            if (intent != null) {
                LifxApplication.getAnalytics(getActivity()).trackEvent("Service Selected", analyticEvent);
                startActivity(intent);
            }
        }
    }

    @OnClick(R.id.btn_power)
    public final void togglePower(View view) {
        if (lightTarget != null) {
            // The new state is the opposite of the button's activated flag, not the light's
            // reported state. Any running effect is stopped before power changes.
            boolean isOn = !view.isActivated();
            view.setActivated(isOn);
            stopEffects(false);
            lightTarget.updatePowerState(PowerState.fromBoolean(isOn));
            resetTrackball(isOn);
            String state = isOn ? "On" : "Off";
            LifxApplication.getAnalytics(view.getContext()).trackEntityEvent(
                    "Turned Lighting Target " + state,
                    lightEntity,
                    "from",
                    lastWheelTab == R.id.btn_whites ? "whitewheel" : "colorwheel"
            );
        }
    }

    /**
     * Turning on moves the trackball to the light's current brightness. Turning off zeroes both
     * shade and trackball.
     */
    public final void resetTrackball(boolean isOn) {
        if (isOn) {
            trackball.setScrollFraction(ColorUtil.getBrightness(lightTarget.getColor()));
            animateIntensityShade(trackball.getScrollFraction(), true);
        } else {
            animateIntensityShade(0.0f, true);
            trackball.setScrollFraction(0.0f);
        }
    }

    @OnClick({ R.id.btn_colors, R.id.btn_whites, R.id.btn_effects, R.id.btn_smarts })
    public final void setTab(View view) {
        selectTab(view.getId());
    }

    /**
     * Checks only the matching tab button and flips the view: effects shows child 1, smarts child
     * 2, colors and whites share child 0 and differ only by which wheel is visible. Analytics fire
     * only when switching away from an already chosen tab, and lastWheelTab changes only for the
     * two wheel tabs.
     */
    private void selectTab(int id) {
        for (ToggleButton button : tabButtons) {
            button.setChecked(button.getId() == id);
        }

        if (id == R.id.btn_effects) {
            viewFlipper.setDisplayedChild(1);
        } else if (id == R.id.btn_smarts) {
            viewFlipper.setDisplayedChild(2);
        } else {
            viewFlipper.setDisplayedChild(0);
        }

        whiteWheel.setVisibility(id == R.id.btn_whites ? View.VISIBLE : View.INVISIBLE);
        colorWheel.setVisibility(id == R.id.btn_colors ? View.VISIBLE : View.INVISIBLE);

        if (id == R.id.btn_effects) {
            syncEffectSelection();
        }

        if ((currentTab != 0) && (currentTab != id)) {
            Analytics analytics = LifxApplication.getAnalytics(getActivity());
            switch (id) {
                case R.id.btn_colors:
                    analytics.trackEntityEvent("Colors Selected", null);
                    break;
                case R.id.btn_whites:
                    analytics.trackEntityEvent("Whites Selected", null);
                    break;
                case R.id.btn_effects:
                    analytics.trackEntityEvent("Effects Selected", null);
                    break;
                case R.id.btn_smarts:
                    analytics.trackEntityEvent("Smarts Selected", null);
                    break;
            }
        }

        currentTab = id;

        if ((currentTab != R.id.btn_effects) && (currentTab != R.id.btn_smarts)) {
            lastWheelTab = currentTab;
        }
    }

    @OnClick(R.id.presetCustom)
    public final void clickedCustomTheme() {
        // Item order matters: index 0 launches the camera with request code 2, and index 1 the
        // gallery chooser with request code 1. onActivityResult switches on those codes.
        CharSequence[] items = new CharSequence[] {
                getResources().getString(R.string.smarts_custom_theme_camera),
                getResources().getString(R.string.smarts_custom_theme_gallery)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_menu_camera);
        builder.setTitle(getResources().getString(R.string.smarts_custom_theme_header));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // request code 2: camera capture
                        startActivityForResult(intent, 2);
                        break;

                    case 1:
                        Intent galleryIntent = new Intent();
                        galleryIntent.setType("image/*");
                        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                        // request code 1: gallery picker
                        startActivityForResult(
                                Intent.createChooser(
                                        galleryIntent,
                                        getResources().getString(R.string.smarts_custom_theme_gallery)
                                ),
                                1
                        );
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery results are decoded from the returned Uri through the content resolver. Camera
        // results read the "data" extra bitmap. Both go to extractPalette. Read and out-of-memory
        // failures are only logged, and resultCode is not checked.
        switch (requestCode) {
            case 1: // gallery picker
                if (data != null && data.getData() != null) {
                    LifxApplication.getAnalytics(getActivity()).trackEntityEvent(
                            "Theme Selected",
                            null,
                            "Gallery Image"
                    );
                    Bitmap bm;
                    try {
                        if (getActivity() != null) {
                            bm = MediaStore.Images.Media.getBitmap(
                                    getActivity().getContentResolver(),
                                    data.getData()
                            );

                            extractPalette(bm);
                        }
                    } catch (IOException e) {
                        Log.d("Couldn't read image data");
                    } catch (OutOfMemoryError e) {
                        Log.d("No memory available for bitmap");
                    }
                }
                break;

            case 2: // camera capture
                if (data != null && data.getExtras() != null) {
                    LifxApplication.getAnalytics(getActivity()).trackEntityEvent(
                            "Theme Selected",
                            null,
                            "Captured Photo"
                    );
                    Bitmap bm = (Bitmap) data.getExtras().get("data");
                    extractPalette(bm);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onEntitiesChanged(Collection<LUID> changedEntities) {
        // Without a light yet, every change triggers a fresh lookup once the Client exists. With a
        // light, the UI refreshes only when the entity itself or one of a collection's member
        // lights is among the changed ids.
        if (lightTarget == null) {
            if (client != null)
                loadLight();
        } else {
            boolean foundUpdatedEntity = changedEntities.contains(entityId);
            if (!foundUpdatedEntity && lightTarget instanceof LightCollection) {
                // Lock the light collection while iterating over it.
                synchronized (lightTarget) {
                    // check to see if a light that we're showing was updated.
                    for (Light light : (LightCollection) lightTarget) {
                        if (changedEntities.contains(light.getID())) {
                            foundUpdatedEntity = true;
                            break;
                        }
                    }
                }
            }

            if (foundUpdatedEntity)
                refreshUi(false);
        }
    }

    @Override
    public final void onEntityEdited(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType updateType) {
        // UPDATED and EDIT_FAILED both rebuild the scene grid, so tiles return to the stored state
        // after an edit attempt either way.
        if (updateType == OnEntityUpdatedListener.UpdateType.UPDATED ||
                updateType == OnEntityUpdatedListener.UpdateType.EDIT_FAILED) {
            refreshScenes();
        }
    }

    @Override
    public final void onEntityUpdated(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType updateType) {
        switch (updateType) {
            case UPDATED:
                refreshSchedules();
                break;

            case EDIT_FAILED:
                refreshSchedules();
                break;
        }
    }

    /**
     * Only the color wheel reacts to selection changes, while the white wheel reacts in
     * onRingSelectionReset. Both schedule the same throttled UPDATE_COLOR.
     */
    @Override
    public final void onRingSelectionChanged(RingSelectionView ringSelectionView, boolean updated) {
        if (ringSelectionView != null && updated) {
            if (ringSelectionView.getSelectionType() == RingSelectionView.SelectionType.COLOR) {
                scheduleColorUpdate();
            }
        }
    }

    @Override
    public final void onRingSelectionReset(RingSelectionView ringSelectionView, boolean updated) {
        if (ringSelectionView != null && updated) {
            if (ringSelectionView.getSelectionType() == RingSelectionView.SelectionType.WHITE) {
                scheduleColorUpdate();
            }
        }
    }

    /**
     * Above 60% brightness the shade is fully clear. Below that, alpha follows a quadratic in the
     * percentage: at 0 it is 1, at 30% it is (63.75 - 255)/255 + 1 = 0.25, and at 60% it reaches
     * 0, so the curve meets the clear branch smoothly.
     */
    private void animateIntensityShade(float fraction, boolean animate) {
        float alpha;
        if (fraction > 0.6f) {
            alpha = 0.0f;
        } else {
            alpha = ((0.07083333f * fraction * fraction * 100 * 100) - (8.5f * fraction * 100)) / 255.0f;
            alpha += 1.0f;
        }

        // A running shade animation is cancelled first, so a direct setAlpha during dragging is
        // not overwritten by an older animation.
        intensityShade.animate().cancel();
        if (animate) {
            intensityShade.animate().alpha(alpha).setDuration(ANIMATION_DURATION);
        } else {
            intensityShade.setAlpha(alpha);
        }
    }

    @Override
    public final void onFractionChanged(float fraction) {
        animateIntensityShade(fraction, false);

        // Force take the ceiling after scaling to 100, and don't allow 0.
        intensity.setText(String.format("%d%%", (int) Math.ceil(Math.max(1, 100 * fraction))));
        if (!intensity.isActivated()) {
            intensity.setActivated(true);

            ObjectAnimator.ofFloat(intensity, View.ALPHA, 0.8f).setDuration(600).start();
        }

        // EFFECT_INTENSITY is restarted on every change, so the label fades 1 s after the last
        // movement. UPDATE_INTENSITY is queued only when none is pending, so the lights get at
        // most one brightness command per 200 ms while dragging.
        handler.removeMessages(EFFECT_INTENSITY);
        handler.sendEmptyMessageDelayed(EFFECT_INTENSITY, 1000);  // 1s

        if (!handler.hasMessages(UPDATE_INTENSITY)) // 0.2s
        {
            handler.sendEmptyMessageDelayed(UPDATE_INTENSITY, 200);
        }
    }

    private void scheduleColorUpdate() {
        if (!handler.hasMessages(UPDATE_COLOR)) // 0.2s
        {
            handler.sendEmptyMessageDelayed(UPDATE_COLOR, 200);
        }
    }

    private void updateTarget(LightTarget target, HSBKColor color) {
        updateTargetColor(target, color, 1300, true);
    }

    /**
     * Written by every color command and read by refreshUi to hold the controls still for 2.5 s
     * afterwards.
     */
    private long lastColorChangeTime = 0;

    private void updateTargetColor(LightTarget target, HSBKColor color, long duration, boolean update) {
        lastColorChangeTime = System.currentTimeMillis();

        target.updateColor(color, duration, update);
    }

    /**
     * Skips unreachable lights. A light that is off is first set to the 0.03 minimum brightness
     * with no transition and without the update flag, then powered on, so it does not come up at
     * its old brightness. The trackball fraction is then clamped to at least 0.03. A white color
     * keeps hue, saturation and kelvin, while any other color is rebuilt from its hue.
     */
    private void updateLight(Light targetLight) {
        final float minimumFraction = 0.03f;
        if (targetLight.getReachability().isReachable()) {
            if (trackball != null) {
                if (targetLight.getPowerState() == PowerState.OFF) {
                    HSBKColor original = targetLight.getColorWithWhites();

                    HSBKColor color = new HSBKColor(
                            original.getHue(),
                            original.getSaturation(),
                            minimumFraction,
                            original.getKelvin()
                    );
                    updateTargetColor(targetLight, color, 0, false);
                    targetLight.updatePowerState(PowerState.ON);
                }

                HSBKColor original = targetLight.getColorWithWhites();
                float fraction = trackball.getScrollFraction();
                if (fraction < minimumFraction) {
                    fraction = minimumFraction;
                }

                HSBKColor newTarget;
                if (original.isWhite()) {
                    newTarget = new HSBKColor(
                            original.getHue(),
                            original.getSaturation(),
                            fraction,
                            original.getKelvin()
                    );
                } else {
                    newTarget = ColorUtil.createColor(original.getHue(), fraction);
                }
                updateTargetColor(targetLight, newTarget, 1300, true);
            }
        }
    }

    /**
     * Runs when EffectService broadcasts that it stopped. The list is redrawn and its checked row
     * cleared or reset to the service's current effect.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (effects != null) {
                ((EffectsAdapter) effects.getAdapter()).notifyDataSetChanged();
                syncEffectSelection();
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Delayed start for strobe, queued by onItemSelected. stopEffects and a new selection
            // remove it before it fires.
            case STROBE_ENABLE:
                if (lightTarget != null && effectService != null) {
                    effectService.setEffect(lightTarget, new StrobeEffect(), true);
                }
                return false;

            // Throttled brightness push: stops any effect, marks power on, then applies the
            // trackball fraction to each member light or to the single light.
            case UPDATE_INTENSITY:
                if (lightTarget != null) {
                    stopEffects(false);
                    if (trackball != null) {
                        final float fraction = trackball.getScrollFraction();
                        if (powerButton != null) {
                            powerButton.setActivated(true);
                        }

                        if (lightTarget instanceof LightCollection) {
                            for (Light l : (LightCollection) lightTarget) {
                                updateLight(l);
                            }
                        } else if (lightTarget instanceof Light) {
                            Light targetLight = (Light) lightTarget;
                            updateLight(targetLight);
                        }
                    }
                }
                return false;

            case EFFECT_INTENSITY:
                if (intensity != null) {
                    intensity.setActivated(false);
                    intensity.clearAnimation();

                    ObjectAnimator.ofFloat(intensity, View.ALPHA, 0.0f).setDuration(600).start();
                }
                return false;

            case UPDATE_COLOR:
                if (lightTarget != null && colorWheel != null && trackball != null) {
                    stopEffects(false);
                    lightTarget.updatePowerState(PowerState.ON);

                    // The wheel angle is reversed, so the hue is (1 - scaledAngle) * 360. The
                    // whites tab sends saturation 0 with the kelvin of the selected segment. The
                    // colors tab builds a color from hue and trackball brightness. With any other
                    // lastWheelTab value nothing is sent.
                    final boolean setPower = colorWheel != null && trackball != null;
                    if (setPower) {
                        final float fraction = 1.0f - colorWheel.getScaledAngle(); // angle wheel is inverse!
                        final float intensity = trackball.getScrollFraction();
                        if (powerButton != null) {
                            animateIntensityShade(intensity, false);
                            powerButton.setActivated(true);
                        }

                        switch (lastWheelTab) {
                            case R.id.btn_whites:
                                int kelvin = WHITE_TEMPERATURES[whiteWheel.getSegment()];
                                HSBKColor temp = new HSBKColor(fraction * 360, 0, intensity, kelvin);
                                updateTarget(lightTarget, temp);
                                break;

                            case R.id.btn_colors:
                                temp = ColorUtil.createColor(fraction * 360, intensity);
                                updateTarget(lightTarget, temp);
                                break;
                        }
                    }
                }
                return false;

            // The 5 s loading timeout: marks timedOut so the next refresh shows unreachable help
            // instead of the spinner.
            case UPDATE_STATUS:
                timedOut = true;
                refreshUi(false);
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row flips its effect switch. Rows without a switch are ignored.
        Switch sw = ButterKnife.findById(view, R.id.toggle_effect);
        if (sw != null) {
            sw.setChecked(!sw.isChecked());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press is reported as handled only when the row has a settings button, which then
        // receives a click.
        View settings = ButterKnife.findById(view, R.id.btn_settings);
        boolean handled = false;
        if (settings != null) {
            handled = true;
            settings.performClick();
        }

        return handled;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        handler.removeMessages(STROBE_ENABLE);

        // A pending strobe start is cancelled first. The selected effect is copied when possible
        // so the list's instance is not shared with the service, with the original used if copy
        // throws. Strobe is started 200 ms later through the handler, and other effects start at
        // once.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof Effect) {
            if (lightTarget != null && effectService != null)
            {
                Effect effect = (Effect) item;
                try {
                    effect = effect.copy();
                } catch (CloneNotSupportedException ignore) {
                }

                if (effect instanceof BaseEffect) {
                    LifxApplication.getAnalytics(parent.getContext()).trackEntityEvent(
                            "Turned Effect On",
                            lightEntity,
                            "type",
                            ((BaseEffect) effect).getTypeName()
                    );
                }

                if (effect instanceof StrobeEffect) {
                    handler.sendEmptyMessageDelayed(STROBE_ENABLE, 200);
                } else {
                    effectService.setEffect(lightTarget, effect, true);
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        stopEffects(true);
    }

    /**
     * Removes any queued strobe start, then clears the target's effect in the service and unchecks
     * the list. checkSave is passed through to setEffect. The analytics event fires only when an
     * effect was actually running.
     */
    public final void stopEffects(boolean checkSave) {
        handler.removeMessages(STROBE_ENABLE);
        if (lightTarget != null && effectService != null) {
            Effect effect = effectService.getEffect(lightTarget);
            if (effect != null) {
                LifxApplication.getAnalytics(getActivity()).trackEntityEvent("Turned Effects Off", null);
            }

            effectService.setEffect(lightTarget, null, checkSave);
            effects.clearChoices();
            effectsAdapter.notifyDataSetChanged();
        }
    }

    private Handler handler;

    /**
     * Message codes for the throttled handler. Each one selects a case in handleMessage and is
     * used for removeMessages and hasMessages checks.
     */
    private static final int UPDATE_COLOR = 10703;
    private static final int UPDATE_STATUS = 16822;
    private static final int EFFECT_INTENSITY = 127325174;
    private static final int UPDATE_INTENSITY = 10799;
    private static final int STROBE_ENABLE = 1447;


    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Only the EffectService binder is accepted. Once connected, the list checks the running
        // effect and any strobe start queued before the connection is dropped.
        if (binder instanceof EffectService.EffectBinder) {
            effectService = ((EffectService.EffectBinder) binder).service;
            syncEffectSelection();
            handler.removeMessages(STROBE_ENABLE);
        }
    }

    /**
     * Matches the running effect to a list row by exact class, not by instance, since selected
     * effects are copies. No match, or no effect, clears all choices.
     */
    private void syncEffectSelection() {
        if (effectService != null && effectsAdapter != null && effects != null) {
            EffectsAdapter adapter = effectsAdapter;
            Effect effect = effectService.getEffect(lightTarget);

            int index = -1;
            if (effect != null) {
                Class<? extends Effect> c = effect.getClass();
                for (int i = 0; i < adapter.effects.length; i++) {
                    if (c == adapter.effects[i].getClass()) {
                        index = i;
                        break;
                    }
                }
            }

            if (index == -1) {
                effects.clearChoices();
                effects.setItemChecked(0, false);
            } else {
                effects.setItemChecked(index, true);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        effectService = null;
    }

    /**
     * Set only while bound to EffectService, and cleared in onPause and onServiceDisconnected.
     * Every effect action checks it for null.
     */
    public EffectService effectService;

    /**
     * Host activities implement this to learn when the fragment resumes, and onAttach rejects any
     * other activity.
     */
    public interface Callback {
        public void onControlFragmentResumed(ControlFragment fragment);
    }
}
