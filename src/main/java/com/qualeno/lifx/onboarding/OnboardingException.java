/*
 * Roots one family of failures, one subclass per onboarding step. A handler can catch them all as
 * OnboardingException or single out a step with instanceof. Being exceptions, they are
 * Serializable without further code.
 */
package com.qualeno.lifx.onboarding;

/**
 * Why onboarding a fresh device failed; OnboardingService broadcasts it (as a Serializable extra)
 * and the onboarding tasks hand it to their listeners.
 */
public class OnboardingException extends Exception {
    public OnboardingException() {
    }

    /**
     * Wraps a lower-level failure so its cause and stack trace go with it; the no-arg form carries
     * neither message nor cause.
     */
    public OnboardingException(Throwable cause) {
        super(cause);
    }

    /** The phone could not join the device's own network. */
    public static class DeviceConnectionException extends OnboardingException {
    }

    /** The device did not list the networks it sees. */
    public static class WifiListingFailedException extends OnboardingException {
    }

    /** The device listed no networks. */
    public static class NoWifiNetworksAvailableException extends OnboardingException {
    }

    /** The device could not join the chosen network with the password given. */
    public static class IncorrectPasswordException extends OnboardingException {
    }

    /** The phone could not join the chosen network again. */
    public static class ReconnectFailedException extends OnboardingException {
    }

    /** Neither success nor an error came back after the access point was sent. */
    public static class SetAccessPointTimeoutException extends OnboardingException {
    }
}
