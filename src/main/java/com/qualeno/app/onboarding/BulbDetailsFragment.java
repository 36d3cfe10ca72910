/*
 * A bulb-naming screen of the onboarding flow that shows and edits the OnboardingTarget held by
 * the host OnboardBulbActivity. Tapping the location or group row pushes a list fragment onto the
 * back stack, using items taken from the activity. Those lists write the choice into the shared
 * target and pop back. onResume then fills in a default group, and refreshLabels copies the target
 * into the views. The typed name goes into the target in onPause, so it survives the trip to a
 * list screen and back.
 */
package com.qualeno.app.onboarding;

import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.qualeno.app.R;
import com.qualeno.core.entity.LUID;

import java.util.ArrayList;

public class BulbDetailsFragment extends Fragment {

    @InjectView(R.id.heading_text)
    TextView headingText;

    @InjectView(R.id.sub_heading_text)
    TextView subHeadingText;

    @InjectView(R.id.location_container)
    RelativeLayout locationContainer;

    @InjectView(R.id.group_container)
    RelativeLayout groupContainer;

    @InjectView(R.id.onboard_group)
    TextView groupLabel;

    @InjectView(R.id.onboard_location)
    TextView locationLabel;

    @InjectView(R.id.onboard_name)
    EditText bulbName;

    @InjectView(R.id.submit)
    Button okButton;

    @InjectView(R.id.group_triangle)
    ImageView groupTriangle;

    @InjectView(R.id.location_triangle)
    ImageView locationTriangle;

    @InjectView(com.qualeno.lifx.R.id.bulb_ssid)
    TextView bulbSsid;

    private boolean resumed;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(com.qualeno.lifx.R.layout.onboard_name_light, container,
                false);

        // Must run before the setText calls below, which use the injected fields.
        ButterKnife.inject(this, view);

        resumed = false;
        headingText.setText(BulbDetailsFragment.this.getString(com.qualeno.lifx.R.string.onboard_name_bulb_title));
        subHeadingText.setText(BulbDetailsFragment.this.getString(com.qualeno.lifx.R.string.onboard_name_bulb_sub_title));

        int color = ResourcesCompat.getColor(getContext().getResources(), com.qualeno.lifx.R.color.white, null);

        // LightingColorFilter multiplies each channel by the first value and adds the second.
        // Using color for both leaves every channel at least as high as color's own.
        groupTriangle.setColorFilter(new LightingColorFilter(color, color));
        locationTriangle.setColorFilter(new LightingColorFilter(color, color));
        refreshLabels();


        return view;
    }

    @OnClick(R.id.location_container)
    public void locationContainerClicked() {

        OnboardingListViewLocationFragment locationFragment = new OnboardingListViewLocationFragment();
        ArrayList<SpinnerItem> locationList = ((OnboardBulbActivity) getActivity()).getLocationSpinnerItems();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(OnboardingListViewFragment.LIST_ITEM_KEY, locationList);
        locationFragment.setArguments(bundle);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Adding to the back stack lets the list fragment's pop return here.
        // executePendingTransactions applies the replace at once rather than on a later pass.
        fm.beginTransaction().replace(R.id.onboarding_container, locationFragment).addToBackStack((String) null).commit();
        fm.executePendingTransactions();
    }

    @OnClick(R.id.group_container)
    public void groupContainerClicked() {

        OnboardingListViewGroupFragment locationFragment = new OnboardingListViewGroupFragment();
        // The group list is requested for the target's current location id, which may be null if
        // no location has been chosen.
        ArrayList<SpinnerItem> groupList = ((OnboardBulbActivity) getActivity()).getGroupSpinnerItems(getOnboardingTarget().getLocationId());
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(OnboardingListViewFragment.LIST_ITEM_KEY, groupList);
        locationFragment.setArguments(bundle);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.onboarding_container, locationFragment).addToBackStack((String) null).commit();
        fm.executePendingTransactions();


    }


    @OnClick(R.id.submit)
    public void onSubmitClicked() {


        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Returns to the previous back-stack entry. The name field is saved to the target by
        // onPause as this fragment leaves.
        fm.popBackStackImmediate();
    }

    @Override
    public void onResume() {
        super.onResume();
        LUID locationId = getOnboardingTarget().getLocationId();

        // A default is filled only when the target has a location but neither a group id nor a
        // group name, so an existing group choice is kept. After the location list clears the
        // group for a new location, the first group of that location is picked; for example,
        // location set and group null picks groups.get(0).
        if (getOnboardingTarget().getGroupId() == null && getOnboardingTarget().getGroupName() == null && locationId != null) {

            ArrayList<SpinnerItem> groups = ((OnboardBulbActivity) getActivity()).getGroupSpinnerItems(locationId);
            if (groups != null && groups.size() > 0) {
                // auto select the first group.
                SpinnerItem item = groups.get(0);
                getOnboardingTarget().setGroupId(item.toLuid());
                getOnboardingTarget().setGroupName(item.getName());

            }
        }
        refreshLabels();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLabels();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Storing the text here lets refreshLabels put it back after a list screen has replaced
        // this fragment's view.
        getOnboardingTarget().setLightName(bulbName.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        resumed = true;
    }

    /**
     * Each view is checked for null because this runs from onCreateView, onViewCreated and
     * onResume, and the fields are null until injection. A null target skips all updates.
     */
    public void refreshLabels() {

        OnboardingTarget target = getOnboardingTarget();

        if (target != null) {

            if (locationLabel != null) {
                locationLabel.setText(target.getLocationName());
            }

            if (groupLabel != null) {
                groupLabel.setText(target.getGroupName());
            }
            if (bulbName != null) {
                bulbName.setText(target.getLightName());
            }
            if (bulbSsid != null) {
                bulbSsid.setText(target.getLightSSID());
            }

        }
    }

    protected OnboardingTarget getOnboardingTarget() {
        // Assumes the host from getActivity() is an OnboardBulbActivity; any other type fails this cast.
        OnboardBulbActivity act = (OnboardBulbActivity) getActivity();
        return act.getTarget();
    }
}
