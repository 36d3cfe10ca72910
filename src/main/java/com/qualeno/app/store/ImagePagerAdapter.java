/*
 * Feeds a ViewPager with pages showing images from a fixed list of drawable resources, looping
 * over them when there is more than one. Each page's key object is its boxed position.
 * instantiateItem also stores that position as a view tag, which lets isViewFromObject and
 * destroyItem match child views back to keys.
 */
package com.qualeno.app.store;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.qualeno.lifx.R;

public class ImagePagerAdapter extends PagerAdapter
{
  final int[] imageResIds;

  public ImagePagerAdapter(int... imageResIds)
  {
    this.imageResIds = imageResIds;
    if (this.imageResIds.length == 0)
      throw new IllegalArgumentException("Must have at least one image");
  }

  @Override
  public final int getCount()
  {
    // With several images the count is Integer.MAX_VALUE, so swiping effectively never reaches an
    // end. instantiateItem wraps positions by modulo, so with three images position 7 shows the
    // image at index 1.
    return imageResIds.length == 1 ? 1 : Integer.MAX_VALUE;
  }

  @Override
  public final boolean isViewFromObject(View view, Object object)
  {
    return object instanceof Number && view.getTag(R.id.tag_position) instanceof Number && ((Number) object).intValue() == ((Number) view.getTag(R.id.tag_position)).intValue();
  }

  @Override
  public final Object instantiateItem(ViewGroup container, int position)
  {
    final int imageResId = imageResIds[position % imageResIds.length];

    final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_pager_image, container, false);
    final ImageView imageView = ButterKnife.findById(view, R.id.image);
    imageView.setImageResource(imageResId);
    container.addView(view);
    view.setTag(R.id.tag_position, position);
    return position;
  }

  @Override
  public final void destroyItem(ViewGroup container, int position, Object object)
  {
    for (int i = 0, n = container.getChildCount(); i < n; ++i)
      if (isViewFromObject(container.getChildAt(i), object))
      {
        container.removeViewAt(i);
        return;
      }
  }
}
