/*
 * Extends ViewPager to report when the user drags beyond the first or last page.
 * onInterceptTouchEvent keeps the finger's x position at touch-down in downX. On the edge pages,
 * onTouchEvent compares the lift-off position with it and fires the matching listener callback.
 */
package com.qualeno.app.whatsnew;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WhatsNewViewPager extends ViewPager {
    /**
     * Set on each ACTION_DOWN and reset to 0 while a middle page is showing.
     */
    float downX;
    OnSwipeOutListener swipeOutListener;


    public interface OnSwipeOutListener {
        void onSwipeOutStart();
        void onSwipeOutEnd();
    }

    public WhatsNewViewPager(Context context) {
        super(context);
        setAnimation(null);
    }

    public WhatsNewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        swipeOutListener = listener;
    }

    /**
     * The listener is optional; with none set, swipe-outs are ignored.
     */
    private void fireSwipeOutStart() {
        if(swipeOutListener != null)
            swipeOutListener.onSwipeOutStart();
    }

    private void fireSwipeOutEnd() {
        if(swipeOutListener != null)
            swipeOutListener.onSwipeOutEnd();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
        }
        return super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reads the adapter's count, so an adapter must be set before touches arrive; with a
        // single page both edge checks apply.
        if(getCurrentItem() == 0 || getCurrentItem() == getAdapter().getCount()-1) {
            final int action = event.getAction();

            float x = event.getX();
            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_UP:
                    // Example: on page 0 with downX 100, lifting at 180 is a rightward drag past
                    // the start and fires onSwipeOutStart.
                    if (getCurrentItem() == 0 && x > downX) {
                        fireSwipeOutStart();
                    }
                    if (getCurrentItem() == getAdapter().getCount()-1 && x < downX) {
                        fireSwipeOutEnd();
                    }

                    break;
            }
        } else {
            downX = 0;
        }
        return super.onTouchEvent(event);

    }
}
