// Stands in for android.support.wearable.view.FragmentGridPagerAdapter of the wearable support
// library (com.google.android.support:wearable), which no Maven registry serves: only the members
// the app calls or implements.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

/** The pages of a GridViewPager: a fragment for each row and column. */
public abstract class FragmentGridPagerAdapter {
    final FragmentManager fragmentManager;
    GridViewPager pager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Shows the pages anew. */
    public void notifyDataSetChanged() {
        // Only the current page gets a new fragment; the library's pager refreshes every page it
        // holds.
        if (pager != null) pager.showPage();
    }
}
