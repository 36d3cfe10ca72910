/*
 * The host answers getItem with the InventoryItem at that index.
 */
package com.qualeno.app.store;

/** The host of ViewItemFragment, which holds the items. */
public interface ViewItemFragment$Callback
{
  InventoryItem getItem(int index);
}
