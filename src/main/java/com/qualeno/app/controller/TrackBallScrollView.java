/*
 * Renders a looping set of track-ball frames as a translucent overlay on a scroll view and turns
 * its vertical scroll into a fraction between 0 and 1. An invisible spacer provides the scroll
 * range. onMeasure sizes the spacer to a multiple of the view's own height, and getScrollFraction
 * and setScrollFraction map that range to and from a fraction. A fraction set before layout waits
 * in pendingFraction until onLayout applies it. onScrollChanged passes changes larger than 0.001
 * to the listener, and onDraw picks a frame from the scroll offset.
 */
package com.qualeno.app.controller;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.qualeno.lifx.R;

/**
 * A scroll view that renders a track-ball effect
 */
public class TrackBallScrollView extends ScrollView {
    /**
     * Decoded frames shared by every instance and filled once in initAttributes.
     */
    private static Bitmap[] frames;
    private static final int[] frameResIds = new int[]{
            R.drawable.intensity_ball_00,
            R.drawable.intensity_ball_01,
            R.drawable.intensity_ball_02,
            R.drawable.intensity_ball_03,
            R.drawable.intensity_ball_04,
            R.drawable.intensity_ball_05,
            R.drawable.intensity_ball_06,
            R.drawable.intensity_ball_07,
            R.drawable.intensity_ball_08,
            R.drawable.intensity_ball_09,
            R.drawable.intensity_ball_10,
            R.drawable.intensity_ball_11,
            R.drawable.intensity_ball_12,
            R.drawable.intensity_ball_13,
            R.drawable.intensity_ball_14,
            R.drawable.intensity_ball_15,
            R.drawable.intensity_ball_16,
            R.drawable.intensity_ball_17,
            R.drawable.intensity_ball_18,
            R.drawable.intensity_ball_19,
    };
    private TrackBallScrollView.OnFractionChangedListener onFractionChangedListener;
    //change in view size, for making things bigger or smaller
    private float sizeScale = Float.NaN;

    /**
     * With the default of 15, the scroll range is 14 view heights.
     */
    private float spacerHeightMultiplier = 15.0f;
    private Paint paint;
    private Rect srcRect = null;
    private Rect dstRect = null;
    private View spacer;
    private float pendingFraction = Float.NaN;
    /**
     * Last value given to or by the listener, used to drop scroll changes of 0.001 or less.
     */
    private float lastReportedFraction;

    public TrackBallScrollView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public TrackBallScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public TrackBallScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Locking on the static array stops two views built at the same time from both decoding
        // the frames.
        synchronized (frameResIds) {
            if (frames == null) {
                Resources res = context.getApplicationContext().getResources();
                frames = new Bitmap[frameResIds.length];
                for (int i = 0; i < frames.length; i++) {
                    frames[i] = BitmapFactory.decodeResource(res, frameResIds[i]);
                }
            }
        }
        // ScrollView skips its own onDraw by default, so drawing must be enabled for the frames to
        // appear.
        setWillNotDraw(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);

        paint = new Paint();
        paint.setAlpha(100);


        final TypedArray a = context.obtainStyledAttributes(
                attrs, com.qualeno.app.R.styleable.TrackBallScrollView, 0, 0);

        try {
            // A NaN sizeScale leaves measuring unscaled, and a NaN pendingFraction means there is
            // no starting position.
            sizeScale = a.getFloat(0, sizeScale);
            spacerHeightMultiplier = a.getFloat(1, spacerHeightMultiplier);
            pendingFraction = a.getFloat(2, pendingFraction);
        } finally {
            a.recycle();
        }


        // The spacer is the only scroll content, so its height alone sets how far the view can
        // scroll.
        FrameLayout layout = new FrameLayout(context);
        spacer = new View(context);
        layout.addView(spacer);
        addView(layout);
    }

    public void setOnFractionChangedListener(OnFractionChangedListener onFractionChangedListener) {
        this.onFractionChangedListener = onFractionChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onFractionChangedListener != null) {
            float fraction = getScrollFraction();
            // setScrollFraction stores its value here first, so the scroll it causes is not
            // normally reported back.
            if (Math.abs(fraction - lastReportedFraction) > 0.001f) {
                onFractionChangedListener.onFractionChanged(fraction);
                lastReportedFraction = fraction;
            }
        }
    }

    public float getScrollFraction() {
        // With a 200px view and a 3000px spacer the range is 2800, so scrollY 1400 gives 0.5.
        // Before layout it returns the pending value, which may be NaN.
        return getHeight() > 0 && spacer.getHeight() > 0 ? getScrollY() / (float) (spacer.getHeight() - getHeight()) : pendingFraction;
    }

    public void setScrollFraction(float fraction) {
        lastReportedFraction = fraction;
        if (getHeight() > 0 && spacer.getHeight() > 0) {
            scrollTo(0, (int) ((spacer.getHeight() - getHeight()) * fraction));
            pendingFraction = Float.NaN;
        } else {
            pendingFraction = fraction;
        }
    }

    public float getLastReportedFraction() {
        return lastReportedFraction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int scrollY = getScrollY();
        // Each 1/32 of the view height moves to the next frame, with indexes running backwards and
        // wrapping. With 20 frames, half a height gives scroll 16 and frame 20 - 17 = 3, and
        // scroll 20 gives frame 19.
        int scroll = 32 * scrollY / getHeight();
        int pick = frames.length - (scroll % frames.length + 1);
        int width = getWidth();
        Bitmap bitmap = frames[pick];
        if (bitmap.getWidth() == width) {
            // Drawing at scrollY keeps the frame fixed in the visible area while the content
            // scrolls beneath it.
            canvas.drawBitmap(bitmap, 0, scrollY, paint);
        } else {
            // The source rect comes from the first scaled frame and is reused, which relies on all
            // frames sharing one size. The destination is a width-by-width square moved to the
            // current scroll offset.
            if (srcRect == null) {
                srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                dstRect = new Rect(0, scrollY, width, scrollY + width);
            } else if (dstRect.width() != width) {
                dstRect.set(0, scrollY, width, scrollY + width);
            } else {
                dstRect.bottom = dstRect.height() + scrollY;
                dstRect.top = scrollY;
            }
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a sizeScale of 0.8 shrinks a 500px spec to 400px and keeps its mode.
        if (!Float.isNaN(sizeScale)) {   //scale by size factor
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * sizeScale), MeasureSpec.getMode(widthMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * sizeScale), MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        params.height = (int) (getMeasuredHeight() * spacerHeightMultiplier);
        spacer.setLayoutParams(params);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Applies a fraction set before the view had a size.
        if (!Float.isNaN(pendingFraction)) {
            setScrollFraction(pendingFraction);
        }
    }


    public interface OnFractionChangedListener {
        void onFractionChanged(float fraction);
    }
}
