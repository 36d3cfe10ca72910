/*
 * isValid is true only when version equals INVENTORY_VERSION: 1 passes, while 2, or an unset 0,
 * fails.
 */
package com.qualeno.app.store;

/**
 * The store backend's inventory (store.json): the version of the store that it serves. The packs,
 * prices and product ids that this app shows are valid only for INVENTORY_VERSION.
 */
public class Inventory
{
  static final int INVENTORY_VERSION = 1;

  int version;

  public boolean isValid()
  {
    return version == INVENTORY_VERSION;
  }
}
