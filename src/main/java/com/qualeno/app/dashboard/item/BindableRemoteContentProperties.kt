/*
 * Observable state for a remote-content tile. Title, light color and an optional image Uri notify
 * data binding when they change. The label interface is answered from private fields that nothing
 * here reassigns, so it reports inactive, zero text color and background, and an INVISIBLE arrow.
 */
package com.qualeno.app.dashboard.item

import android.databinding.BaseObservable
import android.net.Uri
import android.view.View

import com.qualeno.app.dashboard.DataBindableObservableProperty
import com.qualeno.app.dashboard.OptionalDataBindableObservableProperty

class BindableRemoteContentProperties : BaseObservable(), BindableLabelProperties {
    override fun getBackgroundColor() = labelBackground
    override fun isActive() = showStatusImage
    override fun getTextColor() = statusImage
    override fun getVisibility() = showTileArrow

    private var labelBackground: Int = 0
    private var showStatusImage: Boolean = false
    private var statusImage: Int = 0
    private var showTileArrow: Int = View.INVISIBLE

    private val titleProperty = OptionalDataBindableObservableProperty(null as String?, this, 23)
    var title by titleProperty
    override fun getText() = title

    private val lightColorProperty = DataBindableObservableProperty(0, this, 13)
    var lightColor by lightColorProperty

    /**
     * The image Uri starts as null, and the cast gives the delegate the type Uri?, so it can be
     * cleared back to null later.
     */
    private val imageUrlProperty = OptionalDataBindableObservableProperty(null as Uri?, this, 9)
    var imageUrl by imageUrlProperty
}
