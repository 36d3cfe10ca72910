/*
 * Binds a BindableSceneProperties object to a scene tile, where the light color tints one image
 * view and the image path is loaded as a circular image into another, and carries an included
 * label layout as a child binding. setProperties and observed property changes set bits in
 * dirtyFlags and request a rebind. executeBindings later takes a snapshot of those bits, clears
 * them and pushes only the values whose bits are set. Each pass then runs the label's own pending
 * bindings.
 */
package com.qualeno.app.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.widget.AppCompatImageView;
import android.util.SparseIntArray;
import android.view.View;

import com.qualeno.app.dashboard.DashboardBindingAdaptersKt;
import com.qualeno.app.dashboard.item.BindableSceneProperties;
import com.qualeno.lifx.BR;
import com.qualeno.lifx.R;

public class ExperimentalLightsGridSceneBinding extends ViewDataBinding {
    /**
     * includedLayouts puts the label layout inside slot 1 at slot 4, and viewIds lets mapBindings
     * place the two guidelines, found by id, in slots 5 and 6.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray viewIds;
    public final Guideline guidelineLeft;
    public final Guideline guidelineRight;
    public final ExperimentalLightsGridLabelBinding labelBinding;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout innerLayout;
    private final AppCompatImageView iconView;
    public final AppCompatImageView nameView;
    private BindableSceneProperties properties;
    /**
     * Pending-update bits: 1 means the properties object was replaced, 2 the label changed, 4
     * field 13 changed, 8 field 7 changed, and 16 means everything was invalidated.
     */
    private long dirtyFlags;

    public void invalidateAll() {
        synchronized(this) {
            // Assigns instead of OR-ing, which drops earlier bits; that loses nothing because bit
            // 16 lies in both value masks.
            this.dirtyFlags = 16L;
        }

        this.labelBinding.invalidateAll();
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
        }

        // With no bits of its own pending, this binding still reports pending work if the included
        // label has some.
        return this.labelBinding.hasPendingBindings();
    }

    public void setProperties(BindableSceneProperties Properties) {
        // Moves the local-field-0 observer to the new object, so its later changes reach
        // onFieldChange case 0.
        this.updateRegistration(0, Properties);
        this.properties = Properties;
        synchronized(this) {
            // Bit 1 is in both value masks, so a new object refreshes tint and image; with null,
            // color 0 and a null path are pushed.
            this.dirtyFlags |= 1L;
        }

        this.notifyPropertyChanged(17);
        super.requestRebind();
    }

    public BindableSceneProperties getProperties() {
        return properties;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            case BR.properties:
                setProperties((BindableSceneProperties) variable);
                return true;
        }
        // Any other variable id is reported as not handled.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldID) {
        boolean resultFlag;
        // localFieldId is the registration slot: 0 for the properties object, 1 for the included
        // label; a true result makes the base class schedule a rebind.
        switch(localFieldId) {
            case 0:
                resultFlag = this.onChangeProperties((BindableSceneProperties)object, fieldID);
                break;
            case 1:
                resultFlag = this.onChangeLabel((ExperimentalLightsGridLabelBinding)object, fieldID);
                break;
            default:
                resultFlag = false;
        }

        return resultFlag;
    }

    // Each observed property marks its own dirty bit for the next rebind.
    private boolean onChangeProperties(BindableSceneProperties object, int fieldID) {
        boolean resultFlag;
        // fieldID 0 means the whole object changed, so it sets the same bit as replacing it.
        if(fieldID == 0) {
            synchronized(this) {
                this.dirtyFlags |= 1L;
            }

            resultFlag = true;
        } else if(fieldID == 13) {
            synchronized(this) {
                this.dirtyFlags |= 4L;
            }

            resultFlag = true;
        } else if(fieldID == 7) {
            synchronized(this) {
                this.dirtyFlags |= 8L;
            }

            resultFlag = true;
        } else {
            resultFlag = false;
        }

        return resultFlag;
    }

    private boolean onChangeLabel(ExperimentalLightsGridLabelBinding object, int fieldID) {
        boolean resultFlag = false;
        if(fieldID == 0) {
            synchronized(this) {
                // Bit 2 is in neither value mask; the label rebinds itself through
                // executeBindingsOn.
                this.dirtyFlags |= 2L;
            }

            resultFlag = true;
        }

        return resultFlag;
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized(this) {
            // The bits are read and cleared under the lock, so a change arriving while views
            // update sets fresh bits for the next pass.
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        BindableSceneProperties props = this.properties;
        int color = 0;
        String iconName = null;
        // 29 = 16|8|4|1, the union of both masks; flags 8 alone (field 7) reads the image path but
        // not the color, since 8 & 21 is 0.
        if((29L & flags) != 0L) {
            if((flags & 21L) != 0L && props != null) {
                color = props.getLightColor();
            }

            if((flags & 25L) != 0L && props != null) {
                iconName = props.getImagePath();
            }
        }

        if((flags & 21L) != 0L) {
            // Runs even when props is null, tinting with the default 0.
            DashboardBindingAdaptersKt.setImageTint(this.iconView, color);
        }

        if((flags & 25L) != 0L) {
            DashboardBindingAdaptersKt.loadCircleImageFile(this.nameView, iconName);
        }

        executeBindingsOn(this.labelBinding);
    }

    public static ExperimentalLightsGridSceneBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root carrying this layout's tag is accepted; any other tag throws, naming the tag
        // found.
        if(!"layout/experimental_lights_grid_scene_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        } else {
            return new ExperimentalLightsGridSceneBinding(bindingComponent, view);
        }
    }

    static {
        includedLayouts = new IncludedLayouts(7);
        includedLayouts.setIncludes(1, new String[]{"experimental_lights_grid_label"}, new int[]{4}, new int[]{R.layout.experimental_lights_grid_label});
        viewIds = new SparseIntArray();
        viewIds.put(com.qualeno.app.R.id.guideline_left, 5);
        viewIds.put(com.qualeno.app.R.id.guideline_right, 6);
    }

    public ExperimentalLightsGridSceneBinding(DataBindingComponent bindingComponent, View root) {
        // 2 is the count of observed local fields: the properties object and the label.
        super(bindingComponent, root, 2);
        // Seven slots: 0 root, 1 inner layout, 2 tinted image, 3 circle image, 4 label root, 5 and
        // 6 guidelines.
        Object[] objects = mapBindings(bindingComponent, root, 7, includedLayouts, viewIds);
        this.dirtyFlags = -1L;
        this.guidelineLeft = (Guideline)objects[5];
        this.guidelineRight = (Guideline)objects[6];
        this.labelBinding = (ExperimentalLightsGridLabelBinding)objects[4];
        setContainedBinding(this.labelBinding);
        this.rootLayout = (ConstraintLayout)objects[0];
        // Tags are cleared once mapping has read them.
        this.rootLayout.setTag(null);
        this.innerLayout = (ConstraintLayout)objects[1];
        this.innerLayout.setTag(null);
        this.iconView = (AppCompatImageView)objects[2];
        this.iconView.setTag(null);
        this.nameView = (AppCompatImageView)objects[3];
        this.nameView.setTag(null);
        setRootTag(root);
        // Replaces the -1 with bit 16, so the first pass binds every value.
        this.invalidateAll();
    }
}
