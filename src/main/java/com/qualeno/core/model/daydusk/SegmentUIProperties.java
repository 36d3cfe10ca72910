/*
 * Provides a segment's icon, icon color and label, each as an int.
 */
package com.qualeno.core.model.daydusk;

public interface SegmentUIProperties {
    public int getIcon();
    public int getIconColor();
    public int getLabel();
}
