/*
 * Tracks one touch gesture over an AbsListView. ACTION_DOWN picks the row under the finger, and a
 * rightward move beyond the touch slop turns it into a swipe. The SwipeHandler in dismissCallbacks
 * then gets progress, the end or a reset. The scroll listener from makeScrollListener sets paused,
 * which stops new rows being picked while the list is dragged.
 */
package com.qualeno.app.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * Lets the rows of a list be dragged to the right. Set it as the list's touch listener and its
 * makeScrollListener() as the list's scroll listener; dismissCallbacks follows each drag.
 */
public class SwipeExpandableListTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /** Whether the row may be dragged. */
        boolean canDismiss(View item);
    }

    public interface SwipeHandler {
        /** fraction is the dragged distance over the row's width. */
        void onSwipeUpdate(View item, float fraction);

        void onSwipeEnd(View item, float fraction);

        /** Called when the drag is cancelled. */
        void resetView(View item);
    }

    /**
     * May be null; a swipe is then still tracked and consumed, but nobody is told.
     */
    public SwipeHandler dismissCallbacks;
    private final DismissCallbacks callbacks;
    private View item;
    private float downX;
    private boolean swiping;
    private boolean paused;

    public SwipeExpandableListTouchListener(DismissCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Drags do not start while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only finger-driven scrolling pauses; flinging and idle clear the flag.
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        AbsListView list = (AbsListView) view;
        float dx = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = list.pointToPosition((int) event.getX(), (int) event.getY());
                // pointToPosition gives a negative position when no row is hit; subtracting the
                // first visible position turns the adapter position into a child index.
                item = paused || position < 0 ? null : list.getChildAt(position - list.getFirstVisiblePosition());
                if (item != null && !callbacks.canDismiss(item)) {
                    item = null;
                }
                downX = event.getRawX();
                swiping = false;
                // Returns false so the list still handles the down for clicks and scrolling.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only a rightward move counts: dx must exceed the slop, so left moves never start
                // a swipe.
                if (item != null && !swiping && dx > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    swiping = true;
                    // Stops the list's parents from intercepting the rest of the gesture.
                    list.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping && dismissCallbacks != null) {
                    // fraction can be negative once the finger goes back left of the start; width
                    // 1000 and dx 250 give 0.25.
                    dismissCallbacks.onSwipeUpdate(item, dx / item.getWidth());
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasSwiping = swiping;
                if (swiping && dismissCallbacks != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        dismissCallbacks.onSwipeEnd(item, dx / item.getWidth());
                    } else {
                        dismissCallbacks.resetView(item);
                    }
                }
                item = null;
                swiping = false;
                // Returning true after a swipe keeps the list from treating the lift as a click.
                return wasSwiping;
            default:
                return false;
        }
    }
}
