/*
 * Callbacks that report connection loss, progress counts, cancellation, success, the detection,
 * connection, saving and failure of each target, and error text.
 */
package com.qualeno.app.onboarding;

/**
 * Listener for the progress of an onboarding.
 */
public interface OnboardingProcessorListener {
    public void onDisconnected();
    public void onProgress(int targetsRegistered);
    public void onCancelled();
    public void onSucceeded();
    public void onTargetDetected(OnboardingTarget target);
    public void onTargetConnected(OnboardingTarget target);
    public void onTargetSaved(OnboardingTarget target);
    public void onTargetFailed(OnboardingTarget target);
    public void onError(final String errorMessage);
}
