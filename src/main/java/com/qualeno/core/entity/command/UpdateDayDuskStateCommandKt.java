package com.qualeno.core.entity.command;

import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.model.PowerState;

public final class UpdateDayDuskStateCommandKt {

  /**
   * Returns {@link PowerState#OFF} if any reachable light of the target is powered off, otherwise
   * {@link PowerState#ON}.
   */
  static final PowerState getPowerStateOfReachable(final LightTarget target) {
    Iterable<Light> lights = (Iterable<Light>) target.getLights();
    // Starting at ON means an empty target, or one with no reachable lights, yields ON.
    // Powered-off lights that are unreachable never count.
    PowerState state = PowerState.ON;
    for (Light light : lights) {
      if (light.getReachability().isReachable() && light.getPowerState() == PowerState.OFF) {
        state = PowerState.OFF;
      }
    }
    return state;
  }
}
