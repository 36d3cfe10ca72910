// Stands in for android.support.wearable.view.GridViewPager of the wearable support library
// (com.google.android.support:wearable), which no Maven registry serves: only the members the app
// calls.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Pages in rows and columns; shows the adapter's fragment of the current page in this view. */
public class GridViewPager extends FrameLayout {
    FragmentGridPagerAdapter adapter;
    /**
     * Nothing here moves them: this stub takes no swipes, unlike the library's pager.
     */
    int row, column;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        adapter.pager = this;
        showPage();
    }

    void showPage() {
        row = Math.min(row, adapter.getRowCount() - 1);
        column = Math.min(column, adapter.getColumnCount(row) - 1);
        adapter.fragmentManager.beginTransaction().replace(getId(), adapter.getFragment(row, column)).commitAllowingStateLoss();
    }
}
