/*
 * A GridView that takes its default column count from the XML numColumns attribute and keeps the
 * items in each visible row at the same height. After each layout, and when scrolling changes the
 * first visible item, it groups the children into rows of numColumns and raises each child's
 * minimum height to the tallest in its row. A configuration change restores the XML column count,
 * and changing the column count scrolls back to the remembered first visible item.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class AutoGridView extends GridView
{
    /**
     * Column count read from XML; stays 0 when the attribute is missing.
     */
    private int defaultColumns;
    /**
     * Used to split children into rows, so it must match the grid's real column count;
     * setNumColumns keeps it in step.
     */
    private int numColumns = 3;
    /**
     * Last seen first visible position, used both to skip repeated alignment while scrolling and
     * to restore position after a column change.
     */
    private int firstVisible;

    public AutoGridView(Context context)
    {
        super(context);
    }

    public AutoGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
    }

    public AutoGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attributeSet)
    {
        // Scans attributes by name; the first numColumns attribute wins and the loop stops.
        int n = attributeSet.getAttributeCount();
        if (n > 0)
        {
            for (int i = 0; i < n; i++)
            {
                String string = attributeSet.getAttributeName(i);
                if (string != null)
                {
                    if (string.equals("numColumns"))
                    {
                        defaultColumns = attributeSet.getAttributeIntValue(i, 3);
                        resetColumns();
                        break;
                    }
                }
            }
        }
    }

    private void resetColumns()
    {
        // Any non-positive value falls back to 3 columns.
        numColumns = defaultColumns > 0 ? defaultColumns : 3;
    }


    @Override
    public void setNumColumns(int numColumns)
    {
        this.numColumns = numColumns;
        super.setNumColumns(numColumns);
        // Keeps the item that was first visible in view after the column change.
        setSelection(firstVisible);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        alignRowHeights();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        // Drops any column count set through setNumColumns and returns to the XML value.
        resetColumns();
        setNumColumns(numColumns);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        int firstVisible = getFirstVisiblePosition();
        // Alignment runs only when the first visible item changes, not for every scroll pixel.
        if (this.firstVisible != firstVisible)
        {
            this.firstVisible = firstVisible;
            alignRowHeights();
        }
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
    }


    private void alignRowHeights()
    {
        if (getAdapter() != null)
        {
            // Children are taken in blocks of numColumns by index. For example, with 3 columns and
            // heights 100, 140 and 120, maxH is 140 and the first and third children get a minimum
            // height of 140.
            for (int i = 0; i < getChildCount(); i = i + numColumns)
            {
                int maxH = 0;

                for (int j = i; j < i + numColumns; j++)
                {
                    View v = getChildAt(j);
                    // The last row may be short, so getChildAt can return null past the end.
                    if (v != null)
                    {
                        if (v.getHeight() > maxH)
                        {
                            maxH = v.getHeight();
                        }
                    }
                }

                if (maxH > 0)
                {
                    for (int j = i; j < i + numColumns; j++)
                    {
                        View v = getChildAt(j);
                        if (v != null)
                        {
                            if (v.getHeight() != maxH)
                            {
                                // Only the minimum height is raised; the new height shows on a
                                // later layout pass.
                                v.setMinimumHeight(maxH);
                            }
                        }
                    }
                }
            }
        }
    }
}
