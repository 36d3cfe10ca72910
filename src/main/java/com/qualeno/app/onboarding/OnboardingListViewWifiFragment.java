/*
 * List screen for choosing a Wi-Fi network. A regular row stores its name as the target's SSID and
 * clears the password, and the "Other..." row opens CustomWifiFragment, using its class name as
 * the tag.
 */
package com.qualeno.app.onboarding;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.qualeno.lifx.R;

public class OnboardingListViewWifiFragment extends OnboardingListViewFragment {


    protected void selectItem(SpinnerItem item) {
        if ((item != null) && (getActivity() instanceof ListViewResult)) {
            OnboardingTarget target = ((ListViewResult) getActivity()).getTarget();

            target.setWifiSSID(item.getName());
            // Clearing the password makes every pick from the list start without one, even when
            // the same SSID is chosen again.
            target.setPassword(null);
        }
    }

    @Override
    public String getHeading() {
        return getString(R.string.onboarding_wifi_heading);
    }

    @Override
    public String getSubHeading() {
        return getString(R.string.onboarding_wifi_sub_heading);
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (position == adapter.getCount() - 1) {

            CustomWifiFragment locationFragment = new CustomWifiFragment();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction().replace(com.qualeno.app.R.id.onboarding_container, locationFragment, CustomWifiFragment.class.getName()).addToBackStack((String) null).commit();
            fm.executePendingTransactions();

        } else if (position > 0) {
            selectItem((SpinnerItem) adapter.getItem(position - 1));
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


}
