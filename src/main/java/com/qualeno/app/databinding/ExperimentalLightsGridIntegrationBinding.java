/*
 * Binds an integration properties object to a tile with a circular icon and an embedded label
 * binding. The icon is loaded from the object's image resource through loadCircleImageResource.
 * This happens when the object is replaced, when everything is invalidated, or when the object
 * reports an image-resource change. Label changes are tracked in their own dirty bit, and the
 * label applies its own pass at the end of executeBindings.
 */
package com.qualeno.app.databinding;

import android.view.View;

import com.qualeno.lifx.BR;
import com.qualeno.lifx.R;

public class ExperimentalLightsGridIntegrationBinding extends android.databinding.ViewDataBinding {
  private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    // The label layout is included directly inside the root view (index 0), and its binding fills
    // slot 2 of the five-slot array.
    sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(5);
    sIncludes.setIncludes(0, 
        new String[] {"experimental_lights_grid_label"},
        new int[] {2},
        new int[] {R.layout.experimental_lights_grid_label});
    // The guidelines carry no binding expression and are found by resource id, filling slots 3 and
    // 4.
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(com.qualeno.app.R.id.guideline_left, 3);
    sViewsWithIds.put(com.qualeno.app.R.id.guideline_right, 4);
  }
  public final android.support.v7.widget.AppCompatImageView icon;
  public final com.qualeno.app.databinding.ExperimentalLightsGridLabelBinding label;
  public final android.support.constraint.Guideline guidelineLeft;
  public final android.support.constraint.Guideline guidelineRight;
  private final android.support.constraint.ConstraintLayout root;
  private com.qualeno.app.dashboard.item.BindableIntegrationProperties mProperties;

  public ExperimentalLightsGridIntegrationBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
    // Slot 0 observes the properties object and slot 1 observes the label binding, matching
    // onFieldChange.
    super(bindingComponent, root, 2);
    final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
    this.guidelineLeft = (android.support.constraint.Guideline) bindings[3];
    this.guidelineRight = (android.support.constraint.Guideline) bindings[4];
    this.label = (com.qualeno.app.databinding.ExperimentalLightsGridLabelBinding) bindings[2];
    // Links the label binding to this one; its pass is driven by executeBindingsOn(label) in
    // executeBindings.
    setContainedBinding(this.label);
    this.root = (android.support.constraint.ConstraintLayout) bindings[0];
    this.root.setTag(null);
    this.icon = (android.support.v7.widget.AppCompatImageView) bindings[1];
    this.icon.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x8 is in mask 0xd, so a full invalidation reloads the icon.
        mDirtyFlags = 0x8L;
    }
    // The label keeps separate flags and must be invalidated on its own.
    label.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Pending work in the label also counts as pending here, even when this binding's flags are
    // clear.
    if (label.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  public void setProperties(com.qualeno.app.dashboard.item.BindableIntegrationProperties Properties) {
    // Stops events from the previous object and routes the new object's events to slot 0.
    updateRegistration(0, Properties);
    this.mProperties = Properties;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Property change notification for this binding's own variable, sent before the rebind is
    // requested.
    notifyPropertyChanged(17);
    super.requestRebind();
  }

  public com.qualeno.app.dashboard.item.BindableIntegrationProperties getProperties() {
    return mProperties;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Unknown variable ids return false; a value of the wrong type throws ClassCastException.
    switch(variableId) {
      case BR.properties:
        setProperties((com.qualeno.app.dashboard.item.BindableIntegrationProperties) variable);
        return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Slot 0 is the properties object and slot 1 is the label. A true result makes the base class
    // schedule a rebind.
    switch (localFieldId) {
      case 0 :
        return onChangeProperties((com.qualeno.app.dashboard.item.BindableIntegrationProperties) object, fieldId);
      case 1 :
        return onChangeLabel((com.qualeno.app.databinding.ExperimentalLightsGridLabelBinding) object, fieldId);
    }
    return false;
  }
  /**
   * A whole-object change sets 0x1 and id 8 sets 0x4; both fall in mask 0xd. Other ids return
   * false and trigger nothing.
   */
  private boolean onChangeProperties(com.qualeno.app.dashboard.item.BindableIntegrationProperties Properties, int fieldId) {
    // field id 0 means the whole object changed
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == 8) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }
  /**
   * A label change sets 0x2, which is outside mask 0xd. The pass then only reaches
   * executeBindingsOn(label) and does not reload the icon.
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
    // Takes and clears the flags atomically so changes during the update are not lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // With null properties the icon is given resource id 0.
    int propertiesImageResource2 = 0;
    com.qualeno.app.dashboard.item.BindableIntegrationProperties properties = mProperties;

    // 0xd = 0x1 | 0x4 | 0x8. It covers a new object, an image-resource change and a full
    // invalidation, but not the label bit 0x2.
    if ((dirtyFlags & 0xdL) != 0) {



                if (properties != null) {
                    // read properties.imageResource
                    propertiesImageResource2 = properties.getImageResource();
                }
    }
    if ((dirtyFlags & 0xdL) != 0) {

        com.qualeno.app.dashboard.DashboardBindingAdaptersKt.loadCircleImageResource(this.icon, propertiesImageResource2);
    }
    // Runs the label's own pending bindings after the icon has been handled.
    executeBindingsOn(label);
  }

  public static ExperimentalLightsGridIntegrationBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
    // Only a root view carrying this layout's expected tag is accepted; anything else throws
    // RuntimeException.
    if (!"layout/experimental_lights_grid_integration_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new ExperimentalLightsGridIntegrationBinding(bindingComponent, view);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): properties
      flag 1 (0x2L): label
      flag 2 (0x4L): properties.imageResource
      flag 3 (0x8L): invalidate all
    flag mapping end*/
}
