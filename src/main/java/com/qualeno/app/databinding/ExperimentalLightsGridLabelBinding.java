/*
 * Binds a label properties object to a small view group. The properties drive the root's
 * background, the title text, the icon's visibility, and the badge's visibility and tinted image.
 * The group, integration and remote-content bindings in this document embed it as an included
 * child. Each property change sets one bit in mDirtyFlags, and executeBindings reads and applies
 * only the properties whose bits are set. setProperties or invalidateAll sets a bit present in
 * every mask, so either one refreshes all five views.
 */
package com.qualeno.app.databinding;

import android.view.View;

import com.qualeno.lifx.BR;
import com.qualeno.lifx.R;

public class ExperimentalLightsGridLabelBinding extends android.databinding.ViewDataBinding {
  private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    // No included layouts and no id-only views, so both tables are null.
    sIncludes = null;
    sViewsWithIds = null;
  }
  public final android.widget.ImageView badge;
  public final android.widget.ImageView icon;
  public final android.widget.TextView title;
  public final android.support.constraint.ConstraintLayout root;
  private com.qualeno.app.dashboard.item.BindableLabelProperties mProperties;

  public ExperimentalLightsGridLabelBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
    // A single observable slot, slot 0, holds the properties object.
    super(bindingComponent, root, 1);
    // Four views are mapped: root 0, badge 1, title 2, icon 3.
    final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
    this.icon = (android.widget.ImageView) bindings[3];
    this.icon.setTag(null);
    this.title = (android.widget.TextView) bindings[2];
    this.title.setTag(null);
    this.root = (android.support.constraint.ConstraintLayout) bindings[0];
    this.root.setTag(null);
    this.badge = (android.widget.ImageView) bindings[1];
    this.badge.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x40 is in every mask used in executeBindings, so a full invalidation reapplies
        // every property.
        mDirtyFlags = 0x40L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  public void setProperties(com.qualeno.app.dashboard.item.BindableLabelProperties Properties) {
    // Moves observable slot 0 to the new object so the old one's events stop arriving.
    updateRegistration(0, Properties);
    this.mProperties = Properties;
    synchronized(this) {
      // Bit 0x1 is in every read mask, so a new object rereads all five getters.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(17);
    super.requestRebind();
  }

  public com.qualeno.app.dashboard.item.BindableLabelProperties getProperties() {
    return mProperties;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Unknown variable ids return false; a value of the wrong type throws ClassCastException.
    switch(variableId) {
      case BR.properties:
        setProperties((com.qualeno.app.dashboard.item.BindableLabelProperties) variable);
        return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeProperties((com.qualeno.app.dashboard.item.BindableLabelProperties) object, fieldId);
    }
    return false;
  }
  /**
   * Each listed id maps to one bit, and unlisted ids return false. The mapping is: 12 to 0x2
   * (background), 21 to 0x4 (text colour), 19 to 0x8 (active), 23 to 0x10 (text) and 20 to 0x20
   * (visibility). For example, id 12 sets 0x2, and among the per-view masks only 0x43 contains it,
   * so only setBackgroundResource runs.
   */
  private boolean onChangeProperties(com.qualeno.app.dashboard.item.BindableLabelProperties Properties, int fieldId) {
    // field id 0 means the whole object changed
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == 12) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == 21) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    else if (fieldId == 19) {
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    }
    else if (fieldId == 23) {
      synchronized(this) {
          mDirtyFlags |= 0x10L;
      }
      return true;
    }
    else if (fieldId == 20) {
      synchronized(this) {
          mDirtyFlags |= 0x20L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Takes and clears the flags under the lock so changes that arrive mid-update set bits for the
    // next pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // With null properties these defaults are applied: text colour and background 0, active false,
    // text null, and visibility 0, which is View.VISIBLE.
    int propertiesTextColor = 0;
    int propertiesBackgroundColor = 0;
    com.qualeno.app.dashboard.item.BindableLabelProperties properties = mProperties;
    boolean propertiesActive = false;
    java.lang.String propertiesText = null;
    int propertiesVisibility = 0;

    // 0x7f is the union of all read masks, covering every bit up to invalidate-all.
    if ((dirtyFlags & 0x7fL) != 0) {


        if ((dirtyFlags & 0x51L) != 0) {
                if (properties != null) {
                    // read properties.text
                    propertiesText = properties.getText();
                }
        }
        if ((dirtyFlags & 0x43L) != 0) {
                if (properties != null) {
                    // read properties.backgroundColor
                    propertiesBackgroundColor = properties.getBackgroundColor();
                }
        }
        if ((dirtyFlags & 0x61L) != 0) {
                if (properties != null) {
                    // read properties.visibility
                    propertiesVisibility = properties.getVisibility();
                }
        }
        if ((dirtyFlags & 0x49L) != 0) {
                if (properties != null) {
                    // read properties.active
                    propertiesActive = properties.isActive();
                }
        }
        if ((dirtyFlags & 0x45L) != 0) {
                if (properties != null) {
                    // read properties.textColor
                    propertiesTextColor = properties.getTextColor();
                }
        }
    }
    if ((dirtyFlags & 0x61L) != 0) {

        // The visibility value is applied to the icon, not to the root or the title.
        this.icon.setVisibility(propertiesVisibility);
    }
    if ((dirtyFlags & 0x51L) != 0) {

        android.databinding.adapters.TextViewBindingAdapter.setText(this.title, propertiesText);
    }
    if ((dirtyFlags & 0x43L) != 0) {

        com.qualeno.app.dashboard.DashboardBindingAdaptersKt.setBackgroundResource(this.root, propertiesBackgroundColor);
    }
    if ((dirtyFlags & 0x49L) != 0) {

        // The active flag controls the badge's visibility through setVisible.
        com.qualeno.app.dashboard.DashboardBindingAdaptersKt.setVisible(this.badge, propertiesActive);
    }
    if ((dirtyFlags & 0x45L) != 0) {

        // The text colour and the white colour resource both feed the badge image, and the white
        // colour is resolved from resources each time this step runs.
        com.qualeno.app.dashboard.DashboardBindingAdaptersKt.loadImageResourceWithTint(this.badge, propertiesTextColor, getColorFromResource(badge, R.color.white));
    }
  }

  public static ExperimentalLightsGridLabelBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
    // Only a root view with this layout's expected tag is accepted; any other tag throws
    // RuntimeException.
    if (!"layout/experimental_lights_grid_label_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new ExperimentalLightsGridLabelBinding(bindingComponent, view);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): properties
      flag 1 (0x2L): properties.backgroundColor
      flag 2 (0x4L): properties.textColor
      flag 3 (0x8L): properties.active
      flag 4 (0x10L): properties.text
      flag 5 (0x20L): properties.visibility
      flag 6 (0x40L): invalidate all
    flag mapping end*/
}
