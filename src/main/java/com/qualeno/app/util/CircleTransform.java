/*
 * Picasso transformation that crops the centre square of a bitmap and draws it as a circle. A
 * shader offset by half the excess width or height paints an oval the size of that square.
 */
package com.qualeno.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {


		int minSize = Math.min(source.getWidth(), source.getHeight());

		// A 200×300 source gives minSize 200, xOffset 0 and yOffset 50.
		int xOffset = (source.getWidth() - minSize) / 2;
		int yOffset = (source.getHeight() - minSize) / 2;

		BitmapShader ss = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		Matrix matrix = new Matrix();
		// Moving the shader by minus the offsets puts the centre square at the origin, so the oval
		// at 0,0 shows the centre.
		matrix.setTranslate(-xOffset, -yOffset);
		ss.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(ss);

		Bitmap output = Bitmap.createBitmap(minSize, minSize, source.getConfig());

		Canvas canvas = new Canvas(output);
		canvas.drawOval(new RectF(0f, 0f, minSize, minSize), paint);

		// Picasso requires the source to be recycled when a transformation returns a new bitmap.
		source.recycle();

		return output;
	}

	@Override
	public String key() {
		// Picasso uses this key in its cache key, so it must differ from the keys of other
		// transformations.
		return "circle";
	}

}
