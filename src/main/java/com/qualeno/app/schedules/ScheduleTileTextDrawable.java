/*
 * A Drawable that paints schedule tile text: an ellipsized title and subtitle, a large 12-hour
 * time and a small AM or PM label after it. The constructor converts an "HH:mm" string once into
 * the 12-hour text and the meridiem. draw lays out every line at fixed positions multiplied by
 * scale, and alpha and color filter changes are applied to the shared Paint.
 */
package com.qualeno.app.schedules;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class ScheduleTileTextDrawable extends Drawable {

    private final String title;
    private final String subtitle;
    private final String timeText;
    private final String meridiem;
    private final float scale;
    private final Paint paint;
    private final int color;

    public ScheduleTileTextDrawable(String title, String subtitle, String timeText, float scale, int color) {

        this.title = title;
        this.subtitle = subtitle;
        // Convert the "HH:mm" time into a 12-hour time string
        if (Integer.parseInt(timeText.substring(0, timeText.indexOf(':'))) <= 12) {
            this.timeText = String.format("%d:%02d", (Integer.parseInt(timeText.substring(0, timeText.indexOf(':'))) + 11) % 12 + 1, Integer.parseInt(timeText.substring(timeText.indexOf(':') + 1)));
        } else {
            this.timeText = String.format("%d:%02d", Integer.parseInt(timeText.substring(0, timeText.indexOf(':'))) - 12, Integer.parseInt(timeText.substring(timeText.indexOf(':') + 1)));
        }

        // Hours 0 to 11 get "AM" and 12 and later get "PM", so "12:00" shows as 12:00 PM.
        this.meridiem = (Integer.parseInt(timeText.substring(0, timeText.indexOf(':'))) < 12) ? "AM" : "PM";
        this.scale = scale;
        this.color = color;

        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);


    }

    @Override
    public void draw(Canvas canvas) {

        // The color is set again at the start of each draw because the same Paint is reused across
        // draws.
        paint.setColor(color);

        paint.setTextSize(13.07f*scale);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        int textLeft = (int)(15f*scale);
        int timeLeft = (int)(14f* scale);

        // Title and subtitle are cut to fit 74 scaled pixels, measured with the 13.07 text size
        // set just above.
        int lineWidth = (int)(74f*scale);

        canvas.drawText(ellipsizeText(title,lineWidth, paint), textLeft, 43f*scale, paint);
        canvas.drawText(ellipsizeText(subtitle,lineWidth, paint), textLeft, 56f*scale, paint);

        paint.setTextSize(23.33333f*scale);
        canvas.drawText(timeText, timeLeft, 86f*scale, paint);
        Rect mainTextBounds = new Rect();
        paint.getTextBounds(timeText, 0, timeText.length(), mainTextBounds);

        paint.setTextSize(8.666667f*scale);
        // The meridiem starts 4 scaled pixels after the measured width of the time text, on the
        // same baseline, so it follows times of any width.
        canvas.drawText(meridiem, timeLeft + mainTextBounds.width() + 4*scale, 86f*scale, paint);
    }

    private static String ellipsizeText(String txt, int textMaxLengthInPixels,Paint mPaint){

        int txtPixelLength;//the number of pixels this string consume in the screen.
        Rect bounds = new Rect();
        mPaint.getTextBounds(txt, 0, txt.length(), bounds);
        txtPixelLength = bounds.width();

        // Text narrower than the limit is returned unchanged; text exactly at the limit passes
        // this check but skips the loop, so it too is returned unchanged.
        if(txtPixelLength>=textMaxLengthInPixels){

            int tmpTxtLength = txt.length();
            int subCharInt = 0;//the number of sub chars in a string;
            String tmpStr = txt;

            // Each pass drops one more character from the original text and appends "...",
            // re-measuring until the result is no wider than the limit.
            while(txtPixelLength>textMaxLengthInPixels){
                subCharInt++;
                //in each cycle, sub one char from the string's tail
                tmpStr = txt.substring(0, tmpTxtLength - subCharInt)+"...";
                mPaint.getTextBounds(tmpStr, 0, tmpStr.length(), bounds);
                txtPixelLength = bounds.width();
            }

            txt = tmpStr;

        }
        return  txt;
    }
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the text covers only part of the bounds and the rest
        // stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
