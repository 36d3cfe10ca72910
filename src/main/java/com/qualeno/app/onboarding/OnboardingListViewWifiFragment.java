package com.qualeno.app.onboarding;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.qualeno.lifx.R;

public class OnboardingListViewWifiFragment extends OnboardingListViewFragment {


    protected void selectItem(SpinnerItem item) {
        if ((item != null) && (o() instanceof ListViewResult)) {
            OnboardingTarget target = ((ListViewResult) o()).getTarget();

            target.setWifiSSID(item.getName());
            // Any password belonged to the previously chosen network, so choosing a new one clears
            // it.
            target.setPassword(null);
        }
    }

    @Override
    public String getHeading() {
        return a(R.string.onboarding_wifi_heading);
    }

    @Override
    public String getSubHeading() {
        return a(R.string.onboarding_wifi_sub_heading);
    }

    @Override
    public void A() {
        super.A();

    }


    @Override
    public void a(ListView listView, View view, int position, long id) {
        if (position == adapter.getCount() - 1) {

            CustomWifiFragment locationFragment = new CustomWifiFragment();

            FragmentManager fm = o().f();
            // The fragment is registered under its class name, so a later lookup by tag must use
            // CustomWifiFragment.class.getName().
            fm.a().b(com.qualeno.app.R.id.onboarding_container, locationFragment, CustomWifiFragment.class.getName()).a((String) null).d();
            fm.b();

        } else if (position > 0) {
            selectItem((SpinnerItem) adapter.getItem(position - 1));
            o().f().c();
        }
    }


}
