/*
 * A CircleImageView whose circle color follows an HSBK color: setting color stores it and passes
 * it through ColorUtil.hsbkToColor with the fixed arguments 0.15f and 1f into setCircleColor.
 */
package com.qualeno.app.controller.themes

import android.content.Context
import android.util.AttributeSet
import com.qualeno.app.controller.views.CircleImageView
import com.qualeno.app.util.ColorUtil
import com.qualeno.core.model.HSBKColor

open class HSBKCircleView : CircleImageView {

    var color: HSBKColor? = null
        set(color) {
            field = color
            setCircleColor(ColorUtil.hsbkToColor(color, 0.15f, 1f))
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
}
