/*
 * Passes the target's light collection straight through, adding no checks of its own.
 */
package com.qualeno.lifx.util;

import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightTarget;

public final class LightUtil {
    public static LightCollection getLights(LightTarget target) {
        return target.getLights();
    }
}
