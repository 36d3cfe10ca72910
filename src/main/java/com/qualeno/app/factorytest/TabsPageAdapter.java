/*
 * A two-tab pager shows an HSBK fragment and an RGBW fragment. The constructor creates both
 * fragments once and gives them one shared Bundle that holds the MAC address under HSBKFragment's
 * key. getItem returns those same instances, and the titles array sets the page count and the
 * titles.
 */
package com.qualeno.app.factorytest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabsPageAdapter extends FragmentPagerAdapter {

    private String[] titles = new String[] { "HSBK", "RGBW" };
    private HSBKFragment hsbkFragment = null;
    private RGBWFragment rgbwFragment = null;

    public TabsPageAdapter(FragmentManager fm, String macAddress) {
        super(fm);

        // Bundle
        Bundle bundle = new Bundle();
        // macAddress may be null; RGBWFragment then binds its own listeners in onResume.
        bundle.putString(HSBKFragment.Companion.getENTITY_KEY(), macAddress);

        // HSBK Fragment
        hsbkFragment = new HSBKFragment();
        hsbkFragment.setArguments(bundle);

        // RGBW Fragment
        rgbwFragment = new RGBWFragment();
        rgbwFragment.setArguments(bundle);
    }

    public HSBKFragment getHsbkFragment() {
        return hsbkFragment;
    }

    public RGBWFragment getRgbwFragment() {
        return rgbwFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0–1 throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public Fragment getItem(int index) {

        // An index other than 0 or 1 returns null.
        Fragment fragment = null;

        if (index == 0)
            fragment = hsbkFragment;
        else if (index == 1)
            fragment = rgbwFragment;

        return fragment;
    }

    @Override
    public int getCount() {

        return titles.length;
    }
}
