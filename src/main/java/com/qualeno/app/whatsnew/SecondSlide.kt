/*
 * Supplies the second slide's title and description strings and a raw video resource; returning
 * null for the image keeps WhatsNewSlide on its video branch.
 */
package com.qualeno.app.whatsnew

import com.qualeno.lifx.R

class SecondSlide : WhatsNewSlide() {

    override fun getTitle(): String {
        return resources.getString(R.string.day_dusk_title)
    }

    override fun getSubtitle(): String {
        return resources.getString(R.string.whats_new_day_dusk)
    }

    override fun getVideoResource(): Int? {
        return R.raw.walkthrough1
    }

    override fun getImageResource(): Int? {
        return null
    }
}
