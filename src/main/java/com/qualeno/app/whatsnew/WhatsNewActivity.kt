/*
 * Registers the two slides in order, first then second, and finishes with RESULT_OK when done is
 * pressed.
 */
package com.qualeno.app.whatsnew

import android.os.Bundle

class WhatsNewActivity(): WhatsNewAdapter(){

    override fun setupPages(bundle: Bundle?) {
        addFragment(FirstSlide(), applicationContext)
        addFragment(SecondSlide(), applicationContext)
    }

    override fun onDonePressed2() {
        finishWithResult()
    }

}
