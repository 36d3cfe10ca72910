package com.qualeno.app.dashboard.item

import android.databinding.BaseObservable
import android.view.View
import com.qualeno.app.dashboard.DataBindableObservableProperty
import com.qualeno.app.dashboard.OptionalDataBindableObservableProperty
import com.qualeno.lifx.R

class BindableSceneProperties : BaseObservable(), BindableLabelProperties {

    /**
     * These overrides return fixed values, so a scene tile is never active and always uses the live
     * tile background.
     */
    override fun getTextColor() = 0
    override fun getBackgroundColor() = R.drawable.live_tile_background
    override fun isActive() = false
    override fun getVisibility() = View.VISIBLE

    var title: String? by OptionalDataBindableObservableProperty<String?>(null, this, 23)
    override fun getText() = title

    var lightColor: Int by DataBindableObservableProperty(0, this, 13)

    var imagePath: String? by OptionalDataBindableObservableProperty<String?>(null, this, 7)
}
