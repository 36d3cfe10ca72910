/*
 * Animates a view's background from its present solid colour to a new one.
 */
package com.qualeno.app.util;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * Fades a view's background colour.
 */
public final class ColorAnimator {

    private ColorAnimator() {
    }

    /**
     * Fades from the current background colour (black if it has none) to color over duration ms.
     */
    public static void animate(View view, int color, int duration) {
        // Only a ColorDrawable background is read; any other or absent background starts the fade
        // from opaque black.
        int from = view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0xFF000000;
        // ObjectAnimator calls the view's setBackgroundColor each frame, with ArgbEvaluator
        // blending the channels.
        ObjectAnimator animator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), from, color);
        animator.setDuration(duration);
        animator.start();
    }
}
