/*
 * Declares what callers read from a set of lights: power state, colours, members and capability
 * checks. It also covers listener registration and a flag, readable and settable, for an app
 * effect that is running.
 */
package com.qualeno.core.entity;

import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;

import java.util.List;

public interface LightTarget {


    PowerState getPowerState();

    HSBKColor getColor();

    HSBKColor getColorExtractHue();

    HSBKColor getColorExtractKelvin();

    Light getFirstLight();

    LightCollection getLights();

    List<LUID> getMembers();

    void addListener(Light.LightListener lightListener);

    void removeListener(Light.LightListener lightListener);

    boolean hasSupport(DeviceCapabilities deviceCapability);

    boolean getHasDeviceChain();
    boolean getHasMultiZones();
    boolean getHasMultiZonesForEffects();
    boolean getAppEffectRunning();
    public void setAppEffectRunning(boolean runningEffect);
}
