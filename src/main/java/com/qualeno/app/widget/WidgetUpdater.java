/*
 * Fills a home screen widget's grid with one child view for each favourite item chosen for that
 * widget, then pushes the result through AppWidgetManager. The preferences file
 * "widget-<appWidgetId>" holds the chosen light, group, location and scene ids and a background
 * choice; the item collection is filtered by those ids and capped at rows × columns. setRowCount
 * and setColumnCount must be called before populateWidget, because the item layout and the cap
 * both read them, and while either is 0 no items are added. Each child gets an icon chosen by item
 * type, the item name and a broadcast PendingIntent to targetClass. parseColor is a static helper
 * that turns a JSON object into an HSBKColor.
 */
package com.qualeno.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.RemoteViews;

import com.qualeno.app.R;
import com.qualeno.app.scenes.ScenePreviewGenerator;
import com.qualeno.app.util.ColorUtil;
import com.qualeno.app.util.ImageUtil;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that generates a widget <code>RemoteViews</code> from a
 * <code>FavouriteItemCollection</code>.
 */
public class WidgetUpdater {
    private Context context;
    private int appWidgetId;
    private int rowCount;
    private AppWidgetManager appWidgetManager;
    /**
     * Filled by applyBulbIcon with the item colour at brightness 1.0; it is never cleared, so
     * entries build up across populateWidget calls.
     */
    private Map<String, HSBKColor> colorByItemId = new HashMap<String, HSBKColor>();
    /**
     * One child view for each item id, overwritten when the same id comes up again.
     */
    private Map<String, RemoteViews> viewsByItemId = new HashMap<String, RemoteViews>();
    private Class targetClass;
    private RemoteViews remoteViews;
    private int columnCount;
    /**
     * Recomputed from the column count in setColumnCount.
     */
    private int cellSizePx;

    /**
     * Constructor for <code>WidgetUpdater</code>
     * @param context The <code>Context</code> in which this instance is
     *                being used
     * @param appWidgetManager The <code>AppWidgetManager</code>
     * @param appWidgetId The id of the app widget
     * @param views The <code>RemoteViews</code> containing the widget views
     * @param targetClass The <code>Class</code> that receives the click
     *                    broadcasts of the widget items.
     */
    public WidgetUpdater(Context context, AppWidgetManager appWidgetManager,
                         int appWidgetId, RemoteViews views,
                         Class targetClass) {
        this.remoteViews = views;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetId = appWidgetId;
        this.context = context;
        this.targetClass = targetClass;
    }

    /**
     * Utility method for getting the cell size for a given
     * number of columns.
     * @param columns The number of columns that the size is being calculated for
     * @return The size of a widget grid cell for the supplied number
     * of columns.
     */
    public static int cellSizeFor(int columns) {
        // Linear in the column count: 1 column gives 40 and 3 columns give 180.
        return 70 * columns - 30;
    }


    public void setRemoteViews (RemoteViews views) {
        this.remoteViews = views;
    }

    /**
     * Adds views to the supplied <code>RemoteViews</code> by
     * going through the supplied <code>FavouriteItemCollection</code> whilst
     * taking into account the <code>appWidgetId</code>'s configuration.
     * @param appWidgetId The id of the app widget
     * @param ic The <code>FavouriteItemCollection</code> to filter.
     *           Each item represents a favourite item in the app.
     * @param rv The <code>RemoteViews</code> containing the widget views.
     */
    public void populateWidget(int appWidgetId, FavouriteItemCollection ic, RemoteViews rv ) {
        int layoutId = getItemLayoutId();

        // Clearing the grid first means that repopulating the same RemoteViews does not stack a
        // second set of children.
        rv.removeAllViews(R.id.widget_grid_layout);

        // Missing keys yield empty sets, and a missing opacity yields -1, which
        // getBackgroundResource maps to the default background.
        SharedPreferences sp = context.getSharedPreferences("widget-" + appWidgetId,  Context.MODE_PRIVATE);
        Set<String> lightIdList = sp.getStringSet(FavouriteWidgetConfigureActivity.lightIdsKey, Collections.<String>emptySet());

        Set<String> sceneIdList = sp.getStringSet(FavouriteWidgetConfigureActivity.sceneIdsKey, Collections.<String>emptySet());

        Set<String> groupIdList = sp.getStringSet(FavouriteWidgetConfigureActivity.groupIdsKey, Collections.<String>emptySet());

        Set<String> locationIdList = sp.getStringSet(FavouriteWidgetConfigureActivity.locationIdsKey, Collections.<String>emptySet());
        int opacity = sp.getInt(FavouriteWidgetConfigureActivity.opacityKey, -1);

        rv.setInt(R.id.widget_grid_layout, "setBackgroundResource", getBackgroundResource(opacity));
        List<FavouriteItem> filteredItemList = ic.filterAll(lightIdList, groupIdList, locationIdList, sceneIdList);

        // Items beyond rows × columns are dropped; for example a 2×2 widget shows at most the
        // first 4 filtered items.
        int maxCellCount = rowCount * columnCount;
        for (int i = 0; i < filteredItemList.size(); i++) {
            if ( i >= maxCellCount ) {
                break;
            }
            FavouriteItem item = filteredItemList.get(i);
            RemoteViews childRemoteView = new RemoteViews(context.getPackageName(),layoutId);
            String id = item.getUuid();
            viewsByItemId.put(id, childRemoteView);
            childRemoteView.setViewPadding(R.id.imageView, 20, 0, 20, 0);
            childRemoteView.setTextViewText(R.id.textView1, item.getName());
            // Type 1 gets the bulb icon, type 4 the scene preview and types 2 and 3 the group
            // icon; any other type gets no icon, and the layout's default image is left in place.
            if (item.getType() == 1) {
                applyBulbIcon(item, childRemoteView, id);
            } else if (item.getType() == 4) {
                applySceneIcon(item, childRemoteView);
            } else if (item.getType() == 3 || item.getType() == 2) {
                applyGroupIcon(item, childRemoteView);
            }
            // The receiver reads these extras to find the item, its type and the widget it belongs
            // to.
            Intent clickIntent = new Intent(context, targetClass);
            clickIntent.putExtra("methodName", "onClickSetPower");
            clickIntent.putExtra("id", id);
            clickIntent.putExtra("layoutId", childRemoteView.getLayoutId());
            clickIntent.putExtra("appWidgetId", appWidgetId);
            clickIntent.putExtra("type", item.getType());

            // PendingIntents whose intents differ only in their extras count as the same, so
            // giving each intent its own request code stops one item's click from reusing another
            // item's extras. With flags 0, an existing matching PendingIntent is kept unchanged.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, clickIntent.hashCode(),
                    clickIntent, 0);
            childRemoteView.setOnClickPendingIntent(R.id.imageView, pendingIntent);
            rv.addView(R.id.widget_grid_layout, childRemoteView);
        }
        // A failure while pushing the views is logged and not propagated, so the caller continues.
        try {
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        } catch (RuntimeException re){
            Log.e("Widget Error : " + re.getMessage());
        }
    }

    /**
     * Compares the stored value with the three option view ids; -1 or any other value gives the
     * solid background.
     */
    private int getBackgroundResource(Integer opacityResourceId){
        int retValue = com.qualeno.lifx.R.drawable.widget_bg;

        if (opacityResourceId == R.id.widget_transparent){
            retValue = com.qualeno.lifx.R.drawable.widget_bg_transparent;
        } else if (opacityResourceId == R.id.widget_semi_transparent){
            retValue = com.qualeno.lifx.R.drawable.widget_bg_semi_transparent;
        } else if (opacityResourceId == R.id.widget_solid){
            retValue = com.qualeno.lifx.R.drawable.widget_bg;
        }
        return retValue;
    }

    /**
     * An unreachable group shows the offline bitmap without a tint being set, a group that is off
     * is tinted gray, and one that is on is tinted blue.
     */
    private void applyGroupIcon(FavouriteItem item, RemoteViews childRemoteView) {
        Bitmap bitmap;
        if (!item.isReachable()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    com.qualeno.lifx.R.drawable.bulb_offline);
        } else if (!item.isPowerOn()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    com.qualeno.lifx.R.drawable.bulb_group_off);
            childRemoteView.setInt(R.id.imageView, FavouriteWidget.setColorFilterName,
                    ResourcesCompat.getColor(context.getResources(), com.qualeno.lifx.R.color.lifx_gray, null));
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    com.qualeno.lifx.R.drawable.bulb_group);
            childRemoteView.setInt(R.id.imageView, FavouriteWidget.setColorFilterName,
                    ResourcesCompat.getColor(context.getResources(), com.qualeno.lifx.R.color.lifx_blue, null));
        }
        childRemoteView.setImageViewBitmap(R.id.imageView, bitmap);
    }

    /**
     * Brightness is forced to 1.0 so that a dimmed bulb's tint still shows its full colour; a
     * stored brightness of 0.2 tints the same as 1.0.
     */
    private void applyBulbIcon(FavouriteItem item,
                               RemoteViews childRemoteView, String id) {
        Bitmap bitmap;
        HSBKColor itemColor = item.getColor();
        HSBKColor updateColor = new HSBKColor(itemColor.getHue(), itemColor.getSaturation(),
                1.0f, itemColor.getKelvin());
        colorByItemId.put(id, updateColor);
        if (!item.isReachable()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    com.qualeno.lifx.R.drawable.bulb_offline);
            childRemoteView.setInt(R.id.imageView, FavouriteWidget.setColorFilterName,
                    ResourcesCompat.getColor(context.getResources(), com.qualeno.lifx.R.color.lifx_gray, null));
        } else if (!item.isPowerOn()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    com.qualeno.lifx.R.drawable.bulb_off);
            childRemoteView.setInt(R.id.imageView, FavouriteWidget.setColorFilterName,
                    ResourcesCompat.getColor(context.getResources(), com.qualeno.lifx.R.color.lifx_gray, null));
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    com.qualeno.lifx.R.drawable.bulb);
            int color = ColorUtil.hsbkToColor(updateColor, 0.03f, 1f);
            childRemoteView.setInt(R.id.imageView, FavouriteWidget.setColorFilterName, color);
        }
        childRemoteView.setImageViewBitmap(R.id.imageView, bitmap);
    }

    /**
     * The preview is scaled to 65×65 and clipped to a circle. The circle is drawn first as the
     * destination, and SRC_IN then keeps preview pixels only where the circle is opaque. If the
     * preview is null, no image is set.
     */
    private void applySceneIcon(FavouriteItem item, RemoteViews childRemoteView) {
        Bitmap preview = ScenePreviewGenerator.INSTANCE.getPreview(context, item.getUuidNoDashes());
        int scaledHeight = 65;
        int scaledWidth = 65;
        preview = ImageUtil.INSTANCE.scaleBitmap(preview, scaledHeight, scaledWidth);

        if ( preview != null ) {
            Bitmap output = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            int min = preview.getHeight();
            // Both sides of the source and destination rectangle use the preview's height, so the
            // circle's diameter equals that height.
            final Rect rect = new Rect(0, 0, min, min);

            // Draw a circle and keep only the part of the preview inside it
            paint.setAntiAlias(true);
            canvas.drawCircle(min / 2, min / 2, min / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(preview, rect, rect, paint);

            childRemoteView.setImageViewBitmap(R.id.imageView, output);
        }
    }

    /**
     * A single row takes precedence over a single column, so a 1×1 widget uses the smaller layout.
     */
    private int getItemLayoutId() {
        int layoutId = com.qualeno.lifx.R.layout.widget_element;
        if (rowCount == 1) {
            layoutId = com.qualeno.lifx.R.layout.widget_element_smaller;
        } else if (columnCount == 1) {
            layoutId = com.qualeno.lifx.R.layout.widget_element_thin;
        }
        return layoutId;
    }

    /**
     * Hue, saturation and kelvin are read from the nested "color" object and brightness from the
     * top level, and each missing field defaults to 0. A missing "color" object throws
     * JSONException. For example {"brightness":0.5,"color":{"kelvin":3500}} gives (0, 0, 0.5,
     * 3500).
     */
    public static HSBKColor parseColor(JSONObject json) throws JSONException {
        JSONObject colorObj = json.getJSONObject("color");
        float hue = 0;
        if ( colorObj.has("hue")) {
            hue = (float)colorObj.getDouble("hue");
        }

        float saturation = 0;
        if (colorObj.has("saturation")) {
            saturation = (float)colorObj.getDouble("saturation");
        }

        float brightness = 0;
        if (json.has("brightness")) {
            brightness = (float) json.getDouble("brightness");
        }

        int kelvin = 0;
        if (colorObj.has("kelvin")) {
            kelvin = colorObj.getInt("kelvin");
        }

        return new HSBKColor(hue, saturation, brightness, kelvin);
    }
    
    /**
     * Also recomputes cellSizePx, so the column count and cell size stay in step.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        this.cellSizePx = WidgetUpdater.cellSizeFor(this.columnCount);
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

}
