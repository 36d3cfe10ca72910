/*
 * Describes lamp cap types for the store, where the four regional Edison constants collapse to
 * Edison through getBaseType. Label, icon and label text switch on that base type, while the
 * region getters switch on the exact constant. So EdisonJapan yields the Edison label and icon
 * plus the Japan region string, while Bayonet gets region 0 and an empty region name.
 */
package com.qualeno.app.store;

import com.qualeno.lifx.R;

public enum CapType
{
  Bayonet,
  EdisonNA,
  EdisonSA,
  EdisonJapan,
  EdisonOther,
  Edison,
  Downlight;

  /**
   * Constants without a regional variant map to themselves, so applying this twice gives the same
   * result as applying it once.
   */
  public final CapType getBaseType()
  {
    switch (this)
    {
      case EdisonNA:
      case EdisonSA:
      case EdisonJapan:
      case EdisonOther:
        return Edison;

      default:
        return this;
    }
  }

  public final int getLabelResId()
  {
    switch (getBaseType())
    {
      case Bayonet:
        return R.string.store_cap_bayonet;
      case Edison:
        return R.string.store_cap_edison;
      case Downlight:
        return R.string.store_cap_downlight;
    }

    return 0;
  }

  public final int getRegionResId()
  {
    switch (this)
    {
      case EdisonNA:
        return R.string.store_cap_region_na;
      case EdisonSA:
        return R.string.store_cap_region_sa;
      case EdisonJapan:
        return R.string.store_cap_region_japan;
      case EdisonOther:
        return R.string.store_cap_region_other;
    }

    return 0;
  }

  public final int getIconResId()
  {
    switch (getBaseType())
    {
      case Bayonet:
        return R.drawable.ic_store_bayonet;
      case Edison:
        return R.drawable.ic_store_edison;
      case Downlight:
        return R.drawable.ic_store_downlight;
    }
    return 0;
  }

  public final String getLabel()
  {
    switch (getBaseType())
    {
      case Bayonet:
        return "Bayonet";
      case Edison:
        return "Edison Screw";
    }
    return "";
  }

  public final String getRegionName()
  {
    switch (this)
    {
      case EdisonNA:
        return "USA & Canada";
      case EdisonSA:
        return "South America except Brazil";
      case EdisonJapan:
        return "Japan & Taiwan";
      case EdisonOther:
        return "Rest of World";
    }
    return "";
  }
}
