package com.qualeno.app.dashboard.item

import android.databinding.BaseObservable
import android.view.View
import com.qualeno.app.dashboard.DataBindableObservableProperty
import com.qualeno.app.dashboard.OptionalDataBindableObservableProperty
import com.qualeno.lifx.R

class BindableSceneProperties : BaseObservable(), BindableLabelProperties {

    /**
     * These overrides are fixed vals, so a scene tile is never active and always uses the live
     * tile background.
     */
    override val textColor: Int = 0
    override val backgroundColor: Int = R.drawable.live_tile_background
    override val active: Boolean = false
    override val visibility: Int = View.VISIBLE

    override var title: String? by OptionalDataBindableObservableProperty<String>(null, this, 23)

    var lightColor: Int by DataBindableObservableProperty(0, this, 13)

    var imagePath: String? by OptionalDataBindableObservableProperty<String>(null, this, 7)
}
