/*
 * Binds a header properties object to a single title TextView, setting its text and text colour.
 * setProperties registers the object for change events and marks it dirty. onFieldChange maps
 * title and title-colour events to their own bits in mDirtyFlags. executeBindings takes those bits
 * under the lock, reads only the getters whose mask matches, and applies the results to the title.
 */
package com.qualeno.app.databinding;

import android.view.View;

import com.qualeno.lifx.BR;

public class ExperimentalLightsGridHeaderBinding extends android.databinding.ViewDataBinding {
  private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    // This layout has no included layouts and no views found only by id, so both tables are null.
    sIncludes = null;
    sViewsWithIds = null;
  }
  public final android.widget.TextView title;
  private final android.support.constraint.ConstraintLayout root;
  private com.qualeno.app.dashboard.item.BindableHeaderProperties mProperties;

  public ExperimentalLightsGridHeaderBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
    // A single observable slot, slot 0, holds the properties object.
    super(bindingComponent, root, 1);
    // Two views are mapped: the root at index 0 and the title at index 1.
    final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
    this.root = (android.support.constraint.ConstraintLayout) bindings[0];
    this.root.setTag(null);
    this.title = (android.widget.TextView) bindings[1];
    this.title.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x8 is in both masks used in executeBindings, so a full invalidation refreshes both
        // text and colour.
        mDirtyFlags = 0x8L;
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

  public void setProperties(com.qualeno.app.dashboard.item.BindableHeaderProperties Properties) {
    // Stops events from any previous object and starts routing events from the new one to
    // onFieldChange slot 0.
    updateRegistration(0, Properties);
    this.mProperties = Properties;
    synchronized(this) {
      // Bit 0x1 is in both read masks, so a new object rereads the title and its colour.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(17);
    super.requestRebind();
  }

  public com.qualeno.app.dashboard.item.BindableHeaderProperties getProperties() {
    return mProperties;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // Any variable id other than properties returns false, and a value of the wrong type throws
    // ClassCastException.
    switch(variableId) {
      case BR.properties:
        setProperties((com.qualeno.app.dashboard.item.BindableHeaderProperties) variable);
        return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeProperties((com.qualeno.app.dashboard.item.BindableHeaderProperties) object, fieldId);
    }
    return false;
  }
  /**
   * Maps property ids to bits, and unlisted ids return false. For example, id 24 sets 0x4. Mask
   * 0xd (binary 1101) contains it but 0xb (1011) does not, so only getTitleColor is read and only
   * setTextColor runs.
   */
  private boolean onChangeProperties(com.qualeno.app.dashboard.item.BindableHeaderProperties Properties, int fieldId) {
    // field id 0 means the whole object changed
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == 23) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    else if (fieldId == 24) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Copies and clears the flags under the lock, so changes that arrive during the update are
    // kept for the next pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // With null properties the title is given null text and colour 0.
    int propertiesTitleColor2 = 0;
    com.qualeno.app.dashboard.item.BindableHeaderProperties properties = mProperties;
    java.lang.String propertiesTitle2 = null;

    // 0xf is the union of both read masks.
    if ((dirtyFlags & 0xfL) != 0) {


        if ((dirtyFlags & 0xbL) != 0) {
                if (properties != null) {
                    // read properties.title
                    propertiesTitle2 = properties.getTitle();
                }
        }
        if ((dirtyFlags & 0xdL) != 0) {
                if (properties != null) {
                    // read properties.titleColor
                    propertiesTitleColor2 = properties.getTitleColor();
                }
        }
    }
    if ((dirtyFlags & 0xbL) != 0) {

        android.databinding.adapters.TextViewBindingAdapter.setText(this.title, propertiesTitle2);
    }
    // The colour goes straight to setTextColor, so it must be a colour value rather than a
    // resource id.
    if ((dirtyFlags & 0xdL) != 0) {

        this.title.setTextColor(propertiesTitleColor2);
    }
  }

  public static ExperimentalLightsGridHeaderBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
    // Only a root view with this layout's expected tag is accepted; any other tag throws
    // RuntimeException.
    if (!"layout/experimental_lights_grid_header_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new ExperimentalLightsGridHeaderBinding(bindingComponent, view);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): properties
      flag 1 (0x2L): properties.title
      flag 2 (0x4L): properties.titleColor
      flag 3 (0x8L): invalidate all
    flag mapping end*/
}
