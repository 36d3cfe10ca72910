/*
 * Lists the five offered cap types for the cap selection dialog, each row showing the cap's label,
 * an optional region line and an icon. Each row also has an info button that opens a spec page
 * when the cap's base type has one. Rows are recycled, so every optional part is explicitly shown
 * or hidden on each bind. The adapter itself is the info buttons' click listener and reads the
 * page address back from a view tag.
 */
package com.qualeno.app.store.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.store.CapType;
import com.qualeno.lifx.R;

final class CapSelectionDialog$CapTypeAdapter extends ArrayAdapter<CapType> implements View.OnClickListener {
        /**
         * Fixed display order; the dialog returns whichever entry is tapped.
         */
        private static final CapType[] CAP_TYPES = {
                CapType.EdisonNA,
                CapType.EdisonSA,
                CapType.EdisonJapan,
                CapType.EdisonOther,
                CapType.Bayonet
        };

        public CapSelectionDialog$CapTypeAdapter(Context context) {
            // getView below binds text1 from the label resource, not from the item's toString.
            super(context, R.layout.list_item_store_cap_type, android.R.id.text1, CAP_TYPES);
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused when given; a new row is inflated without being attached to
            // the parent, as list rows must be.
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_store_cap_type, parent, false);

            CapType item = getItem(position);

            TextView text1 = ButterKnife.findById(view, android.R.id.text1);
            // Each view is bound only when the row layout contains it.
            if (text1 != null)
                text1.setText(item.getLabelResId());

            TextView text2 = ButterKnife.findById(view, android.R.id.text2);
            if (text2 != null) {
                int region = item.getRegionResId();
                // A region id of 0 means none, so the line is hidden rather than left showing a
                // recycled row's text.
                if (region == 0)
                    text2.setVisibility(View.GONE);
                else {
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(region);
                }
            }

            ImageView icon = ButterKnife.findById(view, android.R.id.icon);
            if (icon != null)
                icon.setImageResource(item.getIconResId());

            Button btn = ButterKnife.findById(view, R.id.btn_info);
            if (btn != null) {
                Uri uri = null;
                // Bayonet caps get one page, and Edison caps get one of two, with EdisonOther
                // separated from the rest. Any other base type leaves uri null, which hides the
                // button.
                switch (item.getBaseType()) {
                    case Bayonet:
                        uri = Uri.parse("https://store.example/A21-B22-spec.html");
                        break;
                    case Edison:
                        if (item == CapType.EdisonOther) {
                            uri = Uri.parse("https://store.example/A21-E27-spec.html");
                        } else {
                            uri = Uri.parse("https://store.example/A21-E26-spec.html");
                        }
                        break;
                }
                if (uri == null) {
                    btn.setVisibility(View.GONE);
                } else {
                    btn.setVisibility(View.VISIBLE);
                    // The uri is stored on the button's tag so the one shared listener knows which
                    // page to open.
                    btn.setTag(R.id.tag_uri, uri);
                    btn.setOnClickListener(this);
                }
            }

            return view;
        }

        @Override
        public final void onClick(View v) {
            Object uri = v.getTag(R.id.tag_uri);
            // Views without a Uri tag are ignored; otherwise the page opens in whatever app
            // handles ACTION_VIEW.
            if (uri instanceof Uri) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, (Uri) uri));
            }
        }
    }
