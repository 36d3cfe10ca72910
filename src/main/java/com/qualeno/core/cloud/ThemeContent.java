/*
 * Holds curated themes, custom themes and a colour palette, mapped by Gson from the keys curated,
 * custom and palette. A list stays null when its key is absent, and the setters keep the given
 * list reference.
 */
package com.qualeno.core.cloud;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ThemeContent {
    @SerializedName("curated")
    private List<ThemeItem> curatedThemes;
    @SerializedName("custom")
    private List<ThemeItem> customThemes;
    @SerializedName("palette")
    private List<FullColor> palette;

    public final List<ThemeItem> getCustomThemes() {
        return this.customThemes;
    }

    public final void setCustomThemes(List<ThemeItem> customThemes) {
        this.customThemes = customThemes;
    }

    public final List<ThemeItem> getCuratedThemes() {
        return this.curatedThemes;
    }

    public final void setCuratedThemes(List<ThemeItem> curatedThemes) {
        this.curatedThemes = curatedThemes;
    }

    public final List<FullColor> getPalette() {
        return this.palette;
    }

    public final void setPalette(List<FullColor> palette) {
        this.palette = palette;
    }
}
