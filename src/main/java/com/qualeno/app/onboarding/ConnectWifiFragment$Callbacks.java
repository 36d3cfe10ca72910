/*
 * Three calls into the host: finishing without a location, showing a given fragment, and returning
 * to the previous page.
 */
package com.qualeno.app.onboarding;

import android.app.Fragment;

/**
 * Must be implemented by the hosting activity, or onAttach throws. Written from ConnectWifiFragment.
 */
public interface ConnectWifiFragment$Callbacks {
	void onFinishWithoutLocation();
	void showFragment(Fragment fragment);
	void previousPage();
}
