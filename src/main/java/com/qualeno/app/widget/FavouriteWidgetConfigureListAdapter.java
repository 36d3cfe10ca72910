/*
 * Presents the configuration list as one flat sequence of section titles and FavouriteItem rows.
 * The activity appends locations, scenes, groups and lights through the add methods. getCount,
 * getItem and the header position helpers then map each list position to either a title string or
 * an item, with light rows reached as the children of groups. getView builds a header view for
 * titles, and a FavouriteWidgetConfigureListItem row with a tile button for items, styling the
 * tile by item type. getItemViewType keeps the two view kinds apart, so a recycled view always
 * matches the kind of row it is reused for.
 */
package com.qualeno.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeno.app.list.tiles.GridElementType;
import com.qualeno.app.list.tiles.LiveTileButton;
import com.qualeno.app.scenes.ScenePreviewGenerator;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.R;

import java.util.ArrayList;
import java.util.List;

public class FavouriteWidgetConfigureListAdapter extends ArrayAdapter implements ListAdapter {
    /**
     * These lists are filled only through the add methods, which append without removing
     * duplicates. The lights list is not counted as rows; it only decides whether the lights
     * header shows its spinner.
     */
    private List<FavouriteItem> lights = new ArrayList<FavouriteItem>();
    private List<FavouriteItem> locations = new ArrayList<FavouriteItem>();
    private List<FavouriteItem> groups = new ArrayList<FavouriteItem>();
    private List<FavouriteItem> scenes = new ArrayList<FavouriteItem>();

    /**
     * Section titles, read once from resources; getItem returns these strings for header rows.
     */
    private final String locationTitle;
    private final String scenesTitle;
    private final String lightsTitle;


    public FavouriteWidgetConfigureListAdapter(Context context, int resource) {
        super(context, resource);

        Resources res = context.getResources();
        locationTitle = res.getString(R.string.widget_config_location_title);
        scenesTitle = res.getString(R.string.widget_config_scenes_title);
        lightsTitle = res.getString(R.string.widget_config_lights_title);
    }

    public void addLights(List<FavouriteItem> newLights) {
        lights.addAll(newLights);
    }

    public void addScenes(List<FavouriteItem> newScenes) {
        scenes.addAll(newScenes);
    }

    public void addLocations(List<FavouriteItem> newLocations) {
        locations.addAll(newLocations);
    }

    public void addGroups(List<FavouriteItem> newGroups) {
        groups.addAll(newGroups);
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds: 0 for item rows and 1 for header titles, as getItemViewType assigns them.
        return 2;
    }

    @Override
    public int getCount() {
        // The section after the lights header is counted as groups plus their children, the rows
        // that walking groups and their children in getItemAt serves.
        int count = locations.size();
        count += scenes.size();
        count += groups.size();
        // Example: 2 locations, 1 scene and one group with 2 children give 2 + 1 + 1 + 2 rows plus
        // 3 titles, 9 in all.
        for (FavouriteItem group : groups) {
            if (group.getChildren() != null) {
                count += group.getChildren().size();
            }
        }

        // 3 labels: locations, scenes and lights.
        // If no scenes, there is no "scenes" label.
        int labels;
        if (scenes.size() == 0) {
            labels = 2;
        } else {
            labels = 3;
        }
        count += labels;

        return count;
    }

    /**
     * With 2 locations, 1 scene and one group of 2 children: position 0 is the locations title, 1
     * and 2 are locations, 3 is the scenes title, 4 the scene, 5 the lights title, 6 the group,
     * and 7 and 8 its children. Subtracting the titles already passed turns a position into the
     * index that getItemAt expects.
     */
    @Override
    public Object getItem(int position) {
        Object item = null;

        int lightsHeaderPos = lightsHeaderPosition();
        int scenesHeaderPos = scenesHeaderPosition();

        int headerCount = 3;
        // With no scenes there is no scenes title, so the lights title takes the position the
        // scenes title would have had (1 plus the location count), and item rows after it are
        // offset by 2 titles.
        if (scenes.size() == 0) {
            headerCount = 2;
            lightsHeaderPos = scenesHeaderPos;
        }

        if (position == locationHeaderPosition()) {
            item = locationTitle;
        } else if (position < scenesHeaderPos) {
            item = getItemAt(position - 1);
        } else if (scenes.size() > 0 && position == scenesHeaderPos) {
            item = scenesTitle;
        } else if (scenes.size() > 0 && position > scenesHeaderPos && position < lightsHeaderPos) {
            // Scene rows sit after two titles, so position p becomes getItemAt index p - 2, which
            // falls in the scene range.
            item = getItemAt(position - 2);
        } else if (position == lightsHeaderPos) {
            item = lightsTitle;
        } else {
            // Remaining positions are group and child rows, offset by every title before them.
            item = getItemAt(position - headerCount);
        }

        return item;
    }

    private int locationHeaderPosition() {
        return 0; // The 1st item in the list
    }

    // Position of the scenes header
    private int scenesHeaderPosition() {
        return 1 + // list header
                locations.size(); // locations
    }

    // Position of the lights header
    private int lightsHeaderPosition() {
        return scenesHeaderPosition() +
                1 + // scenes header
                scenes.size(); // scenes
    }

    /**
     * Index space: locations first, then scenes, then each group followed by its children. Returns
     * null when the index lies past the last child or the walk reaches getCount.
     */
    private FavouriteItem getItemAt(int position) {
        FavouriteItem item = null;

        if (position < locations.size()) { // location
            item = locations.get(position);
        } else if ((position >= locations.size()) &&       // scene
                (position < (locations.size() + scenes.size()))) {
            int index = position - locations.size();
            item = scenes.get(index);
        } else {
            int groupIndex = 0;
            int index = locations.size() + scenes.size();
            // Walks groups in order, giving each group one index and its children the following
            // ones; with 2 locations and 1 scene, index 3 is the first group and 4 is its first
            // child.
            while (index < getCount() && groupIndex < groups.size()) {
                item = groups.get(groupIndex);
                if (position == index) {
                    return item;
                }
                index++;

                if (item.getChildren() != null) {
                    for (FavouriteItem light : item.getChildren()) {
                        item = light;
                        if (position == index) {
                            return item;
                        }
                        index++;
                    }
                }
                groupIndex++;
            }
            return null;
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0 and ids are not stable, so selections can only be read by position,
        // as the activity does with getCheckedItemPositions.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        Object item = getItem(position);

        // Header?
        if (item instanceof String) {
            // Only a null convertView is inflated; a non-null one here is already a header view,
            // because titles have their own view type and the list recycles views per type.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layout_config_header, parent, false);
            }

            TextView labelView = (TextView) convertView.findViewById(com.qualeno.app.R.id.headerLabel);
            if (labelView != null) {
                labelView.setText((String) item);
            }

            ProgressBar spinner = (ProgressBar) convertView.findViewById(com.qualeno.app.R.id.widget_spinner);
            if (spinner != null) {
                // The spinner shows while that section's list is empty. With no scenes, the only
                // other title is the lights title, so any non-location header uses the lights
                // list.
                if (position == locationHeaderPosition()) {
                    setSpinnerVisible(spinner, locations);
                } else if (scenes.size() > 0 && position == scenesHeaderPosition()) {
                    setSpinnerVisible(spinner, scenes);
                } else if (scenes.size() == 0 || position == lightsHeaderPosition()) {
                    setSpinnerVisible(spinner, lights);
                }
            }

            view = convertView;

        } else {
            view = convertView;
            if (view == null) {
                LayoutInflater inflater =
                        (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The casts below require the root of this row layout to be a
                // FavouriteWidgetConfigureListItem.
                view = inflater.inflate(R.layout.layout_config_list, null, true);
            }
            FavouriteItem favouriteItem = (FavouriteItem) item;
            FavouriteWidgetConfigureListItem listItem = (FavouriteWidgetConfigureListItem) view;
            if (listItem.getLabelView() != null) {
                listItem.getLabelView().setText(favouriteItem.getName());
            }

            LiveTileButton btn = listItem.getTileButton();
            if (btn != null) {
                // The same button is rebound as rows are recycled, so reset runs before any of the
                // setters.
                btn.reset();
                btn.setLabel(favouriteItem.getName());
                btn.setTag(favouriteItem.getUuidNoDashes());
                btn.setTileId(favouriteItem.getUuidNoDashes());

                // Item types: 1 light, 2 group, 3 location, 4 scene
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Light rows get a wider left margin than group, location and scene rows.
                params.setMargins(favouriteItem.getType() == 1 ? 50 : 15, 0, 15, 0);
                btn.setLayoutParams(params);

                // Converts 38 dp to pixels by display density; a density of 2.0 gives 76 pixels
                // for the minimum width and height.
                float scale = parent.getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (38 * scale);
                btn.setMinimumWidth(dpAsPixels);
                btn.setMinimumHeight(dpAsPixels);
                btn.ensureMinSize(dpAsPixels);

                btn.setPopulateImageCache(false);

                // Groups and locations share one style; an unknown type only logs its name and
                // keeps the common setup above.
                if (favouriteItem.getType() == 1) {
                    bindLightButton(parent, favouriteItem, btn);
                } else if ((favouriteItem.getType() == 2) ||
                        (favouriteItem.getType() == 3)) {
                    bindGroupButton(parent, favouriteItem, btn);
                } else if (favouriteItem.getType() == 4) {
                    bindSceneButton(parent, favouriteItem, btn);
                } else {
                    System.out.println("No item type for : " + favouriteItem.getName());
                }

                // Runs after the type-specific setters; the invalidate and layout request that
                // follow apply the new size and margins.
                btn.refreshImage();
                btn.setDrawImageCentered(false);

                btn.invalidate();
                btn.requestLayout();
            }
        }

        return view;
    }

    /**
     * Visible while the list is empty. Because the activity adds each list only after its response
     * arrives, the spinner shows until that section's data is in.
     */
    private void setSpinnerVisible(ProgressBar spinner, List groupList) {
        boolean visible = true;
        if( groupList.size() > 0 )  {
            visible = false;
        }
        spinner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Scene tiles use a preview image looked up by the uuid without dashes, cropped to a circle
     * and resized, with neither arc nor circle drawn.
     */
    private void bindSceneButton(ViewGroup parent, FavouriteItem favouriteItem, LiveTileButton btn) {
        btn.setCenterImagePath(ScenePreviewGenerator.INSTANCE.getPreviewPath(parent.getContext(), favouriteItem.getUuidNoDashes()));
        btn.setType(GridElementType.SCENE);
        btn.setCircleCropImage(true);
        btn.setDrawImageCentered(false);
        btn.setDrawArc(false);
        btn.setDrawCircle(false);
        btn.setResizeImage(true);
        btn.setCircleStyle(Paint.Style.FILL_AND_STROKE);
        btn.refreshImage();
        btn.invalidate();
    }

    /**
     * Grey when the group is unreachable or powered off, blue otherwise. An unreachable group also
     * gets the unreachable icon at 0.3 scale instead of the group icon at 0.5.
     */
    private void bindGroupButton(ViewGroup parent, FavouriteItem favouriteItem, LiveTileButton btn) {
        boolean off = !favouriteItem.isPowerOn();
        boolean unreachable = !favouriteItem.isReachable();
        int groupColor;
        if( unreachable || off ) {
            groupColor = ResourcesCompat.getColor(parent.getContext().getResources(), R.color.lifx_gray, null);
        } else {
            groupColor = ResourcesCompat.getColor(parent.getContext().getResources(), R.color.lifx_blue, null);
        }

        btn.setCenterImage(unreachable ? R.drawable.light_list_unreachable : R.drawable.light_list_group);
        btn.setDrawArc(false);
        btn.setCircleStyle(Paint.Style.STROKE);
        btn.setResizeImage(false);
        btn.setCircleColor(groupColor);
        btn.setImageColor(groupColor);
        btn.setDrawImageScaling(unreachable ? 0.3f : 0.5f);
    }

    /**
     * Reachable lights get the bulb icon, with their own color for the arc and the image;
     * unreachable ones get the unreachable icon, a grey image and no arc color. Brightness is set
     * only when a color exists, and is 0 when the light is off.
     */
    private void bindLightButton(ViewGroup parent, FavouriteItem favouriteItem, LiveTileButton btn) {
        btn.setType(GridElementType.LIGHT);
        btn.setCenterImage(favouriteItem.isReachable() ? R.drawable.light_list_bulb : R.drawable.light_list_unreachable);

        btn.setArcColor(favouriteItem.isReachable() ? favouriteItem.getColorRes(): null);

        int color = ResourcesCompat.getColor(parent.getContext().getResources(), R.color.lifx_gray, null);
        btn.setImageColor(favouriteItem.isReachable() ? favouriteItem.getColorRes() : color);

        btn.setCircleColor(color);
        HSBKColor btnColor = favouriteItem.getColor();
        if (btnColor != null) {
            btn.setBrightness(favouriteItem.isPowerOn() ? btnColor.getBrightness() : 0);
        }
        btn.setResizeImage(false);
        btn.setDrawArc(true);
        btn.setCircleStyle(Paint.Style.STROKE);
        btn.setDrawImageScaling(favouriteItem.isReachable() ? .5f : .3f);
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows (String items) are type 1 and all other rows type 0, matching
        // getViewTypeCount.
        int type = 0;
        Object item = getItem(position);
        if( item instanceof String ) {
            type = 1;
        }

        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row, titles included, is enabled and so can be checked; the save handler skips
        // titles by their String type.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, so the list never switches to an empty view, even before any
        // data arrives.
        return false;
    }
}
