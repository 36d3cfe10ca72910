/*
 * InventoryItem.addSku builds one entry per SKU; every field is final and set once in the
 * constructor.
 */
package com.qualeno.app.store;

/** The product id (SKU) of an item in one cap type and body colour. */
final class InventoryItem$ProductIdEntry
{
  final CapType capType;
  final BodyColor bodyColor;
  final String productId;

  InventoryItem$ProductIdEntry(CapType capType, BodyColor bodyColor, String productId)
  {
    this.capType = capType;
    this.bodyColor = bodyColor;
    this.productId = productId;
  }
}
