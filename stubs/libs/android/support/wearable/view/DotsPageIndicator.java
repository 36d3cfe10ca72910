// Stands in for android.support.wearable.view.DotsPageIndicator of the wearable support library
// (com.google.android.support:wearable), which no Maven registry serves: only the members the app
// calls.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A dot for each column of the pager's current row, the current one filled. */
public class DotsPageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GridViewPager pager;

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    /**
     * Redraws only here; the library's indicator listens to the pager, so later page changes would
     * move its dots.
     */
    public void setPager(GridViewPager pager) {
        this.pager = pager;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(200, widthMeasureSpec), resolveSize(24, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pager == null || pager.adapter == null ? 0 : pager.adapter.getColumnCount(pager.row);
        for (int i = 0; i < count; i++) {
            paint.setAlpha(i == pager.column ? 255 : 100);
            canvas.drawCircle(getWidth() / 2f + (i - (count - 1) / 2f) * 16, getHeight() / 2f, 4, paint);
        }
    }
}
