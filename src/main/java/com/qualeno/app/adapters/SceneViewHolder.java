/*
 * Holds one scene row's icon, title and subtitle views, found once by the platform's icon, text1
 * and text2 ids so binding code can set them directly.
 */
package com.qualeno.app.adapters;

import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

public final class SceneViewHolder extends WearableListView.ViewHolder {

    public CircledImageView iconView;

    public TextView titleView;

    public TextView subtitleView;

    public SceneViewHolder(View view) {
        super(view);
        // If the layout lacks an id, that field stays null.
        this.iconView = (CircledImageView) view.findViewById(android.R.id.icon);
        this.titleView = (TextView) view.findViewById(android.R.id.text1);
        this.subtitleView = (TextView) view.findViewById(android.R.id.text2);
    }
}
