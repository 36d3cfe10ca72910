/*
 * Lets the user pick lights, groups, locations and scenes for one home-screen widget instance,
 * then saves that choice. onCreate checks for a stored token and a valid widget id, and sets up a
 * multi-choice list backed by FavouriteWidgetConfigureListAdapter. It starts two HTTP queries
 * whose listeners fill FavouriteItemCollection and then pass its lists to the adapter. When OK is
 * pressed, the checked positions are mapped back to item uuids by type and written, with the
 * opacity choice, to a preferences file named after the widget id. The result is RESULT_CANCELED
 * from the start and becomes RESULT_OK only in that save path.
 */
package com.qualeno.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.qualeno.app.R;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class FavouriteWidgetConfigureActivity extends AppCompatActivity {

    private FavouriteWidgetConfigureListAdapter listAdapter;

    /**
     * Shared by both response listeners: each one loads its response into this collection and then
     * hands the resulting lists to the adapter.
     */
    private FavouriteItemCollection favouriteItems = new FavouriteItemCollection();

    /**
     * Key names in the per-widget preferences file; the save handler writes one string set per
     * item type, plus the opacity, under these keys.
     */
    public static String lightIdsKey = "light_ids";
    public static String sceneIdsKey = "scene_ids";
    public static String groupIdsKey = "group_ids";
    public static String locationIdsKey = "location_ids";
    public static String opacityKey = "opacity";

    /**
     * Widget instance being configured; it also names the preferences file, as "widget-" followed
     * by this id.
     */
    int appWidgetId = 0;

    @InjectView(R.id.widget_list_view)
    RepaintedListView listView;

    @InjectView(R.id.widget_opacity)
    RadioGroup backgroundOpacity;
    Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.qualeno.lifx.R.layout.layout_widget_config);
        // Fills listView and backgroundOpacity by view id, so it must run after setContentView has
        // created those views.
        ButterKnife.inject(this);
        // Set first so that any early finish, including the token and widget id checks below,
        // reports cancellation to the widget host, which then does not add the widget.
        setResult(RESULT_CANCELED);

        final TokenCredentials credentials = AndroidCloudConfiguration.loadCredentials(getApplicationContext());
        // A saved login token is required; without one the user is told to log in and finish is
        // requested.
        if (credentials == null || credentials.getToken() == null) {
            Toast.makeText(getApplicationContext(), "In order to use the Lumino widget, log into the Lumino app first.", Toast.LENGTH_LONG).show();
            finish();
        }

        listAdapter = new FavouriteWidgetConfigureListAdapter(getApplicationContext(), com.qualeno.lifx.R.layout.layout_config_list);
        // In multiple choice mode the ListView keeps a checked flag per position, which the save
        // handler later reads through getCheckedItemPositions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object listObject = listAdapter.getItem(position);
                if (listObject instanceof FavouriteWidgetConfigureListItem) {
                    FavouriteWidgetConfigureListItem item = (FavouriteWidgetConfigureListItem) listObject;
                    item.toggle();
                }
            }
        });

        // The two queries answer independently and in either order, and each listener adds its own
        // sections and refreshes. The listener fields are set by field initialisers, which run
        // before onCreate, so they are not null here.
        HttpApiQuery.getAllLights(getApplicationContext(), dataListener, null);
        HttpApiQuery.getScenes(getApplicationContext(), favouritesListener, null);
        DisplayUtil.applyActionBarColor(this, getSupportActionBar(), getResources(), com.qualeno.lifx.R.color.black);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(com.qualeno.lifx.R.string.favourite_configuration_title);
        }

        okButton = (Button) findViewById(R.id.okconfig);
        okButton.setOnClickListener(saveClickListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // With no extras, appWidgetId keeps its initial 0, which equals INVALID_APPWIDGET_ID, so
        // the activity also ends here.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Receives the scene list, loads it into favouriteItems and appends the scenes to the adapter.
     */
    private Response.Listener<JSONArray> favouritesListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            storeFavourites(response);
        }

        public void storeFavourites(JSONArray scenes) {
            favouriteItems.loadScenes(scenes);
            listAdapter.addScenes(favouriteItems.getScenes());
            refreshList();
        }
    };

    /**
     * Receives all lights. If favouriteItems cannot load them, the no-data dialog is shown;
     * otherwise lights, groups and locations are added together before a single refresh.
     */
    private Response.Listener<JSONArray> dataListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            applyFavourites(response);
        }

        public void applyFavourites(JSONArray allLightsJsonArray) {
            if (!favouriteItems.loadLights(allLightsJsonArray)) {
                FavouriteWidgetNoDataDialog.showNoDataDialog(FavouriteWidgetConfigureActivity.this);
            } else {
                listAdapter.addLights(favouriteItems.getLights());
                listAdapter.addGroups(favouriteItems.getGroups());
                listAdapter.addLocations(favouriteItems.getLocations());

                refreshList();
            }
        }
    };

    /**
     * Posts the adapter notification and a redraw of the rows to the UI thread, so this can be
     * called from either response callback.
     */
    private void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.notifyDataSetChanged();
                listView.invalidateViews();
            }
        });
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Store the selected ids and the opacity for this widget
            final Context context = FavouriteWidgetConfigureActivity.this;
            final Set<String> lights = new HashSet<String>();
            final  Set<String> scenes = new HashSet<String>();
            final Set<String> groups = new HashSet<String>();
            final  Set<String> locations = new HashSet<String>();

            // Holds positions whose checked state was set at some point; a false value means the
            // row was later unchecked, so only true entries count.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            if (checked != null) {
                for (int index = 0; index < checked.size(); index++) {
                    if (checked.valueAt(index)) {

                        // Get the selected item
                        int position = checked.keyAt(index);
                        // Header rows are String titles and are skipped; any other row is cast to
                        // FavouriteItem. An item whose type is outside 1 to 4 ends up in none of
                        // the sets.
                        Object o = listView.getAdapter().getItem(position);
                        if( !(o instanceof String) ) {
                            FavouriteItem selectedThing = (FavouriteItem) o;

                            // Item types: 1 light, 2 group, 3 location, 4 scene
                            if (selectedThing.getType() == 4) {
                                scenes.add(selectedThing.getUuid());
                            } else if (selectedThing.getType() == 2) {
                                groups.add(selectedThing.getUuid());
                            } else if (selectedThing.getType() == 3) {
                                locations.add(selectedThing.getUuid());
                            } else if (selectedThing.getType() == 1) {
                                lights.add(selectedThing.getUuid());
                            }
                        }
                    }
                }
            }

            // Mode 0 is Context.MODE_PRIVATE; for example, widget id 42 gives the file name
            // widget-42.
            SharedPreferences widgetPrefs = context.getSharedPreferences("widget-" + appWidgetId, 0);
            SharedPreferences.Editor prefsEditor = widgetPrefs.edit();
            prefsEditor.putStringSet(lightIdsKey, lights);
            prefsEditor.putStringSet(sceneIdsKey, scenes);
            prefsEditor.putStringSet(groupIdsKey, groups);
            prefsEditor.putStringSet(locationIdsKey, locations);
            // Stores the view id of the checked radio button, or -1 when none is checked.
            prefsEditor.putInt(opacityKey, backgroundOpacity.getCheckedRadioButtonId());
            // commit writes synchronously, so the values are stored before onUpdate runs below.
            prefsEditor.commit();

            // It is the responsibility of the configuration activity to update the app widget
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);

            // A FavouriteWidgetSmall instance runs onUpdate for only this widget id, and the
            // activity then closes with the RESULT_OK set above.
            FavouriteWidget widget = new FavouriteWidgetSmall();
            widget.onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
            finish();
        }
    };

    /**
     * Called by FavouriteWidgetNoDataDialog to close the configuration without adding the widget.
     */
    public void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
