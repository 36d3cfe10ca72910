/*
 * Draws a square button as a circle or ring, a brightness arc starting at the top, a center bitmap
 * and optional text, and shrinks it with a spring while pressed. Callers set state through setters
 * that mostly only store fields; onDraw reads those fields on the next draw pass and also pushes
 * the heading and subheading strings into inflated text views. refreshImage starts a Picasso load
 * whose result arrives through the Target callbacks, which store the bitmap and request a redraw.
 * reset clears content and most drawing options so a tile can be reused. size, padding and
 * strokeWidth are set by applyLayout and give the geometry for every drawing method.
 */
package com.qualeno.app.list.tiles;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.qualeno.app.dashboard.ExperimentalLightsGridFragment;
import com.qualeno.app.dashboard.LegacyDashboardSizings;
import com.qualeno.app.util.AppPreferences;
import com.qualeno.app.util.CircleTransform;
import com.qualeno.app.util.RingTransform;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.model.PowerState;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;

/**
 * A circular tile button that draws a ring, a brightness arc, a center image and text.
 */
public class LiveTileButton extends LinearLayout implements Target {

    /**
     * Saved by applyLayout; loadImage and the text-size lookups in onDraw use it.
     */
    private Context context;

    /**
     * Padding in dp for the screen-sized layout; dpToPx converts it to pixels.
     */
    private static int defaultPadding = 14;
    private int padding;

    /**
     * Side length in pixels of the square button; every drawing method uses size/2 as both center
     * coordinates.
     */
    private int size;

    private GridElementType type;


    private BitmapDrawable centerBitmapDrawable;
    private String centerImagePath;
    private String centerImageUrl;
    private Bitmap centerBitmap;

    /**
     * These nullable fields mean unset while null: no image tint, no text color change on the text
     * views, and no arc when brightness is null.
     */
    private Integer imageColor = null;
    private Integer textColor = null;
    private Float brightness = null;
    /**
     * Only stored and returned; no drawing code here reads it.
     */
    private Boolean powerState = null;

    private Integer arcColor;
    private Paint.Style circleStyle = Paint.Style.STROKE;
    private Integer circleColor;
    private boolean drawArc = true;
    private boolean drawCircle = true;
    private boolean autoDraw = false;

    private boolean resizeImage = true;
    private boolean ringCropImage = false;
    private boolean circleCropImage = false;
    private boolean drawImageCentered = true;
    /**
     * When set, the image height becomes this fraction of size and drawImageCentered is ignored.
     */
    private Float drawImageScaling = null;
    private Integer centerImageResId = null;

    private String headingText = null;
    private String ampmText = null;
    private String topSubHeadingText = null;
    private String bottomSubHeadingText = null;
    private TextView timeView = null;
    private TextView ampmView = null;
    private TextView topSubHeadingView = null;
    private TextView bottomSubHeadingView = null;
    private View scheduleContainer = null;

    private String centerText = null;
    private TextView centerTextView = null;

    private String label = null;

    private String tileId;
    private int strokeWidth;
    private Integer scrollWipeDuration = null;

    /**
     * Shared between longPressRunnable and the touch listener so the ACTION_UP after a fired long
     * press does not also click.
     */
    private boolean longPressFired = false;
    private boolean populateImageCache = true;

    /**
     * Handler() binds to the looper of the constructing thread, so the runnable runs there and can
     * call performLongClick on the view.
     */
    final Handler longPressHandler = new Handler();
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressFired = true;
            performLongClick();
        }
    };

    private ValueAnimator animator;
    private Spring spring;
    /**
     * Reused for the center text in onDraw; drawCircle and drawArc build their own paints.
     */
    private Paint paint = new Paint();

    public LiveTileButton(Context context) {
        super(context);
        init(context);

        // Text.
        View textView = LayoutInflater.from(context).inflate(com.qualeno.lifx.R.layout.view_tile_button_text, this, false);
        timeView = (TextView) textView.findViewById(com.qualeno.app.R.id.button_time);
        ampmView = (TextView) textView.findViewById(com.qualeno.app.R.id.button_ampm);
        topSubHeadingView = (TextView) textView.findViewById(com.qualeno.app.R.id.subheading_top);
        bottomSubHeadingView = (TextView) textView.findViewById(com.qualeno.app.R.id.subheading_bottom);
        // Enables long clicks, which the delayed runnable triggers through performLongClick.
        setLongClickable(true);
        scheduleContainer = textView.findViewById(com.qualeno.app.R.id.schedule_container);
        addView(textView);

        // Handle touch interactions.
        spring = SpringSystem.create().createSpring();
        // High tension with modest friction so the press scale settles quickly.
        spring.setSpringConfig(new SpringConfig(500, 20));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                // Spring value 0 gives full scale and the pressed end value 1 gives 0.94, a 6%
                // shrink.
                float scale = 1f - value * 0.06f;
                setScaleX(scale);
                setScaleY(scale);
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Arms the long press for 1000 ms and starts the shrink toward the pressed
                        // scale.
                        longPressHandler.postDelayed(longPressRunnable, 1000);
                        spring.setEndValue(1);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture disarms the long press and clears the flag so the
                        // next touch starts fresh.
                        longPressHandler.removeCallbacks(longPressRunnable);
                        longPressFired = false;
                        spring.setEndValue(0);
                        break;
                    case MotionEvent.ACTION_UP:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        spring.setEndValue(0);
                        // After a fired long press the release only clears the flag; otherwise the
                        // release counts as a click.
                        if (longPressFired) {
                            longPressFired = false;
                        } else {
                            v.performClick();
                        }
                        break;
                }
                // Returning true for every event keeps the whole gesture coming to this listener;
                // moves are ignored, so only cancel or up ends the press.
                return true;
            }
        });
    }

    public LiveTileButton(Context context, AttributeSet attrs){
        super(context, attrs);
        // getHeight() is 0 before layout, so this takes the fixed-size branch of applyLayout with
        // size 0.
        applyLayout(context, this.getHeight());
    }

    public LiveTileButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        applyLayout(context, this.getHeight());
    }

    private void init(Context context) {
        // Passing null selects the screen-based size in applyLayout.
        applyLayout(context, null);
    }

    public void ensureMinSize(int minSize){
        // Changes only the drawing size, not the layout params; it applies from the next draw or
        // image load.
        this.size = Math.max(getHeight(), minSize);
    }

    private void applyLayout(Context context, Integer minSize) {
        this.context = context;

        setOrientation(LinearLayout.VERTICAL);
        int layoutSize;

        // Fixed-size branch: minSize is used as pixels, with stroke 6 and padding 2 as raw pixels
        // not scaled by density.
        if(minSize != null) {
            layoutSize = minSize;
            size = minSize;
            strokeWidth = 6;
            padding = 2;
        } else {
            // Screen-based branch: size from computeSize, with padding and stroke converted from
            // dp.
            layoutSize = computeSize(context);
            size = layoutSize;
            padding = dpToPx(context, defaultPadding);
            strokeWidth = dpToPx(context, LegacyDashboardSizings.INSTANCE.getStrokeWidth(context));
        }

        LayoutParams params = new LayoutParams(layoutSize, layoutSize);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        // The same padding applies to the child text views, so they are inset as far as the
        // circle's edge.
        this.setPadding(padding, padding, padding, padding);
        // Any background, even a transparent one, clears the ViewGroup's will-not-draw flag so
        // onDraw is called.
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setLayoutParams(params);
    }

    /**
     * circleStyle, powerState, type, label, scrollWipeDuration and the animator survive a reset;
     * the text views are also blanked so stale strings disappear.
     */
    public void reset() {
        headingText = null;
        ampmText = null;
        topSubHeadingText = null;
        bottomSubHeadingText = null;
        centerText = null;

        centerImageResId = null;
        centerBitmapDrawable = null;
        centerImagePath = null;
        centerImageUrl = null;
        centerBitmap = null;

        resizeImage = true;
        ringCropImage = false;
        circleCropImage = false;
        drawImageCentered = true;
        drawImageScaling = null;
        drawArc = true;
        drawCircle = true;
        autoDraw = false;

        circleColor = null;
        imageColor = null;
        textColor = null;
        arcColor = null;
        tileId = null;
        brightness = null;

        if (timeView != null) {
            timeView.setText("");
        }
        if (ampmView != null) {
            ampmView.setText("");
        }
        if (topSubHeadingView != null) {
            topSubHeadingView.setText("");
        }
        if (bottomSubHeadingView != null) {
            bottomSubHeadingView.setText("");
        }
        if (centerTextView != null) {
            centerTextView.setText("");
        }
    }

    private int dpToPx(Context context, int padding) {
        // applyDimension multiplies by the display density and the cast truncates: 14 dp at
        // density 2.625 gives 36.75, then 36 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());
        return (int)px;
    }

    /**
     * Calculate an appropriate size (in pixels) for the circle button to be,
     * based on the screen width.
     */
    private int computeSize(Context context) {
        // We need the actual screen pixel width to do this math.
        int screenWidthPx = getResources().getDisplayMetrics().widthPixels;

        float screenScale = ExperimentalLightsGridFragment.Companion.calculateSpanCount(context, screenWidthPx, getResources().getDisplayMetrics().density);

        float tileRatio = .8f;
        // For example, a width of 1080 px and a value of 4 from calculateSpanCount give 270, and
        // 80% of that rounds to 216 px.
        float computedValue = screenWidthPx / screenScale;

        return Math.round(tileRatio * computedValue);
    }

    public void setArcColor(Integer color) {
        this.arcColor = color;
    }

    public void setBrightness(Float floatValue) {
        this.brightness = floatValue;
    }

    /**
     * Scratch rect reused by drawCenteredText so drawing allocates nothing; it first holds the
     * clip bounds and then the text bounds.
     */
    private Rect textBounds = new Rect();

    private void drawCenteredText(Canvas g, Paint paint, String text) {
        // Get the bounds of the view
        g.getClipBounds(textBounds);
        int cWidth = textBounds.width();

        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Subtracting the bounds' left offset centers the glyphs themselves: clip width 200, text
        // width 40, left 2 gives x = 100 - 20 - 2 = 78.
        float x = cWidth / 2f - textBounds.width() / 2f - textBounds.left;

        // The baseline sits at half the clip width, which is the vertical middle only because the
        // view is square; the text rises above that line.
        g.drawText(text, x, cWidth / 2f, paint);
    }

    @Override
    protected void onDraw(Canvas g) {
        // Paint order sets layering: circle, then image over it, then the arc over the image, then
        // the center text.
        if (drawCircle) {
            drawCircle(g);
        }

        drawCenterImage(g);

        if (drawArc) {
            drawArc(g);
        }

        if (centerText != null) {
            paint.setColor(ResourcesCompat.getColor(getResources(), com.qualeno.lifx.R.color.light_grid_background, null));
            boolean isSmallBulb = AppPreferences.INSTANCE.isSmallBulbSize(getContext());
            paint.setTextSize(getResources().getDimensionPixelSize(isSmallBulb ? com.qualeno.lifx.R.dimen.tile_center_text_small : com.qualeno.lifx.R.dimen.tile_center_text_large));
            drawCenteredText(g, paint, centerText);
        }

        // The text views get their strings only during drawing, so a new heading shows after the
        // next redraw.
        if (headingText != null) {
            timeView.setText(headingText);
            if (textColor != null) {
                timeView.setTextColor(textColor);
            }
            timeView.setTextSize(LegacyDashboardSizings.INSTANCE.getTimeTextSize(context));
        }

        if (ampmText != null) {
            ampmView.setText(ampmText);
            if (textColor != null) {
                ampmView.setTextColor(textColor);
            }
            ampmView.setTextSize(LegacyDashboardSizings.INSTANCE.getAmPmTextSize(context));
        }

        if (topSubHeadingText != null) {
            topSubHeadingView.setText(topSubHeadingText);
            if (textColor != null) {
                topSubHeadingView.setTextColor(textColor);
            }
            topSubHeadingView.setTextSize(LegacyDashboardSizings.INSTANCE.getSubHeadingTextSize(context));
        }

        if (bottomSubHeadingText != null) {
            bottomSubHeadingView.setText(bottomSubHeadingText);
            if (textColor != null) {
                bottomSubHeadingView.setTextColor(textColor);
            }
            bottomSubHeadingView.setTextSize(LegacyDashboardSizings.INSTANCE.getSubHeadingTextSize(context));
        }

        // Child text views are drawn after onDraw in dispatchDraw, so they appear above the
        // circle, image and arc.
        super.onDraw(g);
    }

    protected void drawArc(Canvas g) {
        // A null or zero brightness draws no arc, and a null arcColor skips it too.
        if (brightness != null && brightness > 0) {
            int start = getStartAngle();
            float sweep = getSweepAngle();
            // Path.arcTo treats the sweep modulo 360, so a full 360 would give an empty arc; 359
            // keeps a nearly closed ring.
            if (sweep == 360) {
                sweep -= 1;
            }

            if (arcColor != null) {
                Paint outline = new Paint();
                outline.setStyle(Paint.Style.STROKE);
                outline.setColor(arcColor);
                outline.setStrokeWidth(strokeWidth);
                outline.setFlags(Paint.ANTI_ALIAS_FLAG);

                // Integer halving comes first: size 216 with padding 36 gives radius 72 and an arc
                // rect from 36 to 180 on both axes.
                float radius = size / 2 - padding;
                RectF arcRect = new RectF();
                arcRect.set(size/2 - radius, size/2 - radius, size/2 + radius, size/2 + radius);

                Path arc = new Path();
                arc.arcTo(arcRect, start, sweep, true);

                g.drawPath(arc, outline);

                Paint rounding = new Paint();

                Path endcaps = new Path();

                // Filled circles of diameter strokeWidth at the start and end angles give the arc
                // rounded ends.
                Point startCap = ViewUtil.getPointOnCircle(size / 2, size / 2, size / 2 - padding, start);
                Point endCap = ViewUtil.getPointOnCircle(size / 2, size / 2, size / 2 - padding, sweep + start);

                endcaps.addCircle(startCap.x, startCap.y, strokeWidth / 2, Path.Direction.CW);
                endcaps.addCircle(endCap.x, endCap.y, strokeWidth / 2, Path.Direction.CW);

                rounding.setStyle(Paint.Style.FILL);
                rounding.setColor(arcColor);
                rounding.setFlags(Paint.ANTI_ALIAS_FLAG);

                g.drawPath(endcaps, rounding);
            }
        }
    }

    public int getStartAngle() {
        // Android measures angles clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
        return -90;
    }

    public float getSweepAngle() {
        // Brightness is treated as a 0 to 1 fraction: 0.25 sweeps 90 degrees, ending at 3 o'clock.
        // Brightness must be set, since unboxing null throws.
        return brightness * 360;
    }

    public void refreshImage() {
        // The only entry point that fetches the center image; setting a path, URL or resource only
        // stores it until this runs.
        loadImage();
    }

    public void drawCenterImage(Canvas g) {
        Paint p = new Paint();

        // The same color as multiplier and additive term tints the bitmap toward imageColor;
        // bitmap filtering is turned off while tinted.
        if (imageColor != null) {
            p.setColorFilter(new LightingColorFilter(imageColor, imageColor));
            p.setFilterBitmap(false);
        }

        if (g != null && centerBitmap != null) {
            final RectF newImageBounds;

            if (drawImageScaling != null) {
                // Without a size yet, 76 px is used for the drawing and as the minimum width and
                // height.
                if (size == 0) { // No size yet: fall back to a default
                    size = 76;
                    setMinimumHeight(76);
                    setMinimumWidth(76);
                }

                int newHeight = (int) (size * drawImageScaling);
                // Width follows the bitmap's aspect ratio: size 216 and scaling 0.5 give height
                // 108, so a 200x100 bitmap becomes 216 wide, bounds 0 to 216 across and 54 to 162
                // down.
                int newWidth = (int) (centerBitmap.getWidth() * ((float)newHeight / centerBitmap.getHeight()));

                newImageBounds = new RectF(
                        size/2 - newWidth/2,
                        size/2 - newHeight/2,
                        size/2 + newWidth/2,
                        size/2 + newHeight/2
                );

                g.drawBitmap(centerBitmap, null, newImageBounds, p);
            } else if (drawImageCentered) {
                // Halves are integer-divided before the float cast: a 215-wide bitmap in a 216
                // view starts at x = 108 - 107 = 1.
                g.drawBitmap(centerBitmap, (float) (size/2) - (centerBitmap.getWidth()/2), (float) (size/2) - (centerBitmap.getHeight()/2), p);
            } else {
                // Not centered and not scaled: the bitmap is drawn from the canvas origin at its
                // own size.
                g.drawBitmap(centerBitmap, 0, 0, p);
            }
        }
    }

    private void loadImage() {
        Picasso picasso = Picasso.with(context);

        RequestCreator requestCreator = null;

        // Source priority is resource ID, then file path, then URL; with none set no request is
        // made and the current bitmap stays.
        if (centerImageResId != null) {
            requestCreator = picasso.load(centerImageResId);
        } else if (centerImagePath != null) {
            requestCreator = picasso.load(new File(centerImagePath));
        } else if (centerImageUrl != null) {
            requestCreator = picasso.load(Uri.parse(centerImageUrl));
        }

        // Picasso keeps only a weak reference to a Target; using this view, which the view tree
        // holds, keeps the callback reachable.
        if (requestCreator != null) {
            if (resizeImage) {
                // The image is resized to the area inside the padding: size 216 and padding 36
                // give 144 by 144.
                int dim = size - padding*2;
                requestCreator = requestCreator.resize(dim, dim);
            }

            // Ring cropping takes precedence; circle cropping applies only when ring cropping is
            // off.
            if (ringCropImage) {
                requestCreator = requestCreator.transform(new RingTransform(strokeWidth));
            }
            else if (circleCropImage){
                requestCreator = requestCreator.transform(new CircleTransform());
            }

            // This view is the Picasso Target; the loaded bitmap is drawn on the next draw pass.
            requestCreator.into(this);
        }
    }


    protected void drawCircle(Canvas g) {
        Paint paint = new Paint();

        paint.setStyle(this.circleStyle);
        // With no circleColor the Paint keeps its default opaque black.
        if (circleColor != null) {
            paint.setColor(circleColor);
        }
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        paint.setStrokeWidth(strokeWidth);
        // The radius ends at the padding edge and the stroke is centered on it, so half the stroke
        // width falls inside the padding.
        g.drawCircle(size/2, size/2, size/2 - padding, paint);
    }

    public void setCenterImage(Integer id) {
        this.centerImageResId = id;

        // Only redraws the current bitmap; the new resource is fetched when refreshImage runs.
        invalidate();
    }

    public void setCenterImageBitmapDrawable(BitmapDrawable drawable) {
        if (drawable != null) {
            // Only the bitmap is kept, and no redraw is requested, so it shows on the next draw
            // pass.
            this.centerBitmap = drawable.getBitmap();
        }
        else {
            this.centerBitmap = null;
        }

    }

    public void setCenterImageBitmap(Bitmap bitmap) {
        this.centerBitmap = bitmap;
    }

    public void setDrawArc(boolean drawArc) {
        this.drawArc = drawArc;
    }

    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public void setImageColor(Integer color) {
        this.imageColor = color;
    }

    public void setCircleStyle(Paint.Style fill) {
        this.circleStyle = fill;
    }

    public void setTextColor(Integer color) {
        this.textColor = color;
    }

    public void setHeadingText(String text) {
        this.headingText = text;
    }

    public void setAMPMText(String text) {
        this.ampmText = text;
    }

    public void setTopSubHeadingText(String text) {
        this.topSubHeadingText = text;
    }

    public void setBottomSubHeadingText(String text) {
        this.bottomSubHeadingText = text;
    }

    public void setCenterText(String text) {
        this.centerText = text;
    }

    public String getCenterText(){
        return centerText;
    }

    public void setTileId(String tileId) {
        this.tileId = tileId;
    }

    public void setResizeImage(boolean enabled) {
        this.resizeImage = enabled;
    }

    public void setRingCropImage(boolean enabled) {
        this.ringCropImage = enabled;
    }

    public void setCircleCropImage(boolean circleCropImage) {
        this.circleCropImage = circleCropImage;
    }

    public void setDrawImageCentered(boolean drawImageCentered) {
        this.drawImageCentered = drawImageCentered;
    }

    public Float getBrightness() {
        return brightness;
    }

    public Boolean getPowerState(){
        return powerState;
    }

    public void setPowerState(boolean isOn) {
        powerState = isOn;
    }

    public void setPowerState(PowerState powerState) {
        // Every value except OFF, null included, counts as on.
        this.powerState = (powerState != PowerState.OFF);
    }


    public Integer getScrollWipeDuration() {
        return scrollWipeDuration;
    }

    public void setScrollWipeDuration(Integer duration) {
        scrollWipeDuration = duration;
    }

    public void setAnimator(ValueAnimator arg1) {
        this.animator = arg1;
    }

    public ValueAnimator getAnimator() {
        return this.animator;
    }

    public GridElementType getType(){
        return type;
    }

    public void setType(GridElementType type){
        this.type = type;
    }

    public void setDrawImageScaling(float scaling) {
        drawImageScaling = scaling;
    }

    public void setPopulateImageCache(boolean populateImageCache) {
        this.populateImageCache = populateImageCache;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        // Replaces whatever bitmap was shown, including one set directly through
        // setCenterImageBitmap, and requests a redraw.
        centerBitmap = bitmap;
        this.invalidate();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) { }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) { }

    public String getCenterImagePath() {
        return centerImagePath;
    }

    public void setCenterImagePath(String centerImagePath) {
        this.centerImagePath = centerImagePath;
    }

    public void setCenterImageUrl(String centerImageUrl) {
        this.centerImageUrl = centerImageUrl;
    }
}
