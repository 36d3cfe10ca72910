// Stands in for android.support.wearable.view.WearableListView of the wearable support library
// (com.google.android.support:wearable), which no Maven registry serves: only the members the app
// calls or implements.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical list whose rows are told whether they stand at its centre and whose taps go to the
 * click listener.
 */
public class WearableListView extends RecyclerView {
    private ClickListener clickListener;
    private boolean greedyTouchMode;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain linear layout that does not snap the nearest row to the centre as the library's
        // list does after a scroll.
        setLayoutManager(new LinearLayoutManager(context));
    }

    /** Keeps the touches that start on the list from the views around it (the pager). */
    public void setGreedyTouchMode(boolean greedy) {
        greedyTouchMode = greedy;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (greedyTouchMode && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        child.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick((ViewHolder) getChildViewHolder(v));
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int centre = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof OnCenterProximityListener)) continue;
            // Checked only on layout and always with animate false, while the library's list
            // animates the change when a scroll settles.
            if (child.getTop() <= centre && child.getBottom() > centre) ((OnCenterProximityListener) child).onCenterPosition(false);
            else ((OnCenterProximityListener) child).onNonCenterPosition(false);
        }
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ClickListener {
        void onClick(ViewHolder holder);
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }
}
