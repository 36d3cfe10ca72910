/*
 * Paints a solid circle in the color given to setColor, and nothing while no color has been set.
 * ArrayColorAdapter calls setColor only for rows whose color entry is non-null, so a row without
 * one shows an empty view.
 */
package com.qualeno.app.schedules;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class ColorCircleView extends View {

   private Integer color = null;

   private Paint paint = null;


   public ColorCircleView(Context context) {
      super(context);
   }

   public ColorCircleView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ColorCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   public ColorCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   public void setColor(Integer color) {
      this.color = color;

      paint = new Paint();
      paint.setColor(color.intValue());

   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if(color!=null) {
         // Center and radius all come from the height, so the circle is as tall as the view and
         // sits against its left edge; with integer division a height of 25 gives center (12, 12)
         // and radius 12.
         canvas.drawCircle(getHeight() / 2, getHeight() / 2, getHeight() / 2, paint);
      }
   }

}
