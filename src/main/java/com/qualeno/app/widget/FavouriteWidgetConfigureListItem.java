/*
 * Implements the checkable row used for each item in the configuration list, holding a tile
 * button, a label and a check box that are found once inflation finishes. The multi-choice
 * ListView sets the row's checked state through setChecked, and isChecked reports the stored flag.
 */
package com.qualeno.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeno.app.R;
import com.qualeno.app.list.tiles.LiveTileButton;

public class FavouriteWidgetConfigureListItem extends RelativeLayout implements Checkable {

    private LiveTileButton tileButton;
    private TextView labelView;
    private CheckBox checkBox;

    public FavouriteWidgetConfigureListItem(Context context) {
        super(context);
    }

    public FavouriteWidgetConfigureListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavouriteWidgetConfigureListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextView getLabelView() {
        return labelView;
    }

    public LiveTileButton getTileButton() {
        return tileButton;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, so they are looked up here; a row created
        // without inflation keeps null children, which the adapter checks for.
        labelView = (TextView) findViewById(R.id.label);
        tileButton = (LiveTileButton) findViewById(R.id.staticTile);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
    }

    public void setLabel(String label) {
        // Looks the label up again if onFinishInflate has not run yet.
        if (labelView == null) {
            labelView = (TextView) findViewById(R.id.label);
        }
        labelView.setText(label);
    }

    @Override
    public void setChecked(boolean checked) {
        // Updates the field and mirrors it on the box. isChecked reads the field.
        this.checked = checked;
        if( checkBox != null ) {
            checkBox.setChecked(checked);
        }
    }

    private boolean checked;
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Without a check box, toggle changes neither the box nor the flag.
        if( checkBox != null ) {
            checkBox.setChecked(!checked);
            checked = !checked;
        }
    }
}
