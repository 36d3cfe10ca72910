/*
 * Builds schedule tile images. generatePreview finds the colors of a schedule's target, either a
 * scene's light colors or the colors of a light entity's member lights. It renders them with
 * ScenePreviewGenerator, scales the result into a 150 by 150 bitmap and darkens it with a
 * left-to-right gradient. The result is cached as a PNG named after the schedule id. Later calls
 * skip rendering and decode that file. The two static layering helpers stack the background,
 * preview and texture drawables into a LayerDrawable for the tile.
 */
package com.qualeno.app.schedules;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;

import com.qualeno.app.scenes.ScenePreviewGenerator;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.model.HSBKColor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SchedulePreviewGenerator {

    private static File getScheduleFile(Context context, String scheduleId) {
        File dir = context.getFilesDir();
        // The file name is built from the files directory path string plus the schedule id, so
        // each schedule has one cached preview.
        return new File(dir.getPath() + "schedule-" + scheduleId + "-enabled");
    }

    public static Bitmap generatePreview(Context context, Schedule schedule, Client client) {
        File previewFile = getScheduleFile(context, schedule.getId().toString());

        // Rendering happens only when no cached file exists, so a stored preview is reused until
        // the file is removed.
        if (!previewFile.exists()) {
            List<HSBKColor> colors = new ArrayList<>();
            Entity entity = client.getEntity(schedule.getTarget());
            // A target that is neither a Scene nor a LightEntity leaves the color list empty, and
            // createPreview is still called with it.
            if (entity instanceof Scene) {
                colors = ((Scene)entity).getLightColors();
            }
            else if (entity instanceof LightEntity) {
                for (LUID uid : ((LightEntity) entity).getLightTarget().getMembers()) {
                    LightEntity light = client.getLightEntity(uid);
                    // Member lights the client cannot resolve are skipped, so the list can be
                    // shorter than the member count.
                    if (light != null) {
                        colors.add(light.getLightTarget().getColor());
                    }
                }
            }

            context.getResources();
            Bitmap mappedBmp = ScenePreviewGenerator.INSTANCE.createPreview(colors);

            //Apply dark texture
            int textureDimension = 150;
            Bitmap darkBmp = Bitmap.createBitmap(textureDimension, textureDimension, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(darkBmp);
            Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setDither(true);
            paint.setFilterBitmap(true);

            Rect bounds = new Rect();
            bounds.set(0, 0, textureDimension, textureDimension);
            // The null source rect scales the whole preview, whatever its size, into the 150 by
            // 150 bounds.
            canvas.drawBitmap(mappedBmp, null, bounds, paint);

            // The gradient runs horizontally along y = 75, from black at alpha 0x4C (76 of 255) at
            // x = 0 to fully transparent at x = 150, shading the left side of the tile.
            Shader mShader = new LinearGradient( 0, textureDimension/2, textureDimension, textureDimension/2,
                new int[] { 0x4C000000, 0x00000000},
                null,
                Shader.TileMode.REPEAT ) ;
            paint = new Paint();
            paint.setDither(true);
            paint.setShader( mShader );
            canvas.drawRect( 0, 0, textureDimension, textureDimension, paint) ;

            previewFile = getScheduleFile(context, schedule.getId().toString());
            FileOutputStream out = null;

            // Write errors are only printed, so a failed write can leave no file or a partial one;
            // the decode below then decides what is returned.
            try {
                out = new FileOutputStream(previewFile);
                darkBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            previewFile = getScheduleFile(context, schedule.getId().toString());
        }
        //load
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        try {
            // Returns null if the file cannot be opened or decoded; callers must handle a missing
            // bitmap.
            bitmap = BitmapFactory.decodeStream(new FileInputStream(previewFile), null, options);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public static Drawable buildTileBackground(Resources res, Drawable bgBitmap, Drawable texture, Drawable mainBMP) {
        // Insets are converted from dp to pixels; for example, at a density of 2.0, 7 dp is 14 px
        // and 20 dp is 40 px.
        int bgInsetV = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
            res.getDisplayMetrics());

        int bgInsetH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
            res.getDisplayMetrics());

        Drawable[] layers = new Drawable[3];

        layers[0] = bgBitmap;
        layers[1] = mainBMP;
        layers[2] = texture;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // The preview layer is inset by 7 dp on each side, and its bottom inset is 2 pixels
        // smaller, so at density 2.0 it is 14, 14, 14 and 12 px.
        layerDrawable.setLayerInset(1,bgInsetV, bgInsetV, bgInsetV, bgInsetV - 2);
        // The texture layer sits further in, at 20 dp, again with a bottom inset 2 pixels smaller.
        layerDrawable.setLayerInset(2,bgInsetH, bgInsetH, bgInsetH, bgInsetH - 2);
        return layerDrawable;

    }

    public static Drawable layerDrawables(Drawable bgBitmap, Drawable mainBMP){
        Drawable[] layers = new Drawable[2];
        layers[0] = bgBitmap;
        layers[1] = mainBMP;
        // Both layers fill the full bounds with no insets, so the main drawable is drawn straight
        // over the background.
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        return layerDrawable;

    }

}
