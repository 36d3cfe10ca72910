package com.qualeno.extensions

import com.qualeno.app.controller.views.BaseColorScrollBar
import com.qualeno.app.list.tiles.LiveTileButton

fun BaseColorScrollBar.scrollToFraction(fraction: Float) {
    // Deferred with post. Scroll-change dispatch is off only while the position is set, then
    // turned back on.
    post {
        setOnScrollChangedDispatchDisabled(true)
        var scrollYTo = fractionToScrollY(fraction)

        // Setting the scroll Y value to the current one does nothing, so tick the scroll bar
        // over a pixel in that case.
        if (scrollY == scrollYTo) scrollYTo++

        scrollY = scrollYTo
        gradient?.invalidate()
        setOnScrollChangedDispatchDisabled(false)
    }
}

fun LiveTileButton.setTileColor(color: Int) {
    setCircleColor(color)
    setImageColor(color)
}
