/*
 * addSku appends an entry and returns the item, so calls chain; the list keeps insertion order and
 * duplicates. writeToParcel writes six ints as one array, then amount, the image ids, the entry
 * count and each entry's three strings. CREATOR reads them back in that order.
 */
package com.qualeno.app.store;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One pack of the store: its texts, colour, images and price (cents), and the product id of each
 * cap type and body colour.
 */
public class InventoryItem implements Parcelable
{
  final int title;
  final int description;
  final int backgroundResId;
  final int quantityPlurals;
  final int quantityLabel;
  /** The pack's name for analytics, e.g. "Multipack4". */
  final String amount;
  final int priceCents;
  final int[] imageResIds;
  final List<InventoryItem$ProductIdEntry> productIds = new ArrayList<InventoryItem$ProductIdEntry>();

  public InventoryItem(int title, int description, int backgroundResId, int quantityPlurals, int quantityLabel, String amount, int priceCents, int[] imageResIds)
  {
    this.title = title;
    this.description = description;
    this.backgroundResId = backgroundResId;
    this.quantityPlurals = quantityPlurals;
    this.quantityLabel = quantityLabel;
    this.amount = amount;
    this.priceCents = priceCents;
    this.imageResIds = imageResIds;
  }

  final InventoryItem addSku(CapType capType, BodyColor bodyColor, String productId)
  {
    productIds.add(new InventoryItem$ProductIdEntry(capType, bodyColor, productId));
    return this;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    // The array order title, description, backgroundResId, quantityPlurals, quantityLabel,
    // priceCents must match v[0] to v[5] below; priceCents is v[5] but the constructor's seventh
    // argument.
    out.writeIntArray(new int[]{title, description, backgroundResId, quantityPlurals, quantityLabel, priceCents});
    out.writeString(amount);
    out.writeIntArray(imageResIds);
    out.writeInt(productIds.size());
    for (InventoryItem$ProductIdEntry entry : productIds)
    {
      // Enums travel by name() and come back through valueOf, which throws on a name the enum
      // lacks.
      out.writeString(entry.capType.name());
      out.writeString(entry.bodyColor.name());
      out.writeString(entry.productId);
    }
  }

  public static final Creator<InventoryItem> CREATOR = new Creator<InventoryItem>()
  {
    @Override
    public InventoryItem createFromParcel(Parcel in)
    {
      final int[] v = in.createIntArray();
      // Java evaluates arguments left to right, so readString runs before the second
      // createIntArray, matching amount being written before imageResIds.
      final InventoryItem item = new InventoryItem(v[0], v[1], v[2], v[3], v[4], in.readString(), v[5], in.createIntArray());
      // Counts down from the written size, so 2 reads two triples and 0 adds none.
      for (int i = in.readInt(); i > 0; --i)
        item.addSku(CapType.valueOf(in.readString()), BodyColor.valueOf(in.readString()), in.readString());
      return item;
    }

    @Override
    public InventoryItem[] newArray(int size)
    {
      return new InventoryItem[size];
    }
  };
}
