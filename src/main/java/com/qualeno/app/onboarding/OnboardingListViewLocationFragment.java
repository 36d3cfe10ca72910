/*
 * List screen for choosing the bulb's location. Picking a row stores the location name and LUID in
 * the target from the host activity and pops back, while the "Other..." row opens
 * CustomLocationFragment instead.
 */
package com.qualeno.app.onboarding;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;

public class OnboardingListViewLocationFragment extends OnboardingListViewFragment
{


    @Override
    public String getHeading()
    {
        return getString(R.string.onboarding_location_heading);
    }

    @Override
    public String getSubHeading()
    {
        return getString(R.string.onboarding_location_sub_heading);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only defers to the base layout and returns that view unchanged.
        View view = super.onCreateView(inflater, container, savedInstanceState);



        return view;

    }

    /**
     * Compares the target's current location id, as a string, with the item's luid. For example, a
     * target at location X that picks Y, or a target with no location yet, has its group cleared
     * so BulbDetailsFragment.onResume can pick that location's first group. Reselecting X keeps
     * the group.
     */
    protected void selectItem(SpinnerItem item)
    {
        if ((item != null) && (getActivity() instanceof ListViewResult))
        {
            OnboardingTarget target = ((ListViewResult) getActivity()).getTarget();

            // A different location invalidates the chosen group
            if ((target.getLocationId() == null) ||
                !target.getLocationId().toString().equals(item.getLuid()))
            {
                target.setGroupId(null);
                target.setGroupName(null);
            }

            target.setLocationName(item.getName());
            target.setLocationId(new LUID(item.getLuid()));
        }
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        if (position == adapter.getCount() - 1)
        {

            CustomLocationFragment locationFragment = new CustomLocationFragment();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction().replace(com.qualeno.app.R.id.onboarding_container, locationFragment).addToBackStack((String) null).commit();
            fm.executePendingTransactions();

        }
        else
        {
            // Position 0, the header, yields a null item, which selectItem ignores before the back
            // stack is popped anyway.
            selectItem((SpinnerItem) adapter.getItem(position - 1));
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }


}
