/*
 * A click opens WifiPasswordDialog for the fragment with null in place of a chosen network, since
 * none of the listed ones was picked.
 */
package com.qualeno.app.onboarding;

import android.view.View;

/**
 * The help below the networks: enter a network that the list does not show.
 */
final class ConnectWifiFragment$2 implements View.OnClickListener {
	private final ConnectWifiFragment fragment;

	ConnectWifiFragment$2(final ConnectWifiFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		WifiPasswordDialog.showFor(this.fragment, null);
	}
}
