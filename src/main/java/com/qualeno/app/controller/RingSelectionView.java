package com.qualeno.app.controller;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;

import com.qualeno.app.util.ColorUtil;
import com.qualeno.core.util.MathUtil;
import com.qualeno.lifx.R;

/**
 * An arc-based selection view. Can be used to select a segment of a circle, or a position along a ring.
 */
public class RingSelectionView extends View {

    /**
     * Listener interface for notifying when the angle is changed
     *
     * @see RingSelectionView#setOnAngleChangedListener(com.qualeno.app.controller.RingSelectionView.OnAngleChangedListener)
     */
    public interface OnAngleChangedListener {
        /**
         * Called whenever the angle is changed.
         *
         * @param ringSelectionView The view whose angle changed
         * @param touch False if the angle was changed using {@link RingSelectionView#setAngle(float)}, true otherwise.
         * @see #onSegmentChanged(RingSelectionView, boolean)
         */
        void onAngleChanged(RingSelectionView ringSelectionView, boolean touch);

        /**
         * Called after {@link #onAngleChanged(RingSelectionView, boolean)} when the angle has moved into
         * a different segment.
         *
         * @param ringSelectionView The view whose segment changed
         * @param touch False if the angle was changed using {@link RingSelectionView#setAngle(float)}, true otherwise.
         * @see #onAngleChanged(RingSelectionView, boolean)
         */
        void onSegmentChanged(RingSelectionView ringSelectionView, boolean touch);
    }

    /**
     * Order matters: the XML selection-type integer is used as an index into values(), so 0
     * selects COLOR and 1 selects WHITE.
     */
    public enum SelectionType {
        COLOR,    //a color wheel
        WHITE,    //a white-temperature control
    }

    private static final float TWO_PI = (float) (Math.PI * 2);
    /**
     * Lets ObjectAnimator drive the angle. Every animated frame goes through updateAngle with
     * touch set to true, so listeners see animated moves as touch changes.
     */
    private static final Property<RingSelectionView, Float> ANGLE_PROPERTY = new Property<RingSelectionView, Float>(Float.class, "angle") {
        @Override
        public Float get(RingSelectionView object) {
            return object.angle;
        }

        @Override
        public void set(RingSelectionView object, Float value) {
            object.updateAngle(value, true);
        }
    };
    private final Paint paint = new Paint();
    private final RectF arcBounds = new RectF();
    // The squared relative radii of the control (0.0 to 1.0)
    private float innerRadiusSquared;
    private float outerRadiusSquared;
    private float angle;    //angle in radians

    private SelectionType selectionType;
    //bounds for the indicator
    private Rect indicatorRect;
    //color for disabled state
    private int unreachableColor;
    //number and colors of the segments in the "segmented" non-color ring types
    private int segmentCount;
    private int[] segmentColors;
    private int dividerColor;
    private float dividerWidth;
    //last segment value (for detecting crossings)
    private int lastSegment = Integer.MIN_VALUE;
    private long animationDuration;
    //whether the user is currently touching the view
    private boolean touching = false;
    //angle of the last handled touch event
    private float touchStartAngle = 0.0f;
    //time where the starting touch occurred
    private long touchDownTime = Long.MIN_VALUE;
    private OnAngleChangedListener onAngleChangedListener;
    //bitmap indicating the angle
    private Bitmap indicatorBitmap;

    public RingSelectionView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RingSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RingSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    //Set initial values for variables from XML attributes
    private void initAttributes(Context context, AttributeSet attrs) {
        // Attribute indices are positions in the RingSelectionView styleable: 0 inner radius, 1
        // outer radius, 2 indicator drawable, 3 segment count, 4 selection type, 5 animation
        // duration.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, com.qualeno.app.R.styleable.RingSelectionView, 0, 0);
        final Resources res = getResources();
        try {
            // Radii are kept squared so touch tests can compare against x²+y² without a square
            // root. For example, the 0.54 default becomes 0.2916.
            float v = a.getFloat(0, 0.54f);
            innerRadiusSquared = v * v;
            float v2 = a.getFloat(1, 0.93f);
            outerRadiusSquared = v2 * v2;
            // The attribute is in seconds, so the 0.5 default gives 500 ms.
            animationDuration = (long) (1000.0f * a.getFloat(5, 0.5f));
            int indicatorResId = a.getResourceId(2, 0);
            if (indicatorResId != 0) {
                indicatorBitmap = BitmapFactory.decodeResource(res, indicatorResId);
            }

            //check the color type
            final int colorType = a.getInt(4, 0);
            // Any selection-type value other than 0 or 1 throws ArrayIndexOutOfBoundsException
            // here.
            selectionType = SelectionType.values()[colorType];

            unreachableColor = res.getColor(R.color.control_wheel_unreachable);
            // COLOR leaves segmentCount at 0 unless XML sets it. segmentForAngle then returns 0,
            // and releasing the wheel does not snap.
            switch (selectionType) {
                case WHITE:
                    dividerColor = res.getColor(R.color.bg_off_white);
                    dividerWidth = res.getDimension(R.dimen.wheel_divider_width);
                    // onDraw reads segmentColors[i] for every segment, so an XML segment count
                    // must not exceed this array's length.
                    segmentColors = ColorUtil.WHITE_COLORS;
                    segmentCount = segmentColors.length;
                    break;
                case COLOR:
                    break;
            }

            // Segment count can be overridden from XML
            segmentCount = a.getInt(3, segmentCount);

        } finally {
            // Recycled in finally so the TypedArray is returned even when the selection-type
            // lookup throws.
            a.recycle();
        }
    }

    /**
     * Get the current angle as a percentage of a circle, where 0.0 is 0 degrees and 1 is 360 degrees.
     *
     * @return The angle in a normalized range
     */
    public float getScaledAngle() {
        // For example, an angle of π gives 0.5.
        return getAngle() / TWO_PI;
    }

    /**
     * Get the raw rotation of the wheel, in radian units (0 to 2*PI apply going the usual direction, where
     * 0 corresponds to the wheel's initial rotation)
     *
     * @return Rotation angle in radians
     */
    public float getAngle() {
        return MathUtil.loop(angle, 0.0f, TWO_PI);
    }

    /**
     * Sets the raw rotation of the wheel, in radians (2*PI being a full wheel turn in the usual direction from 0)
     *
     * @param angle New raw angle, in radians
     */
    public void setAngle(float angle) {
        updateAngle(angle, false);

    }

    /**
     * Updates the angle and notifies the listener if it is present
     *
     * @param angle New raw angle in radians
     * @param touch Whether the change is not a programmatic {@link #setAngle(float)} call
     */
    final void updateAngle(float angle, boolean touch) {
        // Wrapping here brings animated targets outside one turn (see animateToAngle) back into
        // range on every frame.
        this.angle = MathUtil.loop(angle, 0.0f, TWO_PI);
        postInvalidate();
        // Segment tracking only advances while a listener is set.
        if (onAngleChangedListener != null) {
            int segment = getSegment();
            onAngleChangedListener.onAngleChanged(this, touch);
            // lastSegment starts at Integer.MIN_VALUE, so the first notified change always reports
            // a segment change too.
            if (lastSegment != segment) {
                onAngleChangedListener.onSegmentChanged(this, touch);
                lastSegment = segment;
            }
        }
    }

    /**
     * Set a listener to be notified when the angle changes
     *
     * @param listener Listener to notify
     */
    public void setOnAngleChangedListener(OnAngleChangedListener listener) {
        onAngleChangedListener = listener;
    }

    //Animate to the given angle in radians (2*PI being a full wheel turn from 0)
    private void animateToAngle(float angle) {
        clearAnimation();
        float startAngle = getAngle();
        angle = MathUtil.loop(angle, 0.0f, TWO_PI);
        //interpolate in the shorter of the two directions
        if (Math.abs(angle - startAngle) > Math.abs(angle + TWO_PI - startAngle)) {
            angle += TWO_PI;
        } else if (Math.abs(angle - startAngle) > Math.abs(angle - TWO_PI - startAngle)) {
            // Example: going from 0.1 toward 6.1 is 6.0 forward but about 0.28 backward, so the
            // target becomes about -0.18 and the wheel turns back across 0.
            angle -= TWO_PI;
        }
        // Forces onSegmentChanged on the first animated frame, even when the segment stays the
        // same.
        lastSegment = Integer.MIN_VALUE;

        // With a single value, the animator starts from the property's current value, i.e. the
        // stored angle.
        ObjectAnimator.ofFloat(this, ANGLE_PROPERTY, angle)
                .setDuration(animationDuration)
                .start();
    }

    //Convert angle to segment (ring only)
    private int segmentForAngle(float angle) {

        //defend against bad angle/segment count
        return segmentCount == 0 ? 0 : (Math.round(MathUtil.loop(-angle, 0.0f, TWO_PI) / TWO_PI * segmentCount) % segmentCount);
    }

    // Current segment (ring only)
    public int getSegment() {
        // Angles are negated before rounding to the nearest segment. With 4 segments, a stored
        // 3π/2 loops to π/2 and gives segment 1. Values rounding up to 4 wrap to 0.
        return segmentForAngle(angle);
    }

    /**
     * Sets the current segment (position), unless the user is currently touching the view
     *
     * @param segment Segment to jump to
     * @throws IllegalArgumentException If segment is out of range, not between 0 and segmentCount-1
     * @see #getSegmentCount()
     */
    public void setSegment(int segment) {
        // With segmentCount 0 every segment is rejected.
        if (segment < 0 || segment >= segmentCount) {
            throw new IllegalArgumentException(String.format("Segment must be between 0 and %d, not %d", segmentCount, segment));
        }
        if (!touching) {
            // Ignored while touching so programmatic updates don't fight the finger. setSegment(1)
            // with 4 segments sets -π/2, which is stored as 3π/2 and read back as segment 1.
            setAngle(segment * -TWO_PI / segmentCount);
        }
    }

    /**
     * Get the number of available segments (position)
     *
     * @return Number of available segments/positions
     */
    public int getSegmentCount() {
        return segmentCount;
    }


    /**
     * Returns the selection type used to draw the view (this is set in XML and can't be changed at runtime)
     *
     * @return Selection type
     */
    public SelectionType getSelectionType() {
        return selectionType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing in the layout editor.
        if (isInEditMode()) {
            return;
        }
        switch (selectionType) {
            case COLOR:
                int width = getWidth();
                int height = getHeight();

                paint.setShader(ColorShader.create(width, height, -getAngle()));
                canvas.drawCircle(width / 2, height / 2, height / 2, paint);
                break;
            case WHITE:
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                float sweepAngle = 360.0f / segmentCount;
                // Canvas arcs start at 3 o'clock. With 6 segments at angle 0, the first wedge
                // spans -120° to -60°, centred on the top.
                float angle = MathUtil.toDegrees(this.angle) - 90.0f - sweepAngle / 2f;   //pin segment to top of ring
                arcBounds.set(0.0f, 0.0f, getWidth(), getHeight());
                for (int i = 0; i < segmentCount; i++) {
                    paint.setColor(segmentColors[i]);
                    canvas.drawArc(arcBounds, angle, sweepAngle, true, paint);
                    angle += sweepAngle;
                }
                // The loop has advanced angle by a full 360°, so this points in the same direction
                // as the first wedge's start.
                float startAngle = MathUtil.toRadians(angle);
                float radians = MathUtil.toRadians(sweepAngle);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(dividerColor);
                paint.setStrokeWidth(dividerWidth);
                // Each line crosses the centre, so half a turn is enough; the opposite ends cover
                // the other half. With 6 segments, three lines make all six dividers.
                for (float curAngle = 0.0f; curAngle < (float) Math.PI; curAngle += radians) {
                    float xoff = (float) Math.cos(startAngle + curAngle);
                    float yoff = (float) Math.sin(startAngle + curAngle);
                    // Endpoints lie a full width or height from the centre, past the ring's edge,
                    // so each divider spans the whole wheel.
                    canvas.drawLine(arcBounds.width() * (xoff + 0.5f),
                            arcBounds.height() * (yoff + 0.5f),
                            arcBounds.width() * (-xoff + 0.5f),
                            arcBounds.height() * (-yoff + 0.5f),
                            paint);
                }
                break;
        }
        // The disabled overlay is drawn before the indicator so the indicator stays on top.
        if (!isEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(unreachableColor);
            // COLOR mode leaves a shader on the shared paint, and it would otherwise fill this
            // overlay.
            paint.setShader(null);
            int height = getHeight() / 2;
            canvas.drawCircle(getWidth() / 2, height, height, paint);
        }
        // Computed once and cached. For example, a height of 300 gives a 90 px tall indicator, and
        // a 40×60 bitmap is scaled to 60 px wide.
        if (indicatorBitmap == null) {
            return;
        }
        if (indicatorRect == null) {
            int indicatorHeight = (int) (getHeight() * 0.3f);
            //ensure the indicator aspect ratio is correct
            int width = indicatorBitmap.getWidth() * indicatorHeight / indicatorBitmap.getHeight();
            indicatorRect = new Rect();
            indicatorRect.bottom = indicatorHeight;
            indicatorRect.left = (getWidth() - width) / 2;
            indicatorRect.right = indicatorRect.left + width;
        }
        canvas.drawBitmap(indicatorBitmap, null, indicatorRect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps each axis to -1..1, so the radii are relative to the half-size. A touch at the
        // right edge's middle gives 1.0, outside the default outer 0.8649.
        float relX = 2.0f * event.getX() / getWidth() - 1.0f;
        float relY = 2.0f * event.getY() / getHeight() - 1.0f;
        float distanceSquared = relX * relX + relY * relY;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on DOWN means this gesture's later MOVE and UP events are not
                // delivered here.
                if (!isEnabled() || !(innerRadiusSquared < distanceSquared && distanceSquared < outerRadiusSquared) ||
                        !handleTouch(MotionEvent.ACTION_DOWN, (float) Math.atan2(relY, relX))) {
                    return false;     //touch not handled, don't generate fling events
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the DOWN is accepted, moves count anywhere, even outside the ring.
                return handleTouch(MotionEvent.ACTION_MOVE, (float) Math.atan2(relY, relX));
            case MotionEvent.ACTION_CANCEL:
                setTouching(false);
                return false;
            case MotionEvent.ACTION_UP:
                // A release outside the ring skips tap handling and only snaps.
                if (distanceSquared > innerRadiusSquared && distanceSquared < outerRadiusSquared) {
                    return handleTouch(MotionEvent.ACTION_UP, (float) Math.atan2(relY, relX));
                }
                setTouching(false);
                return false;
        }
        return false;
    }

    /**
     * Acts only on transitions. Ending a touch snaps to the nearest segment when segments exist.
     */
    private void setTouching(boolean b) {
        if (b == touching) {
            return;
        }
        touching = b;
        if (!touching && segmentCount > 0) {
            int segment = getSegment();
            animateToAngle(segment * -TWO_PI / segmentCount);
        }
    }

    //handle touch-related events from the touch handler above
    //Returns true when the touch was handled, false otherwise
    private boolean handleTouch(int action, float angle) {
        // atan2 gives 0 at 3 o'clock, with y growing downward. Adding π/2 puts 0 at the top.
        angle = (float) Math.PI / 2 + angle;
        if (selectionType == SelectionType.COLOR) {
            // COLOR remaps finger angle through a piecewise curve. The linear outer pieces reach
            // -90 at -90° and 270 at 270°, so crossing the seam still jumps by exactly one turn,
            // which updateAngle wraps away. The cubic, offset by 23.3 like them, meets them at about
            // 23.3 at 0° and 156.7 at 180°.
            float degrees = MathUtil.loop(MathUtil.toDegrees(angle), -90, 270);
            float x;
            if (degrees > -90 && degrees < 0) {
                x = 23.333334f - (1.0f - (degrees + 90) / 90) * 113.333336f;
            } else if (degrees > 180 && degrees < 270) {
                x = (1.0f - (270 - degrees) / 90) * 113.33333f + 156.66667f;
            } else {
                x = (float) ((16 * Math.pow(degrees, 3) / 273375 - 32 * Math.pow(degrees, 2) / 2025 + degrees * 76f / 45f)) + 23.333334f;
            }
            angle = MathUtil.toRadians(x);
        }

        boolean handled = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                setTouching(true);
                handled = true;
                // Start time and angle for tap detection.
                touchDownTime = System.currentTimeMillis();
                touchStartAngle = angle;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 0.01 rad turns the gesture from a tap into a drag.
                if (touchDownTime != Long.MIN_VALUE && Math.abs(touchStartAngle - angle) > 0.01) {
                    touchDownTime = Long.MIN_VALUE;
                }
                // The wheel turns by the change since the previous event, so a drag never jumps to
                // the finger's position.
                updateAngle(this.angle + (angle - touchStartAngle), true);
                touchStartAngle = angle;
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                // a short tap jumps to the tapped position
                if (touchDownTime != Long.MIN_VALUE && (System.currentTimeMillis() - touchDownTime) < 300L) {
                    // The tap direction becomes the new angle, negated like segments, and snaps to
                    // a segment when there are any.
                    touching = false;
                    float startAngle = getAngle() - angle;
                    animateToAngle(segmentCount > 0 ? -segmentForAngle(startAngle) * TWO_PI / segmentCount : startAngle);
                } else {
                    setTouching(false);
                }
                // Reset so a later UP is not taken as a tap.
                touchDownTime = Long.MIN_VALUE;
                break;
        }
        return handled;
    }
}
