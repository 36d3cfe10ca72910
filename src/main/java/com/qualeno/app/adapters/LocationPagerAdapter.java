/*
 * Lays out one grid row of Wear pages, one SceneListFragment per location id, each told its
 * location through an argument. With no locations, the row holds a single NoDataFragment instead.
 * getColumnCount and getFragment both rest on hasLocations, so the page count and the kind of page
 * always agree.
 */
package com.qualeno.app.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.wearable.view.FragmentGridPagerAdapter;

import com.qualeno.app.views.NoDataFragment;
import com.qualeno.app.views.SceneListFragment;

import java.util.Collections;
import java.util.List;

public final class LocationPagerAdapter extends FragmentGridPagerAdapter {

    /**
     * Holds one location key per page. SceneActivationActivity.loadLocations replaces the whole list.
     */
    public List locationIds = Collections.emptyList();

    public LocationPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    private boolean hasLocations() {
        // A null list counts as empty, the same as the default empty list.
        return locationIds != null && locationIds.size() > 0;
    }

    @Override
    public final Fragment getFragment(int row, int i) {
        if (hasLocations()) {
            SceneListFragment sceneListFragment = new SceneListFragment();
            Bundle bundle = new Bundle();
            // The argument key names the location this page shows. i must be below
            // locationIds.size().
            bundle.putString("com.qualeno.lifx.location_id", (String) this.locationIds.get(i));
            sceneListFragment.setArguments(bundle);
            return sceneListFragment;
        }
        // When there are no locations, getColumnCount reports one page so this placeholder still appears.
        return new NoDataFragment();
    }

    @Override
    public final int getRowCount() {
        // There is only one row, and the row argument is ignored everywhere.
        return 1;
    }

    @Override
    public final int getColumnCount(int row) {
        return hasLocations() ? this.locationIds.size() : 1;
    }
}
