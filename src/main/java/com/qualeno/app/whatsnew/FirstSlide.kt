/*
 * Supplies the first What's New slide: the tile beam walkthrough title and description strings and
 * a raw video, with no image, so WhatsNewSlide plays the video.
 */
package com.qualeno.app.whatsnew

import com.qualeno.lifx.R

class FirstSlide : WhatsNewSlide() {

    override fun getTitle(): String {
        return resources.getString(R.string.tile_beam_walkthrough_title)
    }

    override fun getSubtitle(): String {
        return resources.getString(R.string.tile_beam_walkthrough_description)
    }

    override fun getVideoResource(): Int? {
        return R.raw.walkthrough_tile_beam
    }

    override fun getImageResource(): Int? {
        return null
    }
}
