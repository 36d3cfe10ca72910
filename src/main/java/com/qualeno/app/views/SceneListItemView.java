/*
 * Provides a list row for a WearableListView whose icon and two text lines react to the row's
 * distance from the list's centre. The centre row gets the selected circle colour, full icon size
 * and fully opaque text. Every other row gets the unselected colour, an icon scaled to 0.8 and
 * text at half opacity. Child views are looked up once, after inflation, so the row must come from
 * a layout that contains them.
 */
package com.qualeno.app.views;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeno.lifx.R;

public class SceneListItemView
        extends LinearLayout
        implements WearableListView.OnCenterProximityListener {
    private CircledImageView iconView;
    /**
     * Field initializers run after the LinearLayout constructor, so getResources is already usable
     * here.
     */
    private final int selectedColor = ResourcesCompat.getColor(getResources(), R.color.selected, null);
    private TextView primaryText;
    private TextView secondaryText;
    private final int unselectedColor = ResourcesCompat.getColor(getResources(), R.color.unselected, null);

    public SceneListItemView(final Context context) {
        this(context, null);
    }

    public SceneListItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SceneListItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The views stay null until onFinishInflate runs, so calling this or onNonCenterPosition earlier throws a
     * NullPointerException.
     */
    @Override
    public final void onCenterPosition(boolean animate) {
        iconView.setCircleColor(selectedColor);
        // Scale uses the animator's default duration, while the alpha fades below last 200 ms.
        iconView.animate().scaleX(1.0f).scaleY(1.0f);
        primaryText.animate().alpha(1.0f).setDuration(200L);
        secondaryText.animate().alpha(1.0f).setDuration(200L);
    }

    @Override
    public final void onNonCenterPosition(boolean animate) {
        this.iconView.setCircleColor(unselectedColor);
        this.iconView.animate().scaleX(0.8f).scaleY(0.8f);
        this.primaryText.animate().alpha(0.5f).setDuration(200L);
        this.secondaryText.animate().alpha(0.5f).setDuration(200L);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must supply children with android.R.id.icon, text1 and text2. If any is
        // missing, the matching field stays null.
        iconView = ((CircledImageView) findViewById(android.R.id.icon));
        primaryText = ((TextView) findViewById(android.R.id.text1));
        secondaryText = ((TextView) findViewById(android.R.id.text2));
    }
}
