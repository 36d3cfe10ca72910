/*
 * Base AppWidgetProvider for the four widget sizes; subclasses supply the default layout, rows,
 * columns and class. All working state is static and shared by every widget: the item collection,
 * the last seen context, one WidgetUpdater per widget id, a refreshing flag and a Handler.
 * refreshData requests lights and scenes through HttpApiQuery. Each listener caches the raw JSON
 * in default SharedPreferences, reloads the collection and redraws every widget through
 * updateAllWidgets, which runs each subclass's onUpdate. A power tap arrives as a broadcast, is
 * applied to the collection at once, is sent as a command, and is followed by a refresh two
 * seconds later.
 */
package com.qualeno.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qualeno.app.AnalyticsApplication;
import com.qualeno.app.LifxApplication;
import com.qualeno.lifx.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FavouriteWidget  extends AppWidgetProvider {

    /**
     * Keyed by app widget id; onUpdate stores a new updater for each id every time it runs.
     */
    private static Map<Integer, WidgetUpdater> updaters = new HashMap<Integer, WidgetUpdater>();
    /**
     * Set by each callback from the context it receives; cache loading and both data listeners do
     * nothing while it is null.
     */
    private static Context appContext;
    /**
     * Caps columnsFromWidth to the six column layouts in layoutForColumns.
     */
    private static int maxColumns = 6;
    public static String setColorFilterName = "setColorFilter";
    /**
     * Transition passed for group and location commands; light commands pass 0.5f.
     */
    private static float transitionDuration = 1;
    /**
     * Set by refreshData and cleared by the first lights or scenes response, a request error, or a
     * size change; forced refreshes and scheduleRefresh read it.
     */
    private static boolean refreshing = false;
    /**
     * new Handler() binds to the Looper of the thread that initialises this class.
     */
    private static Handler handler = new Handler();

    /**
     * Runs a non-forced refresh, which sends requests even while another refresh is outstanding.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshData(appContext, false);
        }
    };

    private static FavouriteItemCollection collection = new FavouriteItemCollection();

    private static Response.Listener<JSONArray> lightsListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            handleLights(response);
        }

        public void handleLights(JSONArray jsonArray) {
            refreshing = false;
            if(appContext != null) {
                // The raw array is cached before parsing so loadCachedItems can rebuild the
                // collection after the process restarts.
                SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                settings.putString("lightsJson", jsonArray.toString());
                settings.apply();

                if (collection == null) {
                    collection = new FavouriteItemCollection();
                }
                collection.loadLights(jsonArray);
                updateAllWidgets(appContext);
            }
        }
    };

    /**
     * Rebuilds the collection from the JSON cached by the listeners and needs appContext. It skips
     * missing or empty entries, and on malformed JSON it logs and keeps the current data for that
     * part.
     */
    public static void loadCachedItems() {
        if(appContext != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
            if (settings.contains("lightsJson")) {
                String lightsJson = settings.getString("lightsJson", "");
                if (!lightsJson.equals("")) {
                    try {
                        JSONArray response = new JSONArray(lightsJson);
                        collection.loadLights(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (settings.contains("scenesJson")) {
                String scenesJson = settings.getString("scenesJson", "");
                if (!scenesJson.equals("")) {
                    try {
                        JSONArray response = new JSONArray(scenesJson);
                        collection.loadScenes(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static Response.Listener<JSONArray> scenesListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            handleScenes(response);
        }

        public void handleScenes(JSONArray jsonArray) {
            refreshing = false;
            if(appContext != null) {
                SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                settings.putString("scenesJson", jsonArray.toString());
                settings.apply();

                if (collection == null) {
                    collection = new FavouriteItemCollection();
                }
                collection.loadScenes(jsonArray);
                updateAllWidgets(appContext);
            }
        }
    };

    /**
     * A failed or unsent request ends the refresh too, so later forced refreshes go ahead.
     */
    private static Response.ErrorListener refreshErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            refreshing = false;
        }
    };

    /**
     * Command responses are ignored; the refresh scheduled after each click replaces the state
     * shown.
     */
    private static Response.Listener<JSONObject> commandListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            handleCommand(response);
        }

        public void handleCommand(JSONObject jsonObject) {

        }
    };

    /**
     * Only logs, so a failed command leaves the locally toggled state on screen until the next
     * refresh reloads it.
     */
    private static Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts, such as updates, to onUpdate
        // before the custom handling below.
        super.onReceive(context, intent);
        this.appContext = context;

        if(collection.size() == 0) {
            loadCachedItems();
        }
        if(intent != null) {
            // Unlocking triggers one forced refresh only if this subclass has widgets placed; that
            // refresh serves all sizes.
            if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                if (countWidgetIds(context, this.getClass()) > 0)
                    forceRefresh(context);
            }
            if (intent.hasExtra("methodName") && intent.getStringExtra("methodName").equals("onClickSetPower")) {
                handleClick(context, intent);
            }
        }

    }

    public static List<Class> getWidgetClasses() {
        List<Class> widgets = new ArrayList<Class>();
        widgets.add(FavouriteWidgetSmall.class);
        widgets.add(FavouriteWidgetMedium.class);
        widgets.add(FavouriteWidgetLarge.class);
        widgets.add(FavouriteWidgetXLarge.class);
        return widgets;
    }

    public static int countWidgets(Context context) {
        return countWidgetIds(context, null);
    }

    /**
     * A null class counts widgets of all four sizes; a null context gives 0.
     */
    public static int countWidgetIds(Context context, Class cls) {
        int count = 0;
        if(context != null) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            List<Class> clses;
            if(cls != null) {
                clses = new ArrayList<Class>();
                clses.add(cls);
            } else {
                clses = getWidgetClasses();
            }
            for(Class c : clses) {
                count += widgetManager.getAppWidgetIds(new ComponentName(context, c)).length;
            }
        }
        return count;
    }



    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appContext = context;
        if(collection.size() == 0) {
            loadCachedItems();
        }

        for (int appWidgetId : appWidgetIds) {
            int layoutId = getDefaultLayout();
            int colCount = getDefaultColumns();
            int rowCount = getDefaultRows();
            // From Jelly Bean on, the widget's reported size replaces the subclass defaults, and
            // the layout follows the column count.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                colCount = columnsFromWidth(options);
                rowCount = rowsFromHeight(options);
                layoutId = layoutForColumns(colCount);
            }
            RemoteViews appWidget = new RemoteViews(context.getPackageName(), layoutId);
            WidgetUpdater updater = new WidgetUpdater(context,appWidgetManager,appWidgetId,appWidget, getWidgetClass());
            updater.setColumnCount(colCount);
            updater.setRowCount(rowCount);
            updaters.put(appWidgetId, updater);

            updater.populateWidget(appWidgetId, collection, appWidget);
        }
    }


    protected abstract int getDefaultLayout();
    protected abstract int getDefaultRows();
    protected abstract int getDefaultColumns();
    protected abstract Class getWidgetClass();

    /**
     * Handles a tap carrying the extras id and type (-1 when absent). The type comes from the
     * intent, while the item is found by exact id in the collection.
     */
    public void handleClick(Context context,  Intent intent) {
        String id = intent.getStringExtra("id");
        int type = intent.getIntExtra("type",-1);

        FavouriteItem item = collection.findItem(id);
        if(item != null) {

            // item state is about to be toggled
            boolean wasPowerOn = item.isPowerOn();

            // Scenes have no on/off state, so only lights, groups and locations are flipped
            // locally and redrawn. Example: tapping a group that is on sets it and its lights off
            // and recomputes its location from its children before the command is sent.
            if(type != 4) {
                // update widget UI to reflect new power state immediately
                item.setPowerOn(!wasPowerOn);
                updateAllWidgets(context);
            }

            if(type == 1) {
                // Each command sends the opposite of the state read before the local toggle.
                HttpApiQuery.setLightState(context, id, 0.5f, !wasPowerOn, commandListener, errorListener);
                LifxApplication.getAnalytics((AnalyticsApplication) context.getApplicationContext()).trackEvent("Widget", "Toggle Power", "light", null);
            } else if(type == 4) {
                HttpApiQuery.activateScene(context, id, 0.5f, commandListener, errorListener);
                LifxApplication.getAnalytics((AnalyticsApplication) context.getApplicationContext()).trackEvent("Widget", "Activate Scene", id, id);
            } else if(type == 2) {
                HttpApiQuery.setGroupState(context, id, transitionDuration, !wasPowerOn, commandListener, errorListener);
                LifxApplication.getAnalytics((AnalyticsApplication) context.getApplicationContext()).trackEvent("Widget", "Toggle Power", "group", null);
            } else if(type == 3) {
                HttpApiQuery.setLocationState(context, id, transitionDuration, !wasPowerOn, commandListener, errorListener);
                LifxApplication.getAnalytics((AnalyticsApplication) context.getApplicationContext()).trackEvent("Widget", "Toggle Power", "all", null);
            }

            // initiate refresh after 2 seconds
            scheduleRefresh(2000);
        }
    }

    /**
     * Posts refreshTask to run delay milliseconds later on the shared handler.
     */
    private void scheduleRefresh(int delay) {
        if(refreshing) {
            handler.removeCallbacksAndMessages(refreshTask);
        }
        handler.postDelayed(refreshTask, delay);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // clear the refreshing flag, as we will refresh immediately
        refreshing = false;

        this.appContext = context;
        WidgetUpdater updater = updaters.get(appWidgetId);

        // A resize rebuilds the RemoteViews for the new column count and updates the updater's
        // size before a forced refresh reloads data and redraws all widgets.
        int colCount = columnsFromWidth(newOptions);
        int layoutId = layoutForColumns(colCount);
        RemoteViews appWidget = new RemoteViews(context.getPackageName(), layoutId);

        if(updater == null) {
            updater = new WidgetUpdater(context, appWidgetManager,appWidgetId,appWidget, getWidgetClass());
        } else {
            updater.setRemoteViews(appWidget);
        }
        updater.setColumnCount(colCount);
        updater.setRowCount(rowsFromHeight(newOptions));
        forceRefresh(context);
    }

    public static void forceRefresh(Context context) {
        refreshData(context, true);
    }
    /**
     * Forced calls are dropped while a refresh is outstanding; non-forced calls always send both
     * requests, which share the one flag.
     */
    public static void refreshData(Context context, boolean force) {
        if(force && refreshing)
            return;
        refreshing = true;

        HttpApiQuery.getAllLights(context, lightsListener, refreshErrorListener);
        HttpApiQuery.getScenes(context, scenesListener, refreshErrorListener);
    }

    /**
     * Maps 2 to 6 columns to their layouts; any other count, including 1, gets the one-column
     * layout.
     */
    private int layoutForColumns(int colCount) {
        int layoutId = R.layout.favourite_widget_1col;
        if(colCount == 2) {
            layoutId =  R.layout.favourite_widget_2col;
        } else if(colCount == 3) {
            layoutId = R.layout.favourite_widget_3col;
        } else if(colCount == 4) {
            layoutId = R.layout.favourite_widget_4col;
        } else if(colCount == 5) {
            layoutId = R.layout.favourite_widget_5col;
        } else if(colCount == 6) {
            layoutId = R.layout.favourite_widget_6col;
        }

        return layoutId;
    }

    private int columnsFromWidth(Bundle newOptions) {
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        // Width in dp is divided by 70 and clamped to 1..maxColumns. Example: 250 gives 3, 40
        // gives 0 and becomes 1, and 500 gives 7 and becomes 6.
        int colCount = minWidth / 70;
        if(colCount == 0) {
            colCount = 1;
        } else if(colCount > maxColumns) {
            colCount = maxColumns;
        }
        return colCount;
    }

    private int rowsFromHeight(Bundle newOptions) {
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // Adds 30 before dividing by 70, with at least 1 row and no upper cap. Example: 110 gives
        // 2, and 30 gives 0 and becomes 1.
        int rowCount = (minHeight + 30) / 70;
        if(rowCount == 0) {
            rowCount = 1;
        }
        return rowCount;
    }


    /**
     * Called when the first widget of this subclass is placed; fetches fresh data for it.
     */
    @Override
    public void onEnabled(Context context) {
        forceRefresh(context);
    }

    /**
     * Being static, it uses reflection to create a throwaway instance of each size class, which
     * needs a no-argument constructor, and runs its onUpdate with that class's widget ids. A class
     * with none placed gets an empty array and draws nothing. Reflection failures are logged and
     * that class is skipped.
     */
    public static void updateAllWidgets(Context context) {
        appContext = context;
        if(collection.isEmpty()) {
            loadCachedItems();
        }
        List<Class> widgets = getWidgetClasses();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        for(Class c : widgets) {
            int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, c));
            try {
                ((FavouriteWidget) c.newInstance()).onUpdate(context, widgetManager, appWidgetIds);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDisabled(Context context) {

    }
}
