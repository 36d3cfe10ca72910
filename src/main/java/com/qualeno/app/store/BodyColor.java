/*
 * Maps each bulb body colour to its name string resource, its drawable and a fixed English name.
 * The switches cover both constants, so the 0 and empty-string fallbacks are reached only if a
 * constant is added without a case.
 */
package com.qualeno.app.store;

import com.qualeno.lifx.R;

public enum BodyColor
{
  White,
  Gray;

  public final int getNameResId()
  {
    switch (this)
    {
      case White:
        return R.string.store_color_white;
      case Gray:
        return R.string.store_color_gray;
    }

    return 0;
  }

  public final int getImageResId()
  {
    switch (this)
    {
      case White:
        return R.drawable.store_color_white;
      case Gray:
        return R.drawable.store_color_gray;
    }

    return 0;
  }

  public final String getName()
  {
    switch (this)
    {
      case White:
        return "Pearl White";
      case Gray:
        return "Gun Metal Gray";
    }

    return "";
  }
}
