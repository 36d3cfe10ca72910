/*
 * Binds the pager view into OnboardingActivity.pager as a required view; reset nulls it again.
 */
package com.qualeno.app.onboarding;

import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import com.qualeno.lifx.R;

public class OnboardingActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, OnboardingActivity target, Object source) {
        target.pager = (ViewPager) finder.findRequiredView(source, R.id.pager, "field \'pager\'");
    }

    public static void reset(OnboardingActivity target) {
        target.pager = null;
    }
}
