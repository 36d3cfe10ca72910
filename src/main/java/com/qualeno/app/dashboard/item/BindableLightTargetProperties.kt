package com.qualeno.app.dashboard.item

import android.databinding.BaseObservable

import com.qualeno.app.dashboard.DataBindableObservableProperty
import com.qualeno.app.dashboard.OptionalDataBindableObservableProperty

/**
 * The observable properties for the light target.
 */
class BindableLightTargetProperties : BaseObservable(), BindableLabelProperties {
    /**
     * The label values map onto observable properties, so label changes notify ids 19, 21, 12 and
     * 20.
     */
    override fun isActive() = showStatusImage
    override fun getTextColor() = statusImage
    override fun getBackgroundColor() = labelBackground
    override fun getVisibility() = showTileArrow

    /**
     * Replacing an animator cancels the previous one's running animation. Assigning null just
     * cancels it.
     */
    var animator: FloatPropertyAnimator? = null
        set(value) { field?.animator?.cancel(); field = value }
    var secondaryAnimator: FloatPropertyAnimator? = null
        set(value) { field?.animator?.cancel(); field = value }

    /**
     * The arc starts at this sentinel so it can be told apart from any real arc value.
     */
    val unsetValue = -1.0f
    /**
     * colorOverride, arrowMode and the animators are plain fields, so changing them triggers no
     * binding notification.
     */
    var colorOverride: Int? = null

    var arrowMode = 4

    private val initialDiscoveryProperty = DataBindableObservableProperty(false, this, 10)
    var initialDiscovery by initialDiscoveryProperty

    private val initialDiscoveryStateProperty = DataBindableObservableProperty(0f, this, 11)
    /**
     * An animation value that indicates the current state of all label discovery
     * animations
     */
    var initialDiscoveryState by initialDiscoveryStateProperty

    private val titleProperty = OptionalDataBindableObservableProperty(null as String?, this, 23)
    override fun getText() = title
    var title by titleProperty

    private val centerImageProperty = DataBindableObservableProperty(0, this, 3)
    /**
     * Sets the resource drawable associated with the center icon for the light tile
     */
    var centerImage by centerImageProperty

    private val showStatusImageProperty = DataBindableObservableProperty(false, this, 19)
    /**
     * Flag used to indicate whether the status image should be visible or not
     */
    var showStatusImage by showStatusImageProperty

    private val statusImageProperty = DataBindableObservableProperty(0, this, 21)
    /**
     * Sets the status image resource associated with the light tile
     */
    var statusImage by statusImageProperty

    private val circleColorProperty = DataBindableObservableProperty(0, this, 4)
    var circleColor by circleColorProperty

    private val lightColorsProperty = DataBindableObservableProperty(emptyList<Int>(), this, 14)
    var lightColors: List<Int> by lightColorsProperty
    /**
     * Throws NoSuchElementException while lightColors is empty, which is its initial value.
     */
    val firstLightColor get() = lightColors.first()

    private val arcProperty = DataBindableObservableProperty(unsetValue, this, 2)
    var arc by arcProperty

    private val labelBackgroundProperty = DataBindableObservableProperty(0, this, 12)
    /**
     * Sets the background drawable associated with the status label.
     */
    var labelBackground by labelBackgroundProperty

    private val showTileArrowProperty = DataBindableObservableProperty(0, this, 20)
    /**
     * Flag used to indicate whether the arrow icon should be visible or not
     */
    var showTileArrow by showTileArrowProperty
}
