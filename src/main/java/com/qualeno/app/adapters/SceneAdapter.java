package com.qualeno.app.adapters;

import android.content.Context;
import android.support.v7.widget.be;
import android.support.wearable.view.an;
import android.support.wearable.view.au;
import android.view.LayoutInflater;

import com.qualeno.lifx.R;

import java.util.Collections;
import java.util.List;

/**
 * Shows one SceneItem per row from scenes, which stays empty until a caller assigns a list.
 */
public final class SceneAdapter extends an {

    public List scenes = Collections.emptyList();
    private LayoutInflater inflater;

    public SceneAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    // Stable id built from the location id and the scene id, keeping the sign of the scene id
    @Override
    public final long a(int i) {
        SceneItem sceneItem = (SceneItem) this.scenes.get(i);
        // Example: an id hashing to 2 with sceneId -16657 gives (2 << 8) + 16657 = 17169, negated
        // to -17169. The int shift can overflow for large hashes.
        return ((long) Math.signum((float) sceneItem.sceneId)) * ((long) ((sceneItem.id.hashCode() << 8) + Math.abs(sceneItem.sceneId)));
    }

    @Override
    public final be a() {
        return new SceneViewHolder(this.inflater.inflate(R.layout.list_item_scene, null));
    }

    @Override
    public final
    void a(be viewHolder, int i) {
        au listHolder = (au) viewHolder;
        // Holders of any other type are left unbound.
        if (listHolder instanceof SceneViewHolder) {
            SceneViewHolder holder = (SceneViewHolder) listHolder;
            SceneItem sceneItem = (SceneItem) this.scenes.get(i);
            holder.titleView.setText(sceneItem.title);
            holder.subtitleView.setText(sceneItem.description);
            holder.iconView.setImageResource(sceneItem.iconResId);
            // The tap handler in SceneActivationActivity reads this tag back to find which
            // SceneItem was chosen.
            holder.a.setTag(sceneItem);
        }
    }

    @Override
    public final int b() {
        return this.scenes.size();
    }
}
