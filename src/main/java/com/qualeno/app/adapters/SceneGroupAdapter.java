package com.qualeno.app.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.wearable.view.l;

import com.qualeno.app.views.NoDataFragment;
import com.qualeno.app.views.SceneListFragment;

import java.util.Collections;
import java.util.List;

public final class SceneGroupAdapter extends l {

    /**
     * Holds one location key per page. SceneRefresher replaces the whole list.
     */
    public List locationIds = Collections.emptyList();

    public SceneGroupAdapter(FragmentManager manager) {
        super(manager);
    }

    private boolean hasLocations() {
        return locationIds != null && locationIds.size() > 0;
    }

    @Override
    public final Fragment a(int i) {
        if (hasLocations()) {
            SceneListFragment sceneListFragment = new SceneListFragment();
            Bundle bundle = new Bundle();
            // The argument key names the location this page shows. i must be below
            // locationIds.size().
            bundle.putString("com.qualeno.lifx.location_id", (String) this.locationIds.get(i));
            sceneListFragment.setArguments(bundle);
            return sceneListFragment;
        }
        // When there are no locations, c() reports one page so this placeholder still appears.
        return new NoDataFragment();
    }

    @Override
    public final int b() {
        return 1;
    }

    @Override
    public final int c() {
        return hasLocations() ? this.locationIds.size() : 1;
    }
}
