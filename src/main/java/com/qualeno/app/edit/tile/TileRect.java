/*
 * Holds four float edges and compares them by exact float value; toRectF copies them into a new
 * Android RectF on each call.
 */
package com.qualeno.app.edit.tile;

import android.graphics.RectF;

/** An immutable left/top/right/bottom rectangle that can be converted to a {@link RectF}. */
public final class TileRect {

    /**
     * Stores the edges as given; nothing checks that left <= right or top <= bottom.
     */
    public TileRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
    
    private final float left;

    private final float top;

    private final float right;

    private final float bottom;

    public final float getLeft() {
        return left;
    }

    public final float getTop() {
        return top;
    }

    public final float getRight() {
        return right;
    }

    public final float getBottom() {
        return bottom;
    }

    /**
     * Each call returns a fresh RectF, so callers may change it without affecting this rectangle.
     */
    public final RectF toRectF() {
        return new RectF(left, top, right, bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof TileRect) {
                TileRect rect = (TileRect)o;
                // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f,
                // unlike ==.
                if (Float.compare(this.left, rect.left) == 0 && Float.compare(this.top, rect.top) == 0 && Float.compare(this.right, rect.right) == 0 && Float.compare(this.bottom, rect.bottom) == 0) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public int hashCode() {
        // Uses floatToIntBits so hashes agree with the Float.compare equality above; for example,
        // 0.0f and -0.0f hash differently.
        return (((Float.floatToIntBits(this.left) * 31 + Float.floatToIntBits(this.top)) * 31 + Float.floatToIntBits(this.right)) * 31 + Float.floatToIntBits(this.bottom));
    }

    @Override
    public String toString() {
        return "TileRect(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
