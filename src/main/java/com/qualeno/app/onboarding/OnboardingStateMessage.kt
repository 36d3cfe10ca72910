/*
 * Builds a horizontal progress row in code: the status text, a check image that starts hidden, and
 * a spinner 50 pixels high. OnboardBulbActivity appends one row per progress step. When the next
 * step begins, it calls showChecked on the previous row, which hides the spinner and shows the
 * done icon. With a null context, the text keeps its default color.
 */
package com.qualeno.app.onboarding

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.qualeno.lifx.R

class OnboardingStateMessage(context: Context?) : LinearLayout(context) {
    var textView: TextView = TextView(context)
    var checkedImage: ImageView = ImageView(context)
    var progress: ProgressBar = ProgressBar(context)

    init {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER_VERTICAL

        if (context != null) {
            textView.setTextColor(ResourcesCompat.getColor(context.resources, R.color.onboard_field_title_text, null))
        }

        checkedImage.visibility = View.GONE
        checkedImage.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

        progress.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 50)

        addView(textView)
        addView(checkedImage)
        addView(progress)
    }

    fun showChecked() {
        progress.visibility = View.GONE
        checkedImage.setImageResource(R.drawable.ic_done_white_24dp)
        checkedImage.visibility = View.VISIBLE
    }

}
