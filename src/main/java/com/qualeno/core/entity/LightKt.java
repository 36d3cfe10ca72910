/*
 * Decides whether two MultiZoneDevice values match by comparing height, width, supported frame
 * buffer count and user positioning. The public method only forwards to the private comparison.
 * Positioning matches when x, y and the gravity vector all match.
 */
package com.qualeno.core.entity;

public final class LightKt {

    public static final boolean access$equalTo(MultiZoneDevice receiver, MultiZoneDevice multiZoneDevice) {
        return equalTo(receiver, multiZoneDevice);
    }

    private static final boolean equalTo(MultiZoneDevice receiver, MultiZoneDevice multiZoneDevice) {
        return (receiver.getHeight() == multiZoneDevice.getHeight() && receiver.getWidth() == multiZoneDevice.getWidth() && (receiver.getSupportedFrameBufferCount() == multiZoneDevice.getSupportedFrameBufferCount() && equalTo(receiver.getUserPositioning(), multiZoneDevice.getUserPositioning())));
    }

    private static final boolean equalTo(TileDeviceUserPositioning receiver, TileDeviceUserPositioning tileDeviceUserPositioning) {
        // Gravity vectors are compared with !=, not with equals.
        return (receiver.getXPosition() != tileDeviceUserPositioning.getXPosition() || receiver.getYPosition() != tileDeviceUserPositioning.getYPosition() || receiver.getGravityVector() != tileDeviceUserPositioning.getGravityVector()) == false;
    }
}
