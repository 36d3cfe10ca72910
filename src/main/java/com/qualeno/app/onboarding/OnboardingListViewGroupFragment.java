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
        return a(R.string.onboarding_group_heading);
    }

    @Override
    public String getSubHeading()
    {
        return a(R.string.onboarding_group_sub_heading);
    }


    @Override
    protected void selectItem(SpinnerItem item)
    {
        if ((item != null) && (o() instanceof ListViewResult))
        {
            OnboardingTarget target = ((ListViewResult) o()).getTarget();
            target.setGroupName(item.getName());
            target.setGroupId(new LUID(item.getLuid()));
        }
    }


    @Override
    public void a(ListView listView, View view, int position, long id)
    {
        // The last row is the "Other..." entry that the base class appends.
        if (position == adapter.getCount() - 1)
        {

            CustomGroupFragment locationFragment = new CustomGroupFragment();

            FragmentManager fm = o().f();
            fm.a().b(com.qualeno.app.R.id.onboarding_container, locationFragment).a((String) null).d();
            fm.b();

        }
        else
        {
            // Position 0 is the header, which maps to a null item. selectItem ignores it, but
            // o().f().d() still runs.
            selectItem((SpinnerItem) adapter.getItem(position - 1));
            o().f().d();
        }
    }


}
