/*
 * Holds a header's title and title color as observable fields. Each assignment that changes a
 * value notifies data binding with that field's fixed id, 23 or 24.
 */
package com.qualeno.app.dashboard.item

import android.databinding.BaseObservable

import com.qualeno.app.dashboard.DataBindableObservableProperty
import com.qualeno.app.dashboard.OptionalDataBindableObservableProperty

class BindableHeaderProperties : BaseObservable() {

    /**
     * Casting null to String? makes the delegate's type nullable, so the title can be cleared
     * again.
     */
    private val titleProperty = OptionalDataBindableObservableProperty(null as String?, this, 23)
    var title by titleProperty
    private val titleColorProperty = DataBindableObservableProperty(0, this, 24)
    var titleColor by titleColorProperty

}
