/*
 * Lists every page the control screen can show; reordering the constants changes the item ids the
 * pages get.
 */
package com.qualeno.app.controller

/**
 * The pages of the control screen. ControlPageAdapter uses the ordinal as the page's item id.
 */
enum class ControlTab {
    LIGHTS,
    COLORS,
    COMBINED_COLORS,
    WHITES,
    WHITE_ONLY,
    THEMES,
    EFFECTS,
    DAY_DUSK,
    UNREACHABLE
}
