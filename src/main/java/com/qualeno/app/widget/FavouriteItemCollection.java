/*
 * Holds the widget's items in four lists (lights, groups, locations, scenes) and builds them from
 * JSON arrays. loadLights rebuilds the first three and links each light under its group and
 * location; loadScenes rebuilds the scenes. The filter methods pick items by id set and return
 * them sorted by name, and findItem resolves one id across all four lists.
 */
package com.qualeno.app.widget;

import com.qualeno.core.model.HSBKColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteItemCollection {
    private List<FavouriteItem> lights;
    private List<FavouriteItem> groups;
    private List<FavouriteItem> locations;
    private List<FavouriteItem> scenes;

    public FavouriteItemCollection() {
        lights = new ArrayList<FavouriteItem>();
        groups = new ArrayList<FavouriteItem>();
        locations = new ArrayList<FavouriteItem>();
        scenes = new ArrayList<FavouriteItem>();
    }

    public int size() {
        return lights.size() + groups.size() + locations.size() + scenes.size();
    }

    public void loadScenes(JSONArray jsonArray) {
        // Scenes are replaced wholesale; an entry missing uuid or name is logged and skipped while
        // the rest still load.
        scenes.clear();

        for(int i=0; i<jsonArray.length(); i++) {
            try {
                JSONObject scene = jsonArray.getJSONObject(i);
                FavouriteItem item = new FavouriteItem(scene.getString("uuid"),null, scene.getString("name"));
                scenes.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each category is sorted by name on its own, then the categories are concatenated in the
     * fixed order lights, groups, locations, scenes.
     */
    public List<FavouriteItem> filterAll(Set<String> lightIds, Set<String> groupIds, Set<String> locationIds, Set<String> sceneIds) {

        List<FavouriteItem> selected = new ArrayList<FavouriteItem>();
        selected.addAll(filterLights(lightIds));
        selected.addAll(filterGroups(groupIds));
        selected.addAll(filterLocations(locationIds));
        selected.addAll(filterScenes(sceneIds));

        return selected;
    }

    public List<FavouriteItem> filterLights(Set<String> lightIds) {
        return filterByIds(lights, lightIds);
    }

    public List<FavouriteItem> getLights() {
        return lights;
    }

    public List<FavouriteItem> filterScenes(Set<String> sceneIds) {
        return filterByIds(scenes, sceneIds);
    }

    public List<FavouriteItem> getScenes() {
        return scenes;
    }

    public List<FavouriteItem> filterLocations(Set<String> locationIds) {
        return filterByIds(locations, locationIds);
    }

    public List<FavouriteItem> getLocations() {
        return locations;
    }

    public List<FavouriteItem> filterGroups(Set<String> groupIds)  {
        return filterByIds(groups, groupIds);
    }

    public List<FavouriteItem> getGroups() {
        return groups;
    }

    public List<FavouriteItem> filterByIds(List<FavouriteItem> list, Set<String> ids)  {
        // Returns an immutable empty list here, so callers must copy before adding, as filterAll
        // does with addAll.
        if(ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<FavouriteItem> selected = new ArrayList<FavouriteItem>();
        // The match is exact, dashes included. Every list item with a matching uuid is taken, so
        // duplicate uuids in a list give duplicate results.
        for(String id : ids) {
            for (FavouriteItem item : list) {
                if (item.getUuid().equals(id)) {
                    selected.add(item);
                }
            }
        }
        Collections.sort(selected, new Comparator<FavouriteItem>() {
            @Override
            public int compare(FavouriteItem lhs, FavouriteItem rhs) {
                return compareByName(lhs, rhs);
            }

            @Override
            public boolean equals(Object o) {
                return false;
            }

            // Null items sort last; names are compared ignoring case and must be non-null.
            public int compareByName(FavouriteItem lhs, FavouriteItem rhs) {
                if(lhs == null)
                    return 1;
                if(rhs == null)
                    return -1;
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        return selected;
    }

    /**
     * Compares with dashes removed on both sides and returns the first match, or null.
     */
    private static FavouriteItem findByUuid(List<FavouriteItem> list, String uuid)  {
        for(FavouriteItem item : list) {
            if(item.getUuidNoDashes().equals(uuid.replace("-", ""))) {
                return item;
            }
        }
        return null;
    }

    public boolean loadLights(JSONArray jsonArray) {

        // The three lists are cleared before the empty check, so an empty array leaves them empty
        // and returns false.
        lights.clear();
        locations.clear();
        groups.clear();
        if (jsonArray.length() == 0) return false;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                HSBKColor color = WidgetUpdater.parseColor(obj);

                // getJSONObject and the other getters throw when a key is missing. That logs and
                // returns false at once, keeping whatever earlier entries built.
                JSONObject group = obj.getJSONObject("group");
                String groupId = group.getString("id");
                FavouriteItem item = new FavouriteItem(obj.getString("id"), groupId, obj.getString("label"),
                        obj.getBoolean("connected"), (obj.getString("power").equals("on")), color);


                JSONObject location = obj.getJSONObject("location");
                // A light whose location id is the string null is dropped: it joins no list, group
                // or location.
                if(location != null && !"null".equals(location.getString("id"))) {
                    lights.add(item);
                    String locationId = location.getString("id");

                    FavouriteItem loc = findByUuid(locations, locationId);
                    if (loc == null) {
                        loc = new FavouriteItem(3, locationId, location.getString("name"));
                        locations.add(loc);
                    }
                    loc.addChild(item);
                    item.addParent(loc);

                    // A group is created and placed under a location only on its first light.
                    // Example: two lights in group G at location L give L the children light1, G,
                    // light2 and give G the children light1, light2.
                    FavouriteItem grp = findByUuid(groups, groupId);
                    if (grp == null) {
                        grp = new FavouriteItem(2, groupId, group.getString("name"));
                        grp.addParent(loc);
                        loc.addChild(grp);
                        groups.add(grp);
                    }
                    grp.addChild(item);
                    item.addParent(grp);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when no entry holds this exact id, or when more than one does.
     */
    public FavouriteItem findItem(String uuid) {
        Set<String> ids = new HashSet<String>();
        ids.add(uuid);

        FavouriteItem item = null;
        List<FavouriteItem> fi = new ArrayList<FavouriteItem>();
        fi.addAll(filterLights(ids));
        fi.addAll(filterGroups(ids));
        fi.addAll(filterLocations(ids));
        fi.addAll(filterScenes(ids));

        if(fi.size() == 1)
            item = fi.get(0);

        return item;
    }

    public boolean isEmpty() {
        return lights.isEmpty() && groups.isEmpty() && locations.isEmpty() && scenes.isEmpty();
    }
}
