/*
 * Round image view for tiles. setCircleColor paints an oval background whose white stroke depends
 * on active. Both image setters load through Picasso, resized to a square of the tile width from
 * ExperimentalLightsGridFragment and cropped by CircleTransform. animateScale runs a three-second
 * linear scale about the view's centre and keeps the end state.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import com.qualeno.app.dashboard.ExperimentalLightsGridFragment
import com.qualeno.app.util.CircleTransform
import com.qualeno.lifx.R
import com.squareup.picasso.Picasso

open class CircleImageView : AppCompatImageView {
    var active: Boolean = false

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    fun setCircleColor(color: Int) {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(color)
        gradientDrawable.shape = GradientDrawable.OVAL
        // active is read only here, so changing it shows no ring change until setCircleColor is
        // called again.
        if (active) {
            gradientDrawable.setStroke(4, Color.WHITE)
        } else {
            gradientDrawable.setStroke(0, Color.WHITE)
        }
        background = gradientDrawable
    }

    /**
     * Resource images are routed through Picasso with the same resize and crop instead of being
     * set directly, so they appear asynchronously.
     */
    override fun setImageResource(resId: Int) {
        val width = ExperimentalLightsGridFragment.getTileWidth(context)
        Picasso.with(context).load(resId)
                .resize(width.toInt(), width.toInt())
                .transform(CircleTransform())
                .into(this)
    }

    fun animateScale(fromXY: Float, toXY: Float) {
        val anim = ScaleAnimation(fromXY, toXY, fromXY, toXY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        // Keeps the final scale after the animation ends instead of snapping back.
        anim.fillAfter = true
        anim.duration = (3 * 1000).toLong() // animation duration in millisecond
        anim.interpolator = LinearInterpolator() // animation interpolator
        startAnimation(anim) // start animation
    }

    fun setImagePath(imagePath: String) {
        val width = ExperimentalLightsGridFragment.getTileWidth(context)

        Picasso.with(context).load(imagePath)
                .resize(width.toInt(), width.toInt())
                .placeholder(R.drawable.circle_gray)
                .transform(CircleTransform())
                .into(this)
    }
}
