/*
 * Binds store inventory items to list rows, reusing recycled rows. For each row it fills the
 * image, background, title and price views, skipping any the row layout lacks.
 */
package com.qualeno.app.store;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.lifx.R;

import java.util.List;

public class InventoryListAdapter extends ArrayAdapter<InventoryItem>
{
  public InventoryListAdapter(Context context, List<InventoryItem> objects)
  {
    super(context, R.layout.list_item_store, android.R.id.text1, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // Recycled rows skip inflation, and each field below is set again on every call, so data from
    // the row's previous item does not remain.
    if (convertView == null)
      convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_store, parent, false);

    final Resources res = convertView.getResources();
    final InventoryItem item = getItem(position);

    final ImageView imageView = ButterKnife.findById(convertView, R.id.image);
    // Only the first image id of the item becomes the row's picture.
    if (imageView != null)
      imageView.setImageResource(item.imageResIds[0]);

    final View background = ButterKnife.findById(convertView, R.id.background);
    if (background != null)
      background.setBackgroundResource(item.backgroundResId);

    final TextView title = ButterKnife.findById(convertView, android.R.id.text1);
    if (title != null)
      title.setText(item.title);

    final TextView price = ButterKnife.findById(convertView, android.R.id.text2);
    // The price is held in cents and divided by 100 as a float for the format string, so 9900
    // becomes 99.0 before formatting.
    if (price != null)
      price.setText(res.getString(R.string.store_cost, item.priceCents / 100f));

    return convertView;
  }
}
