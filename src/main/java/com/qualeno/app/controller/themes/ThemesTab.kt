/*
 * Shows the themes grid for the bound light target and applies a tapped theme to it. On bind it
 * loads themes from the client, using the unauthenticated list for virtual targets. It also links
 * the solid and blend buttons to a shared style value. A grid tap plays a flash animation, applies
 * the theme with the current style and sends an analytics event. All subscriptions are captured in
 * disposables.
 */
package com.qualeno.app.controller.themes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ListAdapter

import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.R
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlDialogFragment
import com.qualeno.app.dashboard.ExperimentalLightsGridFragment
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.entity.command.ThemeApplicationStyle
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.ItemClickInfo
import com.qualeno.extensions.applyTheme
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.isVirtual
import com.qualeno.extensions.itemClickToObservable
import com.qualeno.extensions.screenWidth

import kotlinx.android.synthetic.main.themes_tab.*

class ThemesTab : AbstractTabFragment() {

    // Stays empty until onLightBound replaces it with the themes for the current target.
    private var themes: List<Theme> = mutableListOf()
    private val screenName = "Themes Screen"
    private val category ="Themes"
    private val action = "Applied Theme"

    override fun onLightBound() {
        val lightTarget = lightTarget
        val activity = context
        // Without both a target and a context nothing is loaded or wired.
        if (lightTarget != null && activity != null) {
            themes = if (lightTarget.isVirtual) {
                // A null client, or a null theme list, leaves the grid empty.
                this.client?.unauthenticatedThemes?.map { Theme(it) } ?: emptyList()
            } else {
                this.client?.themes?.map { Theme(it) } ?: emptyList()
            }

            val solidButton = solid_button
            val blendButton = blend_button
            setRelatedViewsVisibility(listOf(mode_indicator_theme, solidButton, blendButton))
            // Captured by all three subscriptions. Solid sets SPREAD, blend sets BLEND, and a grid
            // tap reads whichever value is current at tap time, starting at BLEND.
            var style = ThemeApplicationStyle.BLEND
            solidButton.clickToObservable()
                    .subscribe {
                        setBound(true)
                        style = ThemeApplicationStyle.SPREAD
                    }
                    .captureIn(disposables)

            blendButton.clickToObservable()
                    .subscribe {
                        setBound(false)
                        style = ThemeApplicationStyle.BLEND
                    }
                    .captureIn(disposables)
            grid.adapter = GridThemeAdapter(activity, themes)
            grid.itemClickToObservable()
                    .subscribe {
                        setBounceAnimation(it)
                        // Requires each item view's tag to be a Theme; any other tag throws
                        // ClassCastException.
                        val theme = it.view.tag as Theme
                        val id = entityId
                        theme.applyTheme(id, lightTarget, activity, style)
                        // The event label is analyticsTitle, which is "" when the cloud theme had
                        // none.
                        LifxApplication.getAnalytics(this.activity?.application as? AnalyticsApplication).sendEvent(screenName, category, action, theme.analyticsTitle)
                    }
                    .captureIn(disposables)

            this.activity?.let {
                // Tablets base the column count on the shared dialog width, other devices on the
                // screen width, both scaled by display density.
                grid.setNumColumns(ExperimentalLightsGridFragment.calculateSpanCount(activity, if (DisplayUtil.isTablet(activity)) ControlDialogFragment.sharedDialogWidth else it.screenWidth(), resources.displayMetrics.density))
            }
        }
    }

    // True marks solid as selected and false marks blend; the indicator, guideline and space ids
    // tell updateToggleLayout what to move.
    private fun setBound(bound: Boolean) {
        val layout = themes_constraint_layout
        val solidButton = solid_button
        val blendButton = blend_button
        updateToggleLayout(bound, layout, com.qualeno.lifx.R.id.mode_indicator_theme, R.id.themes_guideline, R.id.themes_space, solidButton, blendButton)
    }

    private fun setBounceAnimation(itemClickInfo: ItemClickInfo<ListAdapter>){
        val autoView = grid
        // Passes the clicked view as convertView so the adapter can reuse it, then finds its
        // whiteFlash image.
        val whiteFlashView = autoView.adapter.getView(itemClickInfo.position, itemClickInfo.view, grid).findViewById<ImageView>(R.id.whiteFlash)

        // The flash image is visible only while the animation runs and is hidden when it ends.
        val listener = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                whiteFlashView.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                whiteFlashView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        }
        val anim = AnimationUtils.loadAnimation(context, com.qualeno.lifx.R.anim.theme_bounce_effect_alpha)
        whiteFlashView.animation = anim
        // The listener goes on the same Animation object just assigned to the view.
        whiteFlashView.animation.setAnimationListener(listener)
    }

    // Nothing is torn down here; the subscriptions remain held in disposables.
    override fun onLightUnbound() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.qualeno.lifx.R.layout.themes_tab, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
