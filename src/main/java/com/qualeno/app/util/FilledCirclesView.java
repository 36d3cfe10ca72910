/*
 * Base view that draws a horizontal row of circles, filling the first ones and outlining the rest.
 * Subclasses supply the count, filled count, size, spacing, top padding and colour through the
 * abstract getters. Each constructor calls getCircleCircumference and initPaint, so subclass
 * overrides run before subclass fields are initialized. onMeasure sizes the view to fit the whole
 * row, and onDraw lays the circles out left to right with the same spacing.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public abstract class FilledCirclesView extends View {

    protected int radius;
    protected Paint paint;

    public FilledCirclesView(Context context) {
        super(context);
        radius = getCircleCircumference() / 2;
        initPaint();
    }

    public FilledCirclesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getCircleCircumference() / 2;
        initPaint();
    }

    public FilledCirclesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = getCircleCircumference() / 2;
        initPaint();
    }

    protected abstract int getCirclePaddingTop();
    protected abstract int getCirclePaddingBetweenCircles();
    protected abstract int getNumberOfCircles();
    protected abstract int getNumberOfFilledCircles();
    protected abstract int getCircleCircumference();
    protected abstract int getCircleColor();

    protected void initPaint() {
        paint = new Paint();
        paint.setColor(getCircleColor());
        // The stroke width applies to both styles; onDraw switches between filled and outline for
        // each circle.
        paint.setStrokeWidth(4.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The starting x offset is 10 passed through pxToDp, so it depends on density: at density
        // 3.0 it is 3.
        int offset = DisplayUtil.pxToDp(10);

        for (int counter = 0; counter < getNumberOfCircles(); counter++ ){
            // Circles whose index is below the filled count are solid: with 5 circles and 2
            // filled, circles 0 and 1 are filled.
            paint.setStyle(counter < getNumberOfFilledCircles() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(radius + offset, radius + getCirclePaddingTop(), radius, paint);
            offset += getCircleCircumference() + getCirclePaddingBetweenCircles();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Example: circumference 20, spacing 6 and 4 circles give width 80 + 18 + 10 = 108, and
        // top padding 4 gives height 20 + 4 + 2 = 26.
        int desiredWidth    = (getCircleCircumference() * getNumberOfCircles()) + (getCirclePaddingBetweenCircles() * (getNumberOfCircles() - 1)) + 10;
        int desiredHeight   = getCircleCircumference() + getCirclePaddingTop() + 2;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }
}
