/*
 * Each callback returns at once without doing anything, so a finish or page change requested
 * through it has no effect.
 */
package com.qualeno.app.onboarding;

import android.app.Fragment;

/**
 * No-op callbacks used while the fragment is not attached to an activity.
 */
final class ConnectWifiFragment$1 implements ConnectWifiFragment$Callbacks {
	@Override
	public final void onFinishWithoutLocation() {
	}

	@Override
	public final void showFragment(final Fragment fragment) {
	}

	@Override
	public final void previousPage() {
	}
}
