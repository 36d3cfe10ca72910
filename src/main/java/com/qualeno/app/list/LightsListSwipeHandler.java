/*
 * Drives the swipe-to-fade gesture on a light row. While a row is dragged, onSwipeUpdate slides
 * its draggable part and shows a label with the fade time for that swipe distance, or the reason
 * the light cannot fade. When the swipe ends, onSwipeEnd turns the light off over that fade time
 * if the swipe went far enough, then resetView animates the row back. Both swipe methods find the
 * light through the adapter field and turn distance into time through durationForSwipe, so the
 * label shown and the fade applied agree for the same fraction.
 */
package com.qualeno.app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.SwipeExpandableListTouchListener$SwipeHandler;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.util.MathUtil;
import com.qualeno.lifx.R;
import com.qualeno.lifx.effects.ReactiveEffectService;

/** Handler that determines how to respond to a swipe on a light item in the list. */
public class LightsListSwipeHandler implements SwipeExpandableListTouchListener$SwipeHandler {

    /**
     * Set from outside and may be null. When it is null, a swipe end only resets the row and the
     * update shows the unreachable message.
     */
    LightsListAdapter adapter;

    @Override
    public final void onSwipeEnd(final View item, final float fraction) {
        // The fraction is not clamped here because durationForSwipe already maps anything under
        // 0.30 to 0 and anything from 0.90 up to the one-hour maximum.
        final long duration = durationForSwipe(fraction);
        // A zero duration means the swipe stopped short of the first threshold, so the light is
        // left untouched.
        if (duration > 0 && this.adapter != null) {
            final LightEntity light = this.adapter.getLightForView(item);
            if (light != null) {
                final Context context = item.getContext();
                // Analytics get the duration in whole seconds, e.g. 120000 ms is logged as 120.
                LifxApplication.getAnalytics(context).trackEvent("Slide to fade out",
                        light, new Object[] {"duration", duration / 1000});
                // Any reactive effect on this light is asked to stop before the fade-off is
                // requested.
                ReactiveEffectService.sendStopRequest(context, null, light, false);

                light.getLightTarget().updatePowerState(PowerState.OFF, duration);
            }
        }

        // Restore the views.
        resetView(item);
    }

    @Override
    public final void onSwipeUpdate(final View item, final float fraction) {
        // Overshoot or a backward drag is clamped to 0..1, so the row never moves past its own
        // width or to the left.
        final float clampedFraction = MathUtil.clamp(fraction, 0f, 1f);

        final boolean canSwipe;
        final boolean canDisplay;
        final boolean fadeUnsupported;
        // Without an adapter, canDisplay is false, so the row shows the unreachable message
        // instead of a fade label.
        if (this.adapter == null) {
            canSwipe = true;
            canDisplay = false;
            fadeUnsupported = false;
        } else {
            final LightEntity light = this.adapter.getLightForView(item);
            canSwipe = light != null && DisplayUtil.isPoweredOn(light.getLightTarget());
            canDisplay = DisplayUtil.isReachable(light);
            fadeUnsupported = light != null && DisplayUtil.isFadeUnsupported(light.getLightTarget());
        }

        final View draggable = ButterKnife.findById(item, R.id.draggable);
        if (draggable == null) return;

        draggable.setBackgroundResource(R.drawable.bg_list_item_lights_solid);
        final int width = draggable.getWidth();
        // For example, a 1000 px wide row at fraction 0.5 slides 500 px.
        final int offset = (int) (width * clampedFraction);
        draggable.setTranslationX(offset);

        final TextView dragText = (TextView)ButterKnife.findById(item, R.id.drag_text);
        if (dragText == null) return;

        if (canSwipe && canDisplay && !fadeUnsupported) {
            // The label sits left of the moved part, so its right edge tracks the draggable's left
            // edge.
            dragText.setTranslationX(offset - dragText.getWidth());
            final Context context = dragText.getContext();
            final long duration = durationForSwipe(clampedFraction);
            final String text;
            // Worked labels: fraction 0.5 gives 20000 ms, shown as 20 seconds; 0.7 gives 120000,
            // which is over 60000, so it is shown as 2 minutes; exactly 60000 still reads as 60
            // seconds.
            if (duration == 0) {
                text = "";
            } else if (duration <= 60 * 1000) {
                text = context.getString(R.string.list_fade_secs, duration / 1000);
            } else {
                text = context.getString(R.string.list_fade_mins, duration / (60 * 1000));
            }
            dragText.setText(text);
            dragText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else {
            dragText.setTranslationX(0);
            // Checked in priority order (off, then unreachable, then fade unsupported), and only
            // the first failing reason is shown.
            if (!canSwipe) {
                dragText.setText(R.string.swipe_already_off);
            } else if (!canDisplay) {
                dragText.setText(R.string.swipe_already_unreachable);
            } else if (fadeUnsupported) {
                dragText.setText(R.string.swipe_fade_not_supported);
            }
            dragText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        // The dark backing fades as the swipe nears the first threshold: fully opaque (255) at 0,
        // 127 at 0.15, and from 0.30 on the value goes negative and Math.max clamps it to 0.
        final int dragAlpha = (int)(255f * (1f - (clampedFraction / 0.3f)));
        dragText.setBackgroundColor(Color.argb(Math.max(0, dragAlpha), 0,0,0));
        dragText.setVisibility(View.VISIBLE);

        // The row shows orange behind the sliding part while dragging; resetView clears it.
        item.setBackgroundResource(android.R.color.holo_orange_dark);
    }

    @Override
    public final void resetView(final View item) {
        // Puts back the normal background that replaced the solid one during the drag, and
        // animates the slide back to 0 over the platform's short animation time.
        final View view = item.findViewById(R.id.draggable);
        if (view != null) {
            view.setBackgroundResource(R.drawable.bg_list_item_lights);
            final int duration = item.getContext().getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
            view.animate().translationX(0).alpha(1f).setDuration(duration).start();
        }

        final TextView dragText = (TextView)ButterKnife.findById(item, R.id.drag_text);
        if (dragText != null) {
            dragText.setVisibility(View.INVISIBLE);
        }

        // Resource id 0 removes the orange background set during the drag.
        item.setBackgroundResource(0);
    }

    /**
     * Thresholds step every 0.06 of the width from 0.30, and each band is half-open: 0.359 gives
     * 2000, while 0.36 gives 5000.
     */
    private static int durationForSwipe(final float fraction) {
        // Maps the swiped fraction of the row width to a fade duration in milliseconds.
        return fraction < 0.30f ? 0
                : fraction < 0.36f ? 2000
                : fraction < 0.42f ? 5000
                : fraction < 0.48f ? 10000
                : fraction < 0.54f ? 20000
                : fraction < 0.60f ? 30000
                : fraction < 0.66f ? 60000
                : fraction < 0.72f ? 120000
                : fraction < 0.78f ? 300000
                : fraction < 0.84f ? 600000
                : fraction < 0.90f ? 1800000
                : 3600000;
    }
}
