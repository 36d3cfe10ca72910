/*
 * Feeds a Wear list with scene rows. The caller assigns the scenes list of Command objects, and
 * onCreateViewHolder inflates a scene row. onBindViewHolder fills the title, description and icon,
 * then tags the row with its Command. getItemId derives a signed id from each Command's id and
 * sceneId.
 */
package com.qualeno.app.adapters;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.qualeno.lifx.R;

import java.util.Collections;
import java.util.List;

/**
 * Shows one Command per row from scenes, which stays empty until a caller assigns a list.
 */
public final class CommandListAdapter extends WearableListView.Adapter {

    /**
     * One row of data. A negative sceneId can be a sentinel for switching a whole location on or off.
     */
    public static final class Command {
        public final String id;
        public final int iconResId;
        public final long sceneId;
        public final String title;
        public final String description;

        /**
         * The argument order differs from the field order: the scene id comes before the icon
         * resource.
         */
        public Command(String id, long scene, int res, String title, String desc) {
            this.id = id;
            this.sceneId = scene;
            this.iconResId = res;
            this.title = title;
            this.description = desc;
        }
    }

    /**
     * Every element must be a Command, because getItemId and onBindViewHolder cast without a
     * check; anything else throws ClassCastException. Assigning a new list does not notify the
     * list view by itself.
     */
    public List scenes = Collections.emptyList();
    private LayoutInflater inflater;

    public CommandListAdapter(Context context) {
        // The inflater is taken once from the constructor's context and reused for every row.
        this.inflater = LayoutInflater.from(context);
    }

    // Stable id built from the location id and the scene id, keeping the sign of the scene id
    @Override
    public final long getItemId(int i) {
        Command sceneItem = (Command) this.scenes.get(i);
        // Example: an id hashing to 2 with sceneId -16657 gives (2 << 8) + 16657 = 17169, negated
        // to -17169. The int shift can overflow for large hashes.
        return ((long) Math.signum((float) sceneItem.sceneId)) * ((long) ((sceneItem.id.hashCode() << 8) + Math.abs(sceneItem.sceneId)));
    }

    @Override
    public final WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SceneViewHolder(this.inflater.inflate(R.layout.list_item_scene, null));
    }

    @Override
    public final
    void onBindViewHolder(WearableListView.ViewHolder viewHolder, int i) {
        WearableListView.ViewHolder listHolder = viewHolder;
        // Holders of any other type are left unbound.
        if (listHolder instanceof SceneViewHolder) {
            SceneViewHolder holder = (SceneViewHolder) listHolder;
            Command sceneItem = (Command) this.scenes.get(i);
            holder.titleView.setText(sceneItem.title);
            holder.subtitleView.setText(sceneItem.description);
            holder.iconView.setImageResource(sceneItem.iconResId);
            // The tap handler in SceneActivationActivity reads this tag back to find which
            // Command was chosen.
            holder.itemView.setTag(sceneItem);
        }
    }

    @Override
    public final int getItemCount() {
        // Counts the currently assigned list; the default empty list shows no rows.
        return this.scenes.size();
    }
}
