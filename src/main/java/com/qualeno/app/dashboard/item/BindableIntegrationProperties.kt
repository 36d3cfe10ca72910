/*
 * Observable state for an integration tile. Title, light color and image resource notify data
 * binding when they change. The label interface is answered from private fields that nothing here
 * reassigns, so it always reports inactive, zero for text color and background, and INVISIBLE for
 * the arrow.
 */
package com.qualeno.app.dashboard.item

import android.databinding.BaseObservable
import android.view.View

import com.qualeno.app.dashboard.DataBindableObservableProperty
import com.qualeno.app.dashboard.OptionalDataBindableObservableProperty

class BindableIntegrationProperties : BaseObservable(), BindableLabelProperties {
    override fun isActive() = showStatusImage
    override fun getTextColor() = statusImage
    override fun getBackgroundColor() = labelBackground
    override fun getVisibility() = showTileArrow

    private var showStatusImage: Boolean = false
    private var statusImage: Int = 0
    private var labelBackground: Int = 0
    private var showTileArrow: Int = View.INVISIBLE

    private val titleProperty = OptionalDataBindableObservableProperty(null as String?, this, 23)
    /**
     * Returns the delegated title, so it is null until a title is set.
     */
    override fun getText() = title
    var title by titleProperty

    private val lightColorProperty = DataBindableObservableProperty(0, this, 13)
    var lightColor by lightColorProperty

    private val imageResourceProperty = DataBindableObservableProperty(0, this, 8)
    var imageResource by imageResourceProperty
}
