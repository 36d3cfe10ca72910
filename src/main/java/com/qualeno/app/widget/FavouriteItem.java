/*
 * Models one widget entry: a light (type 1), a group (2), a location (3) or a scene (4), with its
 * name, power, reachability, colour and the drawable and colour used to draw it. Items link into a
 * tree through children and parents, which FavouriteItemCollection fills with addChild and
 * addParent. Setting power on an item pushes the value down to every descendant and then
 * recomputes each parent from its children.
 */
package com.qualeno.app.widget;

import com.qualeno.app.util.ColorUtil;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavouriteItem {
    private String uuid;
    private String groupId;
    private int type;
    private boolean reachable;
    private String name;
    private HSBKColor color;
    private Integer iconRes = null;
    private Integer colorRes = null;
    private boolean powerOn;
    private List<FavouriteItem> children;
    private List<FavouriteItem> parents;

    /**
     * Orders items by ascending type, so a light's parents are refreshed group (2) before location
     * (3), and the location then reads its group's fresh power.
     */
    private static Comparator<FavouriteItem> typeComparator = new Comparator<FavouriteItem>() {
        @Override
        public int compare(FavouriteItem lhs, FavouriteItem rhs) {
            return compareTypes(lhs, rhs);
        }

        @Override
        public boolean equals(Object o) {
            return false;
        }

        public int compareTypes(FavouriteItem lhs, FavouriteItem rhs) {
            Integer to;
            Integer from;
            from = lhs.getType();
            to = rhs.getType();
            return from.compareTo(to);
        }
    };


    /**
     * Scene constructor: type 4, no colour resource, and reachable and powerOn stay false.
     */
    public FavouriteItem(String uuid, Integer icon, String name) {
        this.uuid = uuid;
        this.iconRes = icon;
        this.name = name;
        this.type = 4;
    }


    public FavouriteItem(String id, String groupId, String name, boolean reachable, boolean powerOn, HSBKColor color) {
        this.uuid = id;
        this.groupId = groupId;
        this.type = 1;
        this.reachable = reachable;
        this.color = color;
        this.name = name;
        this.powerOn = powerOn;

        if(!reachable) {
            this.iconRes = R.drawable.light_list_unreachable;
            this.colorRes = R.color.lifx_gray;
        } else {
            this.iconRes = R.drawable.light_list_bulb;
            // Brightness is forced to 1 so the tint shows hue and saturation whatever the light's
            // current brightness; color must be non-null on this path.
            HSBKColor tint = new HSBKColor(color.getHue(), color.getSaturation(), 1f, color.getKelvin());
            this.colorRes = ColorUtil.hsbkToColor(tint, 0.03f, 1.0f);
        }
    }

    /**
     * Used for groups and locations; both get the same group icon and blue colour.
     */
    public FavouriteItem(int type, String id, String name) {
        this.uuid = id;
        this.name = name;
        this.type = type;

        iconRes = R.drawable.light_list_group;
        colorRes = R.color.lifx_blue;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
        propagatePower(this.powerOn);
    }

    private void propagatePower(boolean powerOn) {
       if(children != null) {
           for(FavouriteItem child : children) {
               child.setPowerOn(powerOn);
           }
       }
       if(parents != null) {
           Collections.sort(parents, typeComparator);
           for (FavouriteItem parent : parents) {
                parent.refreshPower();
           }
       }
    }

    /**
     * Sets power to true if any child is on, counting unreachable children too. It only assigns
     * the field, so it does not propagate further and parent-child links cannot recurse. Children
     * must be non-null, which holds for parents linked by loadLights.
     */
    private void refreshPower() {
        boolean power = false;
        for(FavouriteItem child : children) {
            power = power | child.isPowerOn();
        }
        this.powerOn = power;
    }

    public void addParent(FavouriteItem parent) {
        if(parents == null) {
            parents = new ArrayList<FavouriteItem>();
        }
        parents.add(parent);
    }

    public void addChild(FavouriteItem child) {
        if(children == null) {
            children = new ArrayList<FavouriteItem>();
        }
        children.add(child);

        // Example: children A (reachable, off) and B (unreachable, on) give reachable true and
        // powerOn false, since only reachable children count toward power.
        boolean r = false;
        boolean p = false;
        for(FavouriteItem child2 : children) {
            r = r | child2.isReachable();
            if(child2.isReachable())
                p = p | child2.isPowerOn();
        }
        reachable = r;
        powerOn = p;
    }

    public List<FavouriteItem> getChildren() {
        return children;
    }


    /**
     * Lets findByUuid match ids written with or without dashes.
     */
    public String getUuidNoDashes() {
        return uuid.replaceAll("-","");
    }

    public String getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isReachable() {
        return reachable;
    }


    public HSBKColor getColor() {
        return color;
    }

    public Integer getColorRes() {
        return colorRes;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

}
