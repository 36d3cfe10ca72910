/*
 * Pages implement all four calls; onShown passes the hosting OnboardingActivity itself, and
 * onClientBound passes the Client once binding has finished.
 */
package com.qualeno.app.onboarding;

import com.qualeno.core.Client;

/**
 * A page of OnboardingActivity that is told when it is shown and when the client is bound, gets
 * the back key first (true: handled) and hides its keyboard when it is left.
 */
public interface OnboardingActivityListener {
    void hideKeyboard();

    boolean handleBack();

    void onShown(OnboardingActivity activity);

    void onClientBound(Client client);
}
