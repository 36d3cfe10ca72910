/*
 * Observable state for a light group tile. Title, center image, status image flag and resource,
 * light colors, arc and count are delegates that notify data binding with a fixed id when a new
 * value differs from the old one. The label interface reads those delegates where they exist and
 * two plain fields otherwise, so the arrow stays VISIBLE and the background stays the live tile
 * drawable.
 */
package com.qualeno.app.dashboard.item

import android.databinding.BaseObservable
import android.view.View

import com.qualeno.app.dashboard.DataBindableObservableProperty
import com.qualeno.app.dashboard.OptionalDataBindableObservableProperty
import com.qualeno.lifx.R

class BindableLightGroupProperties : BaseObservable(), BindableLabelProperties {
    /**
     * The label getters read the current delegated values at call time, so they follow later
     * assignments to showStatusImage and statusImage.
     */
    override fun isActive() = showStatusImage
    override fun getTextColor() = statusImage
    override fun getBackgroundColor() = labelBackground
    override fun getVisibility() = showTileArrow

    private var showTileArrow = View.VISIBLE
    private var labelBackground = R.drawable.live_tile_background

    private val titleProperty = OptionalDataBindableObservableProperty(null as String?, this, 23)
    override fun getText() = title
    var title by titleProperty

    private val centerImageProperty = DataBindableObservableProperty(0, this, 3)
    var centerImage by centerImageProperty

    private val showStatusImageProperty = DataBindableObservableProperty(false, this, 19)
    var showStatusImage by showStatusImageProperty

    private val statusImageProperty = DataBindableObservableProperty(0, this, 21)
    var statusImage by statusImageProperty

    private val lightColorsProperty = DataBindableObservableProperty(emptyList<Int>(), this, 14)
    var lightColors by lightColorsProperty
    /**
     * Throws NoSuchElementException while lightColors is still the initial empty list.
     */
    val firstLightColor get() = lightColors.first()

    private val arcProperty = DataBindableObservableProperty(0f, this, 2)
    var arc by arcProperty

    /**
     * The count is held as text, starting as the string "0".
     */
    private val countProperty = DataBindableObservableProperty("0", this, 5)
    var count by countProperty
}
