/*
 * Runs a step-by-step showcase over views in parentView, one step per (view id, content text
 * resource) pair. Each showcase's hide callback calls showStep, which builds and shows the next
 * step unless dismiss was called. Hiding the last step records "day_dusk_info_shown" in default
 * shared preferences. startWalkthrough must run before isShowing or dismiss, since both read the
 * lateinit currentShowcaseView.
 */
package com.qualeno.app.daydusk

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.qualeno.lifx.R

class FeatureWalkthrough(private val activity: Activity, private val parentView: ViewGroup) {

    private var dismissed = false

    fun startWalkthrough(displayData: List<Pair<Int, Int>>) {
        dismissed = false
        // An empty list makes first() throw NoSuchElementException.
        helpTextData = displayData
        currentShowcaseView = buildShowcase(helpTextData.first())
    }

    fun dismiss() {
        if (isShowing()) {
            // Set before hide() so the hide callback's showStep does not open the next step. A
            // mid-walkthrough dismiss never marks the info shown.
            dismissed = true
            currentShowcaseView.hide()
        }
    }

    fun isShowing() : Boolean {
        return currentShowcaseView.isShowing()
    }

    private fun showStep(data: Pair<Int, Int>) {
        // indexOf returns the first equal pair, so a repeated pair restarts from its first
        // occurrence.
        val index = helpTextData.indexOf(data)
        if (index + 1 < helpTextData.size) {
            if (!dismissed) {
                val view = buildShowcase(helpTextData[index + 1])
                view.show()
            }
        }

        // Runs regardless of dismissed, so hiding the final step by any means records the
        // preference.
        if (index + 1 == helpTextData.size) {
            markInfoShown()
        }
    }

    private fun markInfoShown() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        val editor = sharedPref.edit()
        editor.putBoolean("day_dusk_info_shown", true)
        // commit writes synchronously on the calling thread.
        editor.commit()
    }

    lateinit var currentShowcaseView: ShowcaseView

    private fun buildShowcase(data: Pair<Int, Int>) : ShowcaseView {
        val lps = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        lps.addRule(RelativeLayout.CENTER_HORIZONTAL)
        lps.setMargins(24,24,24,24)
        val resources = activity.resources
        // Read from the laid-out view; before layout the width is 0, which gives
        // ComponentWalkthrough a 16 px radius.
        val circleWidth = parentView.findViewById<View>(data.first).width.toFloat()


        // Passing childCount as the index adds the showcase after every existing child, so it
        // draws on top of them.
        currentShowcaseView = ShowcaseView.Builder(activity).setParent(parentView, parentView.childCount)
                .setShowcaseDrawer(ComponentWalkthrough(resources, circleWidth))
                .setTarget(ViewTarget(parentView.findViewById<View>(data.first)))
                .setStyle(R.style.CustomShowcaseTheme)
                .hideOnTouchOutside().setContentText(data.second)
                .setShowcaseEventListener(object : SimpleShowcaseEventListener() {
                    override fun onShowcaseViewDidHide(showcaseView: ShowcaseView) {
                        super.onShowcaseViewDidHide(showcaseView)
                        showStep(data)
                    }

                }).build().apply { setButtonPosition(lps) }


        return currentShowcaseView

    }

    lateinit var helpTextData: List<Pair<Int, Int>>

}
