// Stands in for android.support.wearable.view.CircledImageView of the wearable support library
// (com.google.android.support:wearable), which no Maven registry serves: only the members the app
// calls.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image on a filled circle of the circle colour. */
public class CircledImageView extends ImageView {
    /**
     * Starts transparent and ignores the layout's attributes, unlike the library's view, which
     * reads its circle colour from them.
     */
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setColor(0);
    }

    public void setCircleColor(int color) {
        circle.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, circle);
        super.onDraw(canvas);
    }
}
