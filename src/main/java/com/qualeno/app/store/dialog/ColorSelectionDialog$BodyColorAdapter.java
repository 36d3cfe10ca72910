/*
 * Lists every body color value in enum order for the color selection dialog, binding each recycled
 * row's name and image from the color's resources.
 */
package com.qualeno.app.store.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.store.BodyColor;
import com.qualeno.lifx.R;

final class ColorSelectionDialog$BodyColorAdapter extends ArrayAdapter<BodyColor> implements View.OnClickListener {
        public ColorSelectionDialog$BodyColorAdapter(Context context) {
            // values() supplies every constant, so each enum color appears in the list without
            // being named here.
            super(context, R.layout.list_item_store_color, android.R.id.text1, BodyColor.values());
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused when given; otherwise a new row is inflated without being
            // attached to the parent.
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_store_color, parent, false);

            BodyColor item = getItem(position);

            TextView name = ButterKnife.findById(view, android.R.id.text1);
            // The name and icon are bound only when the row layout has those views.
            if (name != null)
                name.setText(item.getNameResId());

            ImageView icon = ButterKnife.findById(view, android.R.id.icon);
            if (icon != null)
                icon.setImageResource(item.getImageResId());

            return view;
        }

        @Override
        public final void onClick(View v) {
            Object uri = v.getTag(R.id.tag_uri);
            if (uri instanceof Uri) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, (Uri) uri));
            }
        }
    }
