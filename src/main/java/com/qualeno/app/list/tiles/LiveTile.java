/*
 * Builds a vertical tile from three stacked children: a LiveTileButton, a half-transparent glow
 * image below it and a label inflated from a layout. Both constructors call initViews, which
 * creates the children in that order and sets the label text size; the other methods work on the
 * fields it fills. The label getters look up their views by ID inside the label on each call
 * rather than keeping references. When a tile is reused, getCircleButtonAndClear resets the label
 * background, the glow and the button state together. The stored type is kept only for callers to
 * read back.
 */
package com.qualeno.app.list.tiles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeno.app.dashboard.LegacyDashboardSizings;
import com.qualeno.app.util.AppPreferences;
import com.qualeno.core.util.TextUtil;
import com.qualeno.lifx.R;

/**
 * A custom view comprising a clickable button and a label.
 *
 * Top level view of the LiveTile is a LinearLayout.
 * Add the LiveTileButton and label to the top level view.
 */
public class LiveTile extends LinearLayout {
    /**
     * Filled by initViews; the listener setters still check it for null and only print a message
     * when it is missing.
     */
    protected LiveTileButton circleButton;
    protected ConstraintLayout labelView;
    private ImageView glowImage;
    private GridElementType type;
    private boolean glowVisible;

    public LiveTile(Context context) {
        super(context);
        initViews();
    }

    public LiveTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    /**
     * The actual text label inside of the label container.
     */
    public TextView getLabelText() {
        // Looked up inside the label container on every call, so each setter that uses it pays a
        // view search.
        return (TextView) labelView.findViewById(R.id.tile_label);
    }

    /**
     * The arrow indicator that this item behaves like a folder.
     */
    public ImageView getLabelArrow() {
        return (ImageView) labelView.findViewById(com.qualeno.app.R.id.tile_arrow);
    }


    /**
     * ImageView for status display when offline or erroring.
     */
    public ImageView getLabelStatus() {
        return (ImageView) labelView.findViewById(com.qualeno.app.R.id.tile_status);
    }

    public void setLabelText(String text) {
        // A null label becomes an empty string, so the TextView never receives null.
        if (text == null) {
            text = "";
        }

        // Longer labels are cut down by TextUtil.ellipsize with a limit of 20.
        getLabelText().setText(TextUtil.ellipsize(text, 20));
    }

    public LiveTileButton getCircleButton() {
        return circleButton;
    }

    public LiveTileButton getCircleButtonAndClear() {
        // The highlighted state is the tile background drawable, so passing true restores the
        // default look before the button is handed back.
        setLabelHighlighted(true); //reset bg

        this.setGlowVisible(false);
        // Clears the button's text, image, colors and flags so a reused tile does not show the
        // previous item's content.
        circleButton.reset();
        return circleButton;
    }

    public void setGlowImageColor(int color) {
        // Using the same color as multiplier and additive term pushes every pixel of the glow
        // drawable toward that color.
        glowImage.setColorFilter(new LightingColorFilter(color, color));
    }

    public void setGlowVisible(boolean visible) {
        this.glowVisible = visible;
        // INVISIBLE rather than GONE keeps the glow's space, so the label below does not move when
        // the glow toggles.
        glowImage.setVisibility(this.glowVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setStatusImage(int imgRes) {
        getLabelStatus().setImageResource(imgRes);
        // A white multiplier keeps each channel and a white additive term saturates it, so the
        // status icon is drawn solid white with its own alpha.
        getLabelStatus().setColorFilter(new LightingColorFilter(Color.WHITE, Color.WHITE));
    }

    /**
     * The addView order sets the vertical stacking: button first, then glow, then label.
     */
    protected void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        circleButton = new LiveTileButton(getContext());
        addView(circleButton);

        // Glow image below the circle button
        glowImage = new ImageView(getContext());
        glowImage.setImageResource(R.drawable.glow);
        glowImage.setAlpha(0.5f);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Glow margins come from the small or larger dimension set, matching the bulb-size
        // preference the button sizes also follow.
        params.bottomMargin = (int) getResources().getDimension(AppPreferences.INSTANCE.isSmallBulbSize(getContext()) ? R.dimen.glow_padding_bottom : R.dimen.glow_padding_bottom_larger);
        params.topMargin = (int) getResources().getDimension(AppPreferences.INSTANCE.isSmallBulbSize(getContext()) ? R.dimen.glow_padding_top : R.dimen.glow_padding_top_larger);

        glowImage.setLayoutParams(params);
        addView(glowImage);


        // Inflated with this view as parent but attachToRoot false so the XML layout params are
        // built for a LinearLayout, then added explicitly.
        labelView = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.livetile_label, this, false);
        addView(labelView);

        TextView labelText = (TextView) labelView.findViewById(R.id.tile_label);
        // The size from LegacyDashboardSizings is applied as dp.
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LegacyDashboardSizings.INSTANCE.getLabelTextSize(getContext()));
    }

    public void setLabelHighlighted(boolean highlighted) {
        if (highlighted) {
            labelView.setBackgroundResource(R.drawable.live_tile_background);
        }
        else {
            // The non-highlighted label gets a plain black background instead of the drawable.
            labelView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
        }
    }

    public void setLabelClickListener(View.OnClickListener listener) {
        if (labelView == null) {
            System.out.println("Label view was null");
        }
        else {
            labelView.setOnClickListener(listener);
        }
    }

    public ConstraintLayout getLabelView() {
        return labelView;
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        if (circleButton == null) {
            System.out.println("Circle button was null");
        }
        else {
            circleButton.setOnClickListener(listener);
        }
    }

    public void setButtonLongClickListener(View.OnLongClickListener listener) {
        if (circleButton == null) {
            System.out.println("Circle button was null");
        }
        else {
            circleButton.setOnLongClickListener(listener);
        }
    }

    public void setType(GridElementType type) {
        this.type = type;
    }

    public GridElementType getType() {
        return type;
    }
}
