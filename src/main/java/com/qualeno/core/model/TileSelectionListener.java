/*
 * Callback interface for reacting when the tile selection changes.
 */
package com.qualeno.core.model;

public interface TileSelectionListener {
    void tileSelectionHasChanged();
}
