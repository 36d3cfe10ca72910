package com.qualeno.core.model.daydusk;

/**
 * Default values for a day/dusk segment. Fade-in duration is boxed, so it may be null.
 */
public interface ISegmentDefaultProperties {
    public int getKelvin();
    public float getBrightness();
    public String getStartTime();
    public Integer getFadeInDuration();
    public String getTag();
}
