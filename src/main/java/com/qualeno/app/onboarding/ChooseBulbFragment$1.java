/*
 * Empty bulb-chooser callbacks: every method does nothing and getAdapter returns null.
 * ChooseBulbFragment keeps one shared instance as its callbacks until an activity is attached.
 */
package com.qualeno.app.onboarding;

import android.app.Fragment;

import com.qualeno.app.onboarding.adapters.DeviceAdapter;
import com.qualeno.lifx.onboarding.FreshDevice;

/**
 * No-op callbacks used until the fragment is attached to an activity.
 */
final class ChooseBulbFragment$1 implements ChooseBulbFragment$Callbacks {
	@Override
	public final void prepareListView() {
	}

	@Override
	public final DeviceAdapter getAdapter() {
		return null;
	}

	@Override
	public final void onDeviceSelected(
			final ChooseBulbFragment chooseBulbFragment,
			final FreshDevice freshDevice) {
	}

	@Override
	public final void showFragment(final Fragment fragment) {
	}
}
