/*
 * Holds the observable values that a schedule tile binds to: title, light colour, operation,
 * target name, heading text and am/pm text. Each is a delegated property on a BaseObservable. The
 * label interface methods return fixed values, so the tile is always visible and inactive and uses
 * the live tile background.
 */
package com.qualeno.app.dashboard.item

import android.databinding.BaseObservable
import android.view.View
import com.qualeno.app.dashboard.DataBindableObservableProperty
import com.qualeno.app.dashboard.OptionalDataBindableObservableProperty
import com.qualeno.lifx.R

class BindableScheduleProperties : BaseObservable(), BindableLabelProperties {

    /**
     * Fixed values, as in BindableSceneProperties: a schedule tile is never active and always uses
     * the live tile background.
     */
    override fun isActive() = false
    override fun getBackgroundColor() = R.drawable.live_tile_background
    override fun getVisibility() = View.VISIBLE
    override fun getTextColor() = 0

    var title: String? by OptionalDataBindableObservableProperty<String?>(null, this, 23)
    /**
     * The label text is the title itself, so a value assigned to title is also what the label
     * interface reports.
     */
    override fun getText() = title

    var lightColor: Int by DataBindableObservableProperty(0, this, 13)

    var operation: String? by OptionalDataBindableObservableProperty<String?>(null, this, 15)

    var targetName: String? by OptionalDataBindableObservableProperty<String?>(null, this, 22)

    var headingText: String? by OptionalDataBindableObservableProperty<String?>(null, this, 6)

    var amPmText: String? by OptionalDataBindableObservableProperty<String?>(null, this, 1)

}
