/*
 * Fills a LightEntity slot with fixed values and no state: empty strings, LUID.NULL, no multizone
 * and no day and dusk.
 */
package com.qualeno.app.util;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;

/**
 * Stands in a list for a row whose light has gone: no name, the null id and no light target.
 */
public class PlaceholderEntity implements LightEntity {

    @Override
    public String getName() {
        return "";
    }

    @Override
    public LUID getId() {
        return LUID.NULL;
    }

    @Override
    public String getSelectorName() {
        return "";
    }

    @Override
    public LightTarget getLightTarget() {
        // Returns null, so code using a row's light target must check for null first.
        return null;
    }

    @Override
    public boolean getHasMultiZones() {
        return false;
    }

    @Override
    public boolean getDayDuskEnabled() {
        return false;
    }

    @Override
    public boolean getDayDuskEnabledOrInherited() {
        return false;
    }
}
