/*
 * List screen for choosing the bulb's group. A regular row writes its name and LUID into the
 * target held by the host activity and returns, while the last "Other..." row opens
 * CustomGroupFragment in place of this list.
 */
package com.qualeno.app.onboarding;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;

public class OnboardingListViewGroupFragment extends OnboardingListViewFragment
{

    @Override
    public String getHeading()
    {
        return getString(R.string.onboarding_group_heading);
    }

    @Override
    public String getSubHeading()
    {
        return getString(R.string.onboarding_group_sub_heading);
    }


    @Override
    protected void selectItem(SpinnerItem item)
    {
        // Does nothing unless the host activity implements ListViewResult. A null item, such as
        // the header's, is ignored.
        if ((item != null) && (getActivity() instanceof ListViewResult))
        {
            OnboardingTarget target = ((ListViewResult) getActivity()).getTarget();
            target.setGroupName(item.getName());
            target.setGroupId(new LUID(item.getLuid()));
        }
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        // With n items plus "Other...", getCount is n + 2, so the last position, n + 1, is the
        // "Other..." row.
        if (position == adapter.getCount() - 1)
        {

            CustomGroupFragment locationFragment = new CustomGroupFragment();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction().replace(com.qualeno.app.R.id.onboarding_container, locationFragment).addToBackStack((String) null).commit();
            fm.executePendingTransactions();

        }
        else
        {
            // Position 0 is the header, which maps to a null item. selectItem ignores it, but
            // getActivity().getSupportFragmentManager().popBackStackImmediate() still runs.
            selectItem((SpinnerItem) adapter.getItem(position - 1));
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }


}
