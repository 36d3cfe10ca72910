/*
 * Onboarding stages, listed in the order the service advances through them; each name is broadcast
 * as a string, so renaming one changes what receivers see.
 */
package com.qualeno.lifx.onboarding;

public enum OnboardingState {
    Unstarted,
    ConnectingToDevice,
    ReceivingNetworks,
    ReconnectingToDevice,
    AccessPointMessageSent,
    AccessPointMessageAcknowledged,
    AccessPointMessageDeviceConnecting,
    AccessPointMessageDeviceConnected,
    DeviceConnected,
    ReconnectingWifi,
    Validating,
    Completed,
}
