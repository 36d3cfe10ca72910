/*
 * Gson-mapped holder for five named lists of KelvinSegment, one per JSON key. The fields are
 * public and also exposed through getters and setters, so each may be null when its key is absent
 * from the parsed JSON.
 */
package com.qualeno.core.util;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class KelvinConfig {
   /**
    * The annotation pins the JSON key, so renaming a field does not change which key fills it.
    */
   @SerializedName("DEFAULT")
   public List<KelvinSegment> DEFAULT;

   @SerializedName("FULL_SPECTRUM")
   public List<KelvinSegment> FULL_SPECTRUM;

   @SerializedName("DAY_DUSK")
   public List<KelvinSegment> DAY_DUSK;

   @SerializedName("WHITE_800")
   public List<KelvinSegment> WHITE_800;

   @SerializedName("WHITE_SINGLE")
   public List<KelvinSegment> WHITE_SINGLE;

   /**
    * Getters and setters pass the list reference through as-is; changes to the returned list are
    * seen by every holder of it.
    */
   public final List<KelvinSegment> getDEFAULT() {
      return DEFAULT;
   }

   public final void setDEFAULT(List<KelvinSegment> segments) {
      this.DEFAULT = segments;
   }

   public final List<KelvinSegment> getFULL_SPECTRUM() {
      return FULL_SPECTRUM;
   }

   public final void setFULL_SPECTRUM(List<KelvinSegment> segments) {
      this.FULL_SPECTRUM = segments;
   }

   public final List<KelvinSegment> getDAY_DUSK() {
      return DAY_DUSK;
   }

   public final void setDAY_DUSK(List<KelvinSegment> segments) {
      this.DAY_DUSK = segments;
   }

   public final List<KelvinSegment> getWHITE_800() {
      return WHITE_800;
   }

   public final void setWHITE_800(List<KelvinSegment> segments) {
      this.WHITE_800 = segments;
   }

   public final List<KelvinSegment> getWHITE_SINGLE() {
      return WHITE_SINGLE;
   }

   public final void setWHITE_SINGLE(List<KelvinSegment> segments) {
      this.WHITE_SINGLE = segments;
   }
}
