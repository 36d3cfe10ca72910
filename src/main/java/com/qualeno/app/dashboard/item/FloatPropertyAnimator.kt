/*
 * Pairs an ObjectAnimator with the value it ends on, so callers can read the final value without
 * asking the animator. create animates the property from originalValue to targetValue over
 * duration milliseconds and keeps the animator's default interpolator when none is passed.
 */
package com.qualeno.app.dashboard.item

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.util.Property
import android.view.animation.Interpolator

class FloatPropertyAnimator(val animator: ValueAnimator, val targetValue: Float) {
  companion object {
    fun <T> create(view: T, property: Property<T, Float>, originalValue: Float, targetValue: Float, duration: Int, interpolator: Interpolator? = null): FloatPropertyAnimator {
      val animator = ObjectAnimator.ofFloat(view, property, originalValue, targetValue)
      animator.duration = duration.toLong()
      interpolator?.let { animator.interpolator = it }
      return FloatPropertyAnimator(animator, targetValue)
    }
  }
}
