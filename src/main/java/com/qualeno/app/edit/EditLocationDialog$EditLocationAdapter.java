/*
 * Feeds the edit-location dialog's list with fixed option rows at the top, then the location's
 * lights and groups taken from FlatLightsListAdapter. Each position-based method subtracts the
 * option count from positions of four or more before delegating to the superclass. Option rows
 * report a null entity so callers can tell them apart. View types are split the same way: option
 * rows use types 0 to 2 and superclass types are shifted up by three, so the list only hands back
 * a recycled view of the matching kind. Unreachable groups and an unreachable location are drawn
 * in a dedicated colour.
 */
package com.qualeno.app.edit;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.list.FlatLightsListAdapter;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.DisplayUtil$AlphabeticEntityComparator;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.R;

class EditLocationDialog$EditLocationAdapter
        extends FlatLightsListAdapter {
    /**
     * The location whose name and reachability fill the Location option row; its ID also scopes
     * the superclass's entity list.
     */
    private final Location location;
    private final int unreachableColor;

    public EditLocationDialog$EditLocationAdapter(Context context, Client client, Location location) {
        super(client, location.getID(),
                R.layout.list_item_dialog_group,
                R.layout.list_item_dialog_icon,
                new DisplayUtil$AlphabeticEntityComparator(context));
        this.location = location;
        // Resolved once here so each getView call reuses the same colour value.
        this.unreachableColor = context.getResources().getColor(R.color.edit_unreachable);
    }

    @Override
    public Object getItem(int position) {
        // Option rows yield null here, the same as in getEntity.
        return getEntity(position);
    }

    public final boolean hasNoEntities() {
        // Counts only lights and groups, ignoring the option rows that getCount adds; the dialog
        // dismisses itself when this becomes true.
        return super.getCount() == 0;
    }

    @Override
    public int getCount() {
        // The option count added here must match the 4 hard-coded in getEntity, getItemViewType
        // and getView, or positions would shift between rows and entities.
        return super.getCount() + EditLocationDialog$Option.values().length;
    }

    // The four option rows come before the entities.
    @Override
    public final LightEntity getEntity(int position) {
        // Example with 5 entities: positions 4 to 8 map to superclass entries 0 to 4, while
        // positions 0 to 3 and position 9 return null.
        return (4 <= position && position < super.getCount() + 4) ?
                super.getEntity(position - 4) :
                null;
    }

    @Override
    public int getViewTypeCount() {
        // Three extra types for the option rows, matching the 0, 1 and 2 returned by
        // getItemViewType.
        return super.getViewTypeCount() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets its own type, position 1 another, and positions 2 and 3 share one;
        // entity rows take the superclass type plus 3, so a superclass type 1 becomes 4.
        switch (position) {
            case 0:
                return 2;
            case 1:
                return 0;
            case 2:
            case 3:
                return 1;
            default:
                return super.getItemViewType(position - 4) + 3;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Context context = parent.getContext();

        // Entity rows reuse the superclass view, then replace its icon with the edit icon and
        // recolour its text.
        if (4 <= position) {
            view = super.getView(position - 4, view, parent);
            ImageView icon = ButterKnife.findById(view, android.R.id.icon);
            icon.setImageResource(R.drawable.ic_edit);

            TextView text = ButterKnife.findById(view, android.R.id.text1);
            final LightEntity entity = super.getEntity(position - 4);
            // Only groups are checked for reachability; lights are always drawn black here.
            text.setTextColor(entity instanceof Group ?
                    DisplayUtil.isReachable(entity) ? Color.BLACK
                            : unreachableColor
                    : Color.BLACK);
        } else {
            // Positions 0 to 3 index the Option enum directly, so the order of its constants fixes
            // the order of the rows.
            final EditLocationDialog$Option option = EditLocationDialog$Option.values()[position];

            // A view is inflated only when none is recycled; the per-position view types ensure a
            // recycled view already has this row's layout.
            if (view == null) {
                switch (option) {
                    case Location:
                        view = LayoutInflater.from(context).inflate(
                                R.layout.list_item_dialog_location, parent, false);
                        break;
                    case Divider:
                        view = LayoutInflater.from(context).inflate(
                                R.layout.view_divider, parent, false);
                        break;
                    default:
                        view = LayoutInflater.from(context).inflate(
                                R.layout.list_item_dialog_icon, parent, false);
                        break;
                }
            }

            // The divider layout has no text or icon to fill, so it is left as inflated.
            if (option != EditLocationDialog$Option.Divider) {
                TextView text = ButterKnife.findById(view, android.R.id.text1);
                ImageView icon = ButterKnife.findById(view, android.R.id.icon);
                switch (EditLocationDialog$Option.values()[position]) {
                    case Location:
                        text.setText(DisplayUtil.getDisplayName(context, location));
                        text.setTextColor(
                                DisplayUtil.isReachable(location) ? Color.BLACK : unreachableColor);
                        icon.setImageResource(R.drawable.ic_edit);
                        break;
                    case Vacation:
                        text.setText(R.string.location_option_vacation);
                        text.setTextColor(Color.BLACK);
                        icon.setImageResource(R.drawable.ic_vacation);
                        break;
                    case Nest:
                        text.setText(R.string.location_option_nest);
                        text.setTextColor(Color.BLACK);
                        icon.setImageResource(R.drawable.ic_nest);
                        break;
                }
            }
        }

        return view;
    }
}
