package com.qualeno.app.util;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener that does nothing unless a callback is overridden.
 */
public abstract class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
