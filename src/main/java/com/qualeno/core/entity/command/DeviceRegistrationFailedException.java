package com.qualeno.core.entity.command;

/**
 * Thrown whenever device registration fails.
 */
public final class DeviceRegistrationFailedException extends Exception {
}
