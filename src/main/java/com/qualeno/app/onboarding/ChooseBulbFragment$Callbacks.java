/*
 * Contract the host activity implements for ChooseBulbFragment: it prepares the list, supplies the
 * device adapter, and receives device selection and navigation requests.
 */
package com.qualeno.app.onboarding;

import android.app.Fragment;

import com.qualeno.app.onboarding.adapters.DeviceAdapter;
import com.qualeno.lifx.onboarding.FreshDevice;

public interface ChooseBulbFragment$Callbacks {
	void prepareListView();
	DeviceAdapter getAdapter();
	void onDeviceSelected(ChooseBulbFragment fragment, FreshDevice freshDevice);
	void showFragment(Fragment fragment);
}
