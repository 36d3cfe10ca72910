/*
 * Crops the source to its centred square, then draws that square only where an anti-aliased
 * circular stroke falls, leaving the rest transparent.
 */
package com.qualeno.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that keeps only a ring of strokeWidth pixels along the edge of the
 * centred square of the source.
 */
public class RingTransform implements Transformation {

    private final int strokeWidth;

    public RingTransform(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 200x100 source, size is 100 and the crop starts at x 50, y 0.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The stroke is centred on the radius, so size 100 and width 10 give radius 45 and a band
        // from 40 to 50 that touches the square's edge.
        new Canvas(output).drawCircle(size / 2f, size / 2f, (size - strokeWidth) / 2f, paint);

        // Picasso requires the source to be recycled when a different bitmap is returned.
        if (square != source) {
            square.recycle();
        }
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Includes the width so Picasso caches each width separately.
        return "ring" + strokeWidth;
    }
}
