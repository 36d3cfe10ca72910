/*
 * Runs the final onboarding page, where newly found lights get a location, and a single light also
 * gets a group and a name, before registration. Device ids and the claiming and legacy flags
 * arrive as arguments from newInstance. onClientBound builds a sorted location tree from the
 * client, with each location holding its sorted groups. updateVisibility then chooses between
 * spinners and free-text fields from that tree, the current selection and the legacy flag.
 * Choosing the trailing new entry in a spinner opens a text dialog whose result becomes that
 * adapter's placeholder text. onDoneClicked renames a legacy light directly or starts RegisterTask
 * in a progress dialog, and onRegistrationComplete passes the resulting location to the host
 * activity.
 */
package com.qualeno.app.onboarding.customise;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.onboarding.OnboardingActivity;
import com.qualeno.app.onboarding.OnboardingActivityListener;
import com.qualeno.app.onboarding.tasks.RegisterTask;
import com.qualeno.app.util.DialogPrompts;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.MaterialScrollFragment;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Light.LightRegistrationResult;
import com.qualeno.core.entity.Light.LightRegistrationResult.ResultType;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.command.UpdateNameCommand;
import com.qualeno.core.util.Log;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CustomiseFragment
    extends MaterialScrollFragment
    implements
    AdapterView.OnItemSelectedListener,
    OnboardingActivityListener,
    NameAdapter.OnNewItemSelectedListener,
    TextInputDialog.OnTextSelectedListener,
    RegisterTask.OnRegistrationCompleteListener {

    /**
     * Used as the id of the trailing new-location and new-group entries. updateVisibility and
     * onDoneClicked recognise that entry by its null id.
     */
    private static final LUID NULL_LUID = null;

    private static final String CLASS_NAME = CustomiseFragment.class.getName();

    /** Key for a list of {@link LUID}s, in default string form */
    private static final String KEY_DEVICES = CLASS_NAME + ".devices";
    /** Key for a flag indicating if the devices are being claimed */
    private static final String KEY_CLAIMING = CLASS_NAME + ".claiming";
    /** Key for the current list of locations and groups */
    private static final String KEY_LOCATIONS = CLASS_NAME + ".locations";
    /** Key for a flag indicating that the device being customised is legacy */
    private static final String KEY_LEGACY = CLASS_NAME + ".legacy";
    /** Key for the selected location */
    private static final String KEY_LOCATION = CLASS_NAME + ".location";
    /** Key for the selected group */
    private static final String KEY_GROUP = CLASS_NAME + ".group";
    /** Key for the visibility of the name and group inputs */
    private static final String KEY_SPECIFIC_VISIBILITY = CLASS_NAME + ".specific_visibility";

    /** Key for a custom entered location */
    private static final String KEY_CUSTOM_LOCATION = CLASS_NAME + ".custom_location";
    /** Key for a custom entered group */
    private static final String KEY_CUSTOM_GROUP = CLASS_NAME + ".custom_group";

    /**
     * A callback interface for this fragment.
     */
    public static interface Callbacks {

        /**
         * Called when this fragment would like to get the LifxClient. It is
         * allowed to return null.
         * @return The client, or null
         */
        public Client getClient();

        /**
         * Called when the user has finished their onboarding and is proceeding
         * to use the app.
         * @param lastLightLocationID The location ID that the user's previous
         *                            light was placed in as part of
         *                            onboarding. May be null.
         */
        public void onOnboardingFinished(LUID lastLightLocationID);
    }

    /**
     * Used before onAttach and after onDetach, so calls through callbacks do nothing and getClient
     * yields null. onClientBound and the legacy path of onDoneClicked both check for a null
     * client.
     */
    private static final Callbacks NO_OP_CALLBACKS = new Callbacks() {

        @Override
        public Client getClient() {
            return null;
        }

        @Override
        public void onOnboardingFinished(LUID lastLightLocationID) {
        }
    };

    /*
     * Inputs
     */

    private Collection<LUID> luids;
    /**
     * View.VISIBLE when exactly one device is being customised, otherwise View.GONE. onClientBound
     * also forces it to GONE when the single light already has a name and a group. It controls the
     * name and group inputs and their labels, and it decides whether onDoneClicked registers one
     * device with full details or all devices by location only.
     */
    private int specificVisibility;
    /**
     * Legacy devices only get a name input. Location and group stay hidden, and onDoneClicked
     * renames the light instead of registering it.
     */
    private boolean legacy;
    /**
     * When set, the header and done button describe claiming the devices to the stored account,
     * the first layout may auto-scroll, and handleBack does not intercept the back press.
     */
    private boolean claiming;

    /*
     * UI references.
     */

    @InjectView(R.id.claim_desc) TextView claimDesc;
    @InjectView(R.id.location) EditText location;
    @InjectView(R.id.existing_location) Spinner existingLocation;
    @InjectView(R.id.group) EditText group;
    @InjectView(R.id.existing_group) Spinner existingGroup;
    @InjectView(R.id.name) EditText name;
    @InjectView(R.id.btn_done) Button doneBtn;
    @InjectViews({ R.id.lbl_name, R.id.lbl_group }) List<View> nameLabels;
    @InjectViews({ R.id.lbl_location, R.id.lbl_group }) List<View> locationLabels;

    /*
     * State.
     */

    private ArrayList<NameAdapter.Entry> locationEntries;
    /** The adapter behind {@link #existingLocation} */
    private NameAdapter locationAdapter;
    /** The adapter behind {@link #existingGroup} */
    private NameAdapter groupAdapter;

    /**
     * Set to the host activity in onAttach and put back to the no-op callbacks in onDetach.
     */
    CustomiseFragment.Callbacks callbacks = NO_OP_CALLBACKS;

    /**
     * The last selected positions, restored when entering a new name is cancelled
     */
    private int locationSelection;
    /**
     * Both selections are reset to 0 whenever updateVisibility drops the matching adapter, and
     * both are kept across recreation through the saved state.
     */
    private int groupSelection;

    /**
     * Set only when the view is created without saved state. It is cleared at the end of every
     * updateVisibility pass that has location data, so the scroll is scheduled at most once after
     * each time it is set.
     */
    private boolean pendingScroll = false;

    /**
     * Wraps the varargs ids in a list and delegates to the three-argument overload.
     */
    public static CustomiseFragment newInstance(
        boolean claiming,
        LUID... regs) {

        return newInstance(false, claiming, Arrays.asList(regs));
    }

    /**
     * Validates the inputs and packs them into an argument bundle, so the framework can recreate
     * the fragment with the same inputs. The ids are stored as strings and parsed back with
     * LUID.fromStrings in onCreate.
     */
    public static CustomiseFragment newInstance(boolean claiming, boolean legacy, Collection<LUID> regs) {
        // check for invalid params
        if (regs.isEmpty())
            throw new IllegalArgumentException("There must be at least one device ID");
        // onDoneClicked renames a legacy light through a single light lookup, so more than one id
        // is rejected here.
        if (legacy && regs.size() > 1)
            throw new IllegalArgumentException("Can only customise a single legacy bulb");

        final Bundle args = new Bundle();
        args.putStringArrayList(KEY_DEVICES, LUID.toStrings(regs));
        args.putBoolean(KEY_CLAIMING, claiming);
        args.putBoolean(KEY_LEGACY, legacy);

        final CustomiseFragment fragment = new CustomiseFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public CustomiseFragment() {
        super(
            false,
            R.drawable.onboard_customise,
            R.color.bg_onboard_customise,
            R.string.onboard_customise,
            R.string.onboard_customise_sub
        );
    }

    /**
     * Throws IllegalArgumentException when the activity does not implement Callbacks, because
     * every later callback goes through this field.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof CustomiseFragment.Callbacks) {
            this.callbacks = (CustomiseFragment.Callbacks) activity;
        } else {
            throw new IllegalArgumentException(String.format(
                "%s must be attached to an activity that implements its callbacks (%s does not)",
                CustomiseFragment.class.getName(),
                activity.getClass().getName()));
        }
    }

    @Override
    public void onDetach() {
        // fall back to no-op callbacks while detached
        this.callbacks = NO_OP_CALLBACKS;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        luids = LUID.fromStrings(getArguments().getStringArrayList(KEY_DEVICES));
        legacy = getArguments().getBoolean(KEY_LEGACY);
        // With one id the name and group inputs start visible. With two or more only a location is
        // asked for, and all the lights share it.
        specificVisibility = (luids.size() == 1) ? View.VISIBLE : View.GONE;

        setHasOptionsMenu(true);

        final Bundle args = getArguments();
        // A missing argument bundle counts as claiming.
        claiming = (args == null) || args.getBoolean(KEY_CLAIMING, false);

        // A restored location tree makes onClientBound skip rebuilding, because it only builds
        // when locationEntries is null.
        if (savedInstanceState != null) {
            this.locationEntries = savedInstanceState.getParcelableArrayList(KEY_LOCATIONS);
            this.locationSelection = savedInstanceState.getInt(KEY_LOCATION);
            this.groupSelection = savedInstanceState.getInt(KEY_GROUP);
            this.specificVisibility = savedInstanceState.getInt(KEY_SPECIFIC_VISIBILITY, specificVisibility);
        } else {
            //report analytics, but prevent doing this on  a configuration change
            LifxApplication.getAnalytics(getActivity()).trackEvent(
                "Onboarding Claim", null,
                "num_claiming", luids.size()
            );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(KEY_LOCATIONS, this.locationEntries);
        outState.putInt(KEY_LOCATION, this.locationSelection);
        outState.putInt(KEY_GROUP, this.groupSelection);
        outState.putInt(KEY_SPECIFIC_VISIBILITY, this.specificVisibility);

        // The placeholder texts are saved only while adapters exist. onViewCreated puts them back
        // only onto adapters that still exist on this instance.
        if (locationAdapter != null)
            outState.putString(KEY_CUSTOM_LOCATION, locationAdapter.placeholderText);
        if (groupAdapter != null)
            outState.putString(KEY_CUSTOM_GROUP, groupAdapter.placeholderText);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflates the confirm menu only when the next action is not already in the menu, so the
        // item is never added twice.
        if (menu.findItem(R.id.action_next) == null) {
            inflater.inflate(R.menu.onboard_confirm, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The next action does the same as the done button.
            case R.id.action_next:
                onDoneClicked();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboard_customise, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (claiming) {
            headerText1.setText(R.string.onboard_customise_claim);
            headerText2.setText(R.string.onboard_customise_claim_sub);

            // The description is HTML with the email from the stored cloud credentials inserted.
            // The done button text is pluralised by the device count, so 1 light and 3 lights pick
            // different plural forms.
            claimDesc.setText(Html.fromHtml(getString(R.string.onboard_customise_claim_desc,
                AndroidCloudConfiguration.loadCredentials(claimDesc.getContext()).getEmail()
            )));
            doneBtn.setText(getResources().getQuantityString(
                R.plurals.onboard_customise_claim_done,
                luids.size(),
                luids.size()
            ));
        } else {
            claimDesc.setVisibility(View.GONE);
            claimDesc.setText(null);
        }

        // Since the group label is in both lists, it follows specificVisibility and is also hidden
        // whenever legacy is set.
        for (View v : nameLabels) {
            v.setVisibility(specificVisibility);
        }
        if (legacy) {
            for (View v : locationLabels) {
                v.setVisibility(View.GONE);
            }
        }

        existingLocation.setOnItemSelectedListener(this);
        existingGroup.setOnItemSelectedListener(this);

        // Runs before any client data may be present. While locationEntries is null it hides every
        // input until onClientBound fills the data.
        updateVisibility();

        if (savedInstanceState == null) {
            // only auto-scroll the page the first time around
            this.pendingScroll = true;
        } else {
            // Adapters exist here only when this instance outlived its previous view. The saved
            // placeholder text is put back onto them, and they are then attached to the new
            // spinners.
            if (locationAdapter != null) {
                locationAdapter.setPlaceholderText(
                        savedInstanceState.getString(KEY_CUSTOM_LOCATION));
            }
            if (groupAdapter != null) {
                groupAdapter.setPlaceholderText(
                        savedInstanceState.getString(KEY_CUSTOM_GROUP));
            }
        }
        if (locationAdapter != null) {
            existingLocation.setAdapter(locationAdapter);
        }
        if (groupAdapter != null) {
            existingGroup.setAdapter(groupAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again on every resume. onClientBound does nothing once locationEntries is built, or
        // while the client or activity is null.
        onClientBound(callbacks.getClient());
    }

    /**
     * Receives the result of the text dialog opened by onNewItemSelected. Non-empty text becomes
     * the placeholder of the matching adapter, and the layout is refreshed so the group inputs
     * follow the new entry. Null or empty text moves the spinner back to the last real selection,
     * but only if no custom name was entered earlier; otherwise the earlier custom name stays
     * selected.
     */
    @Override
    public final void onTextSelected(int pickerId, String text) {
        if (text != null && text.length() > 0) {
            switch (pickerId) {
                case R.id.existing_location:
                    locationAdapter.setPlaceholderText(text);
                    break;
                case R.id.existing_group:
                    groupAdapter.setPlaceholderText(text);
                    break;
            }

            updateVisibility();
        } else {
            switch (pickerId) {
                case R.id.existing_location:
                    if (locationAdapter.placeholderText == null) {
                        existingLocation.setSelection(locationSelection);
                    }
                    break;
                case R.id.existing_group:
                    if (groupAdapter.placeholderText == null) {
                        existingGroup.setSelection(groupSelection);
                    }
            }
        }
    }

    /**
     * Reads the Spinner's private mPopup field by reflection and calls dismiss on that object, so
     * the dropdown closes before the text dialog opens. If the field or method is missing or the
     * call fails, only a warning is logged and the popup stays open.
     */
    private static void dismissPopup(Spinner spinner) {
        try {
            Field field = Spinner.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object popup = field.get(spinner);
            if (popup != null) {
                field.getType()
                        .getMethod("dismiss")
                        .invoke(popup);
            }
        } catch (NoSuchFieldException | IllegalAccessException
                | NoSuchMethodException | InvocationTargetException e) {
            Log.w(e, "Unable to dismiss popup");
        }
    }

    /**
     * Called by NameAdapter when its trailing new entry is chosen. The popup is closed first. The
     * dialog is prefilled with any earlier custom name, and the spinner is set to the position
     * newId given by the adapter.
     */
    @Override
    public final void onNewItemSelected(int pickerId, int newId) {
        switch (pickerId) {
            case R.id.existing_location:
                dismissPopup(existingLocation);
                TextInputDialog.show(
                    this,
                    R.id.existing_location,
                    R.string.onboard_customise_new_location,
                    R.string.onboard_customise_new_location,
                    locationAdapter.placeholderText
                );
                existingLocation.setSelection(newId);
                break;
            case R.id.existing_group:
                dismissPopup(existingGroup);
                TextInputDialog.show(this, R.id.existing_group,
                    R.string.onboard_customise_new_group,
                    R.string.onboard_customise_new_group,
                    groupAdapter.placeholderText
                );
                existingGroup.setSelection(newId);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
        // Selections with item id 0 are ignored. Any other selection clears the custom name,
        // records the position to restore after an empty dialog result, and refreshes the layout
        // so the group spinner follows the chosen location.
        if (id != 0L) {
            switch (parent.getId()) {
                case R.id.existing_location:
                    locationAdapter.setPlaceholderText(null);
                    this.locationSelection = which;
                    break;
                case R.id.existing_group:
                    groupAdapter.setPlaceholderText(null);
                    this.groupSelection = which;
                    break;
            }

            updateVisibility();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public final void hideKeyboard() {
    }

    @Override
    public final void onShown(OnboardingActivity activity) {

        // When this page is shown at a pager index above zero, the pager is rebuilt so that this
        // fragment becomes its only page, at index 0. The earlier onboarding pages then no longer
        // exist in the pager.
        int currentIdx = activity.pager.getCurrentItem();
        if (currentIdx > 0) {
            activity.pager.setAdapter(null);

            // The fragment has to be fetched before the pages are cleared, because clearing drops
            // the adapter's reference to it.
            Fragment oldFrag = activity.fragmentAdapter.getFragment(currentIdx);

            // clear all pages
            OnboardingActivity.PushFragmentAdapter fragmentAdapter = activity.fragmentAdapter;
            fragmentAdapter.count = 0;
            fragmentAdapter.fragments.clear();
            fragmentAdapter.notifyDataSetChanged();

            activity.fragmentAdapter.setFragment(0, oldFrag);

            // Attaching the adapter again after the reset makes the pager reload from the single
            // remaining page.
            activity.pager.setAdapter(activity.fragmentAdapter);

            activity.pager.setCurrentItem(0, false);
        }

        // currentPage and the options menu are updated even when the pager is already at index 0.
        activity.currentPage = 0;
        activity.invalidateOptionsMenu();
    }

    @Override
    public final void onClientBound(Client lifxClient) {
        Context context = getActivity();

        // Builds the location tree at most once per instance. It needs a client and an attached
        // activity, and it is skipped when entries already exist, for example after a state
        // restore.
        if (locationEntries == null && lifxClient != null && context != null) {
            List<Location> locations = lifxClient.getLocations();
            locationEntries = new ArrayList<NameAdapter.Entry>(locations.size());

            NameAdapter.AlphabeticEntryComparator alphaCompare = new NameAdapter.AlphabeticEntryComparator();

            for (Location location : locations) {
                LUID locId = location.getId();

                // The default location is left out of the list.
                if (!LUID.DEFAULT_LOCATION_ID.equals(locId)) {
                    List<NameAdapter.Entry> groups = new ArrayList<NameAdapter.Entry>(location.getGroups().size() + 1);

                    for (Group group : location.getGroups()) {
                        groups.add(new NameAdapter.Entry(group.getId(),
                            DisplayUtil.getGroupDisplayName(context, group), null));
                    }

                    // Groups are sorted before the new-group entry is added, so that entry always
                    // comes last. Every location gets one, even a location with no groups; groups
                    // B and A become A, B, then the new-group entry.
                    Collections.sort(groups, alphaCompare);
                    groups.add(new NameAdapter.Entry(NULL_LUID,
                        getString(R.string.onboard_customise_new_group), null));

                    locationEntries.add(new NameAdapter.Entry(locId,
                        DisplayUtil.getLocationDisplayName(context, location), groups));
                }
            }

            // With no real locations the list stays empty and gets no new-location entry.
            // updateVisibility takes an empty list as its cue to show the free-text location
            // field.
            if (!locationEntries.isEmpty()) {
                Collections.sort(locationEntries, alphaCompare);
                locationEntries.add(new NameAdapter.Entry(NULL_LUID,
                    getString(R.string.onboard_customise_new_location), null));
            }

            // For one device the name field is filled from the client's light. Outside legacy
            // mode, a light that already has both a name and a group keeps them, and the name and
            // group inputs are hidden instead. If the client has no such light but the id is a
            // device id, a default name built from its serial is used.
            if (luids.size() == 1) {
                LUID luid = luids.iterator().next();
                Light light = lifxClient.getLight(luid);

                if (light != null) {
                    String existingGroup = light.getGroupName();
                    String existingName = light.getName();
                    boolean shouldDefaultName = legacy
                                             || existingGroup == null || existingGroup.length() == 0
                                             || existingName == null  || existingName.length() == 0;

                    if (shouldDefaultName) {
                        name.setText(DisplayUtil.getLightDisplayName(context, light));
                    } else {
                        specificVisibility = View.GONE;
                        for (View v : nameLabels) {
                            v.setVisibility(specificVisibility);
                        }
                    }
                } else if (luid != null && luid.isDeviceLUID()) {
                    name.setText(context.getString(R.string.default_light_name,
                        luid.getDisplaySerial()));
                }
            }

            // Runs even when nothing above changed, so the inputs hidden in onViewCreated appear
            // once entries exist.
            updateVisibility();
        }
    }

    /**
     * Chooses which text fields and spinners are shown from locationEntries, legacy,
     * specificVisibility and the selected location. It creates a spinner adapter only when its
     * entries change, and it schedules the first-run scroll.
     */
    private void updateVisibility() {
        if (locationEntries == null) {
            // hide everything when we don't know how many locations we have
            location.setVisibility(View.GONE);
            existingLocation.setVisibility(View.GONE);
            group.setVisibility(View.GONE);
            existingGroup.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
        } else {
            name.setVisibility(specificVisibility);

            if (legacy) {
                // no location/group entry for legacy devices
                location.setVisibility(View.GONE);
                existingLocation.setVisibility(View.GONE);
                group.setVisibility(View.GONE);
                existingGroup.setVisibility(View.GONE);
            } else {
                if (locationEntries.size() == 0) {
                    // no existing locations, so fall back on EditText entry
                    location.setVisibility(View.VISIBLE);
                    existingLocation.setVisibility(View.GONE);
                    group.setVisibility(specificVisibility);
                    existingGroup.setVisibility(View.GONE);

                    locationAdapter = null;
                    locationSelection = 0;
                    groupAdapter = null;
                    groupSelection = 0;
                } else {
                    location.setVisibility(View.GONE);

                    // An adapter is replaced only when its entry list differs element by element.
                    // An adapter kept across view recreation therefore survives with its
                    // placeholder text.
                    if (locationAdapter == null
                            || !Collections.unmodifiableList(locationAdapter.entries)
                                           .equals(locationEntries)) {
                        locationAdapter = new NameAdapter(getActivity(), existingLocation.getId(), this, locationEntries);
                        existingLocation.setAdapter(locationAdapter);
                    }

                    existingLocation.setVisibility(View.VISIBLE);
                    int locationSelectedIdx = existingLocation.getSelectedItemPosition();
                    // A spinner with no selection yet reports a negative position, so position 0
                    // is used instead.
                    if (locationSelectedIdx < 0)
                        locationSelectedIdx = 0;

                    NameAdapter.Entry selectedLocation = locationAdapter.getItem(locationSelectedIdx);
                    // The group text field is used when the new-location entry is selected, since
                    // that location has no groups to pick from. When several devices are
                    // customised, the text field takes the GONE state and is hidden.
                    if (selectedLocation.id == null || specificVisibility == View.GONE) {
                        group.setVisibility(specificVisibility);
                        existingGroup.setVisibility(View.GONE);

                        groupAdapter = null;
                        groupSelection = 0;
                    } else {
                        group.setVisibility(View.GONE);
                        List<NameAdapter.Entry> groups = selectedLocation.children;

                        if (groupAdapter == null
                                || !Collections.unmodifiableList(groupAdapter.entries)
                                               .equals(groups)) {
                            groupAdapter = new NameAdapter(getActivity(), existingGroup.getId(), this, groups);
                            existingGroup.setAdapter(groupAdapter);
                        }

                        existingGroup.setVisibility(specificVisibility);
                    }
                }
            }

            // The scroll is set up only when pendingScroll is still set, while claiming, and with
            // the single-device inputs visible. The listener waits for layout so the heights are
            // known.
            if (pendingScroll && claiming && specificVisibility == View.VISIBLE) {
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {

                            if (scrollView != null) {
                                int maxScroll = scrollView.getMaxScrollAmount();
                                int realHeight = scrollView.getChildAt(0).getHeight();

                                // is the height of the view roughly more than 125% of the
                                // height of the panel in which we could sit?
                                // means it would be cropped without scrolling
                                if (maxScroll > 0 && realHeight > (scrollView.getHeight() * 1.25f)) {
                                    scrollView.scrollTo(0, maxScroll);
                                    onScrollPositionChanged(maxScroll);

                                    Animator scroll = ObjectAnimator.ofInt(scrollView, "scrollY", 0)
                                            .setDuration(800);
                                    scroll.setStartDelay(200);
                                    scroll.start();
                                } else {
                                    onScrollPositionChanged(0);
                                }

                                //noinspection deprecation
                                if (Build.VERSION.SDK_INT >= 16) {
                                    // Removing the listener after the first pass keeps the scroll
                                    // from running again on later layouts. Below API 16 the older
                                    // method name is used.
                                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                    }
                );
            }

            // Cleared on every pass that has location data, whether or not a scroll was scheduled.
            pendingScroll = false;
        }
    }

    @OnClick(R.id.btn_done)
    public final void onDoneClicked() {
        // Legacy mode renames the light when the client and the light are both available. It then
        // finishes in the default location without registering.
        if (legacy) {
            String name = this.name.getText().toString().trim();

            Client lifxClient = callbacks.getClient();
            if (lifxClient != null) {
                LUID luid = luids.iterator().next();
                Light light = lifxClient.getLight(luid);
                if (light != null) {
                    new UpdateNameCommand(light, name).execute();
                }
            }

            callbacks.onOnboardingFinished(LUID.DEFAULT_LOCATION_ID);
        } else {
            NameAdapter.Entry locationEntry;

            if (existingLocation.getVisibility() == View.VISIBLE) {
                // The selected item is the entry itself. An entry with a null id is the
                // new-location row, so its name comes from the placeholder text typed in the
                // dialog.
                locationEntry = (NameAdapter.Entry) existingLocation.getSelectedItem();
                if (locationEntry.id == null)
                    locationEntry = new NameAdapter.Entry(
                        null, locationAdapter.placeholderText, null);
            } else {
                // When the spinner is hidden, the typed location name is used with a null id.
                locationEntry = new NameAdapter.Entry(
                    null, location.getText().toString().trim(), null);
            }

            // a single device is registered with its name, group and location
            if (specificVisibility == View.VISIBLE) {
                NameAdapter.Entry groupEntry;

                if (existingGroup.getVisibility() == View.VISIBLE) {
                    groupEntry = (NameAdapter.Entry) existingGroup.getSelectedItem();
                    if (groupEntry.id == null)
                        groupEntry = new NameAdapter.Entry(
                            null, groupAdapter.placeholderText, null);
                } else {
                    groupEntry = new NameAdapter.Entry(
                        null, group.getText().toString().trim(), null);
                }

                // For one device, the first id is registered with its location, its group and the
                // trimmed name. A new location or group is passed as a null id with its name.
                ProgressDialog.show(this,
                    RegisterTask.class,
                    RegisterTask.createArguments(
                        luids.iterator().next(),
                        locationEntry.id, locationEntry.name,
                        groupEntry.id, groupEntry.name,
                        name.getText().toString().trim()
                    ),
                    false
                );
            } else {
                // otherwise, just register all the lights in the given location
                ProgressDialog.show(this,
                    RegisterTask.class,
                    RegisterTask.createArguments(
                        luids,
                        locationEntry.id, locationEntry.name
                    ),
                    false
                );
            }
        }
    }

    /**
     * Prompts the user to confirm leaving onboarding, unless devices are
     * being claimed.
     * @return true if the back press was handled
     */
    @Override
    public final boolean handleBack() {
        // Returns false while claiming or when no activity is attached, so the host handles the
        // back press. Otherwise the press is consumed, and onboarding ends with a null location
        // only if the user confirms.
        boolean handled = false;

        if (!claiming) {
            Activity activity = getActivity();
            if (activity != null) {
                DialogPrompts.showConfirmDialog(activity,
                    R.string.onboard_customise_exit_title,
                    R.string.onboard_customise_exit,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                callbacks.onOnboardingFinished(null);
                            }
                        }
                    }
                );
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public final void onRegistrationComplete(LightRegistrationResult lightReg) {
        // Only a SUCCESS_DEVICE_ASSOCIATED result passes its location id on. A null result or any
        // other type still finishes onboarding, with null as the location.
        if (lightReg != null && lightReg.getResultType() == ResultType.SUCCESS_DEVICE_ASSOCIATED) {
            LUID lightLocationID = lightReg.getLocationID();
            callbacks.onOnboardingFinished(lightLocationID);
        } else {
            callbacks.onOnboardingFinished(null);
        }
    }
}
