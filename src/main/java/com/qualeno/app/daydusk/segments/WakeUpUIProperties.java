/*
 * Supplies fixed Android resource ids for the wake-up segment's icon, icon tint and label through
 * the SegmentUIProperties getters; the ids are set once in the constructor and never change
 * afterwards.
 */
package com.qualeno.app.daydusk.segments;

import com.qualeno.core.model.daydusk.SegmentUIProperties;
import com.qualeno.lifx.R;

public final class WakeUpUIProperties implements SegmentUIProperties {

    private final int iconRes;
    private final int iconColorRes;
    private final int labelRes;

    /**
     * Each getter returns the id stored here, so changing a resource means editing only this
     * constructor.
     */
    public WakeUpUIProperties() {
        this.iconRes = R.drawable.ic_wakeup;
        this.iconColorRes = R.color.wakeup_button;
        this.labelRes = R.string.display_name_wake_up_segment;
    }

    @Override
    public int getIcon() {
        return iconRes;
    }

    @Override
    public int getIconColor() {
        return iconColorRes;
    }

    @Override
    public int getLabel() {
        return labelRes;
    }
}
