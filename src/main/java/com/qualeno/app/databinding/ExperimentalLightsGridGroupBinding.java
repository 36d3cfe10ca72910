/*
 * Binds a light-group properties object to a grid tile. The tile has a gauge (arc, arc colours,
 * circle colour and centre drawable), a title, and an embedded label binding. Change events from
 * the properties object and from the label set bits in mDirtyFlags through onFieldChange, and
 * setProperties marks the whole object dirty and asks for a rebind. executeBindings takes the
 * flags under the lock and reads only the getters whose mask matches. It then pushes those values
 * to the views and finally lets the label apply its own pending work.
 */
package com.qualeno.app.databinding;

import android.view.View;

import com.qualeno.lifx.BR;
import com.qualeno.lifx.R;

public class ExperimentalLightsGridGroupBinding extends android.databinding.ViewDataBinding {
  private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    // The label layout is included inside the view at index 1 (the content container). Its binding
    // fills slot 4 of the seven-slot bindings array.
    sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(7);
    sIncludes.setIncludes(1, 
        new String[] {"experimental_lights_grid_label"},
        new int[] {4},
        new int[] {R.layout.experimental_lights_grid_label});
    // The two guidelines have no binding expression, so they are found by resource id and placed
    // in slots 5 and 6.
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(com.qualeno.app.R.id.guideline_left, 5);
    sViewsWithIds.put(com.qualeno.app.R.id.guideline_right, 6);
  }
  private final android.support.constraint.ConstraintLayout content;
  public final android.support.constraint.Guideline guidelineLeft;
  public final android.support.constraint.Guideline guidelineRight;
  public final com.qualeno.app.list.tiles.GaugeView gauge;
  public final com.qualeno.app.databinding.ExperimentalLightsGridLabelBinding label;
  private final android.support.constraint.ConstraintLayout root;
  private final android.widget.TextView title;
  /**
   * Current properties object, possibly null. Its events reach onFieldChange through observable
   * slot 0.
   */
  private com.qualeno.app.dashboard.item.BindableLightGroupProperties mProperties;

  public ExperimentalLightsGridGroupBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
    // There are two observable slots, matching the cases in onFieldChange: 0 for the properties
    // object and 1 for the included label binding.
    super(bindingComponent, root, 2);
    // Walks the view tree once. Each cast below assumes the layout puts that view type at that
    // index.
    final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
    this.gauge = (com.qualeno.app.list.tiles.GaugeView) bindings[2];
    this.gauge.setTag(null);
    this.guidelineLeft = (android.support.constraint.Guideline) bindings[5];
    this.guidelineRight = (android.support.constraint.Guideline) bindings[6];
    this.label = (com.qualeno.app.databinding.ExperimentalLightsGridLabelBinding) bindings[4];
    // Links the label binding to this one. The label's own pass is then driven from
    // executeBindingsOn(label) at the end of executeBindings.
    setContainedBinding(this.label);
    this.root = (android.support.constraint.ConstraintLayout) bindings[0];
    this.root.setTag(null);
    this.content = (android.support.constraint.ConstraintLayout) bindings[1];
    this.content.setTag(null);
    this.title = (android.widget.TextView) bindings[3];
    this.title.setTag(null);
    setRootTag(root);
    // Sets the invalidate-all bit so the first pass fills every view.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Replaces the flags rather than ORing into them. Bit 0x40 is in every mask used in
        // executeBindings, so the next pass rereads every getter and sets every view.
        mDirtyFlags = 0x40L;
    }
    // The label keeps its own flags, so a full invalidation must reach it separately.
    label.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // True if any bit of this binding is dirty or the label reports pending work. The label is
        // asked outside this lock because it guards its own flags.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    if (label.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  public void setProperties(com.qualeno.app.dashboard.item.BindableLightGroupProperties Properties) {
    // Moves observable slot 0 from the previous object to the new one, so events from a replaced
    // object stop being routed here.
    updateRegistration(0, Properties);
    this.mProperties = Properties;
    synchronized(this) {
      // Bit 0x1 is in every read mask, so a new object causes every getter to be read and every
      // view to be set again.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(17);
    super.requestRebind();
  }

  public com.qualeno.app.dashboard.item.BindableLightGroupProperties getProperties() {
    return mProperties;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Only the properties variable is handled here; any other id returns false to show it was not
    // applied. A value of the wrong type throws ClassCastException.
    switch(variableId) {
      case BR.properties:
        setProperties((com.qualeno.app.dashboard.item.BindableLightGroupProperties) variable);
        return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId is the observable slot: 0 is the properties object and 1 is the label. A true
    // result tells the base class that a rebind is needed.
    switch (localFieldId) {
      case 0 :
        return onChangeProperties((com.qualeno.app.dashboard.item.BindableLightGroupProperties) object, fieldId);
      case 1 :
        return onChangeLabel((com.qualeno.app.databinding.ExperimentalLightsGridLabelBinding) object, fieldId);
    }
    return false;
  }
  /**
   * Maps each property id to one dirty bit; unlisted ids return false and cause no rebind. For
   * example, id 2 sets 0x4. Of the masks used in executeBindings, only 0x45 and 0x7d contain 0x4,
   * so only getArc is read and only gauge.setArc runs.
   */
  private boolean onChangeProperties(com.qualeno.app.dashboard.item.BindableLightGroupProperties Properties, int fieldId) {
    // field id 0 means the whole object changed
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == 2) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    else if (fieldId == 14) {
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    }
    else if (fieldId == 3) {
      synchronized(this) {
          mDirtyFlags |= 0x10L;
      }
      return true;
    }
    else if (fieldId == 5) {
      synchronized(this) {
          mDirtyFlags |= 0x20L;
      }
      return true;
    }
    return false;
  }
  /**
   * Only a whole-object change of the label sets 0x2. No read mask below contains that bit, so
   * such a pass updates none of this binding's views and just reaches executeBindingsOn(label).
   */
  private boolean onChangeLabel(com.qualeno.app.databinding.ExperimentalLightsGridLabelBinding Label, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Copies and clears the flags under the lock. A change arriving while the views are being
    // updated therefore sets fresh bits for another pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // If properties is null these defaults stay in place and are pushed to the views as they are:
    // a null list, a null title, zero colours, image and arc.
    java.util.List<java.lang.Integer> propertiesLightColors2 = null;
    com.qualeno.app.dashboard.item.BindableLightGroupProperties properties = mProperties;
    java.lang.String propertiesTitle2 = null;
    int propertiesFirstLightColor = 0;
    int propertiesCenterImage2 = 0;
    float propertiesArc2 = 0f;

    // 0x7d is the union of the read masks below. It leaves out the label bit 0x2, because a label
    // change needs no getter.
    if ((dirtyFlags & 0x7dL) != 0) {


        if ((dirtyFlags & 0x49L) != 0) {
                if (properties != null) {
                    // read properties.lightColors
                    propertiesLightColors2 = properties.getLightColors();
                }
        }
        if ((dirtyFlags & 0x45L) != 0) {
                if (properties != null) {
                    // read properties.arc
                    propertiesArc2 = properties.getArc();
                }
        }
        if ((dirtyFlags & 0x61L) != 0) {
                if (properties != null) {
                    // read properties.count
                    propertiesTitle2 = properties.getCount();
                }
        }
        // One mask covers both the first light colour and the centre image because
        // setGaugeDrawable takes both. The circle-colour mask 0x41 is a subset of 0x51, so that
        // value is always read before it is used.
        if ((dirtyFlags & 0x51L) != 0) {
                if (properties != null) {
                    // read properties.firstLightColor
                    propertiesFirstLightColor = properties.getFirstLightColor();
                    // read properties.centerImage
                    propertiesCenterImage2 = properties.getCenterImage();
                }
        }
    }
    if ((dirtyFlags & 0x45L) != 0) {

        gauge.setArc(propertiesArc2);
    }
    if ((dirtyFlags & 0x49L) != 0) {

        gauge.setArcColors(propertiesLightColors2);
    }
    // Runs only for a new object or a full invalidation, because no single-property bit is part of
    // this mask.
    if ((dirtyFlags & 0x41L) != 0) {

        gauge.setCircleColor(propertiesFirstLightColor);
    }
    if ((dirtyFlags & 0x51L) != 0) {

        com.qualeno.app.dashboard.DashboardBindingAdaptersKt.setGaugeDrawable(this.gauge, propertiesCenterImage2, propertiesFirstLightColor);
    }
    if ((dirtyFlags & 0x61L) != 0) {

        android.databinding.adapters.TextViewBindingAdapter.setText(this.title, propertiesTitle2);
    }
    // Lets the label apply its own dirty bits after this binding's views have been set.
    executeBindingsOn(label);
  }

  public static ExperimentalLightsGridGroupBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
    // Accepts only a root view carrying this layout's expected tag. Any other view, including one
    // with a null tag, throws RuntimeException.
    if (!"layout/experimental_lights_grid_group_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new ExperimentalLightsGridGroupBinding(bindingComponent, view);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): properties
      flag 1 (0x2L): label
      flag 2 (0x4L): properties.arc
      flag 3 (0x8L): properties.lightColors
      flag 4 (0x10L): properties.centerImage
      flag 5 (0x20L): properties.count
      flag 6 (0x40L): invalidate all
    flag mapping end*/
}
