/*
 * Binds a BindableLightTargetProperties object to a light tile. A gauge view gets its arc, arc
 * colors, circle color, center image and discovery flags; an arrow image gets its visibility and
 * tint; and an included label layout is bound as a child. Each observed property has its own bit
 * in dirtyFlags, set by onChangeProperties or by setProperties. executeBindings reads only the
 * getters whose masks match the snapshot, then writes the same subsets to the views and finishes
 * with the label's pending bindings.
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
import com.qualeno.app.dashboard.item.BindableLightTargetProperties;
import com.qualeno.app.list.tiles.GaugeView;
import com.qualeno.lifx.BR;
import com.qualeno.lifx.R;

import java.util.List;

public class ExperimentalLightsGridTileBinding extends ViewDataBinding {
    /**
     * includedLayouts nests the label layout in slot 1 at slot 4; viewIds places the guidelines,
     * found by id, in slots 5 and 6.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray viewIds;
    public final GaugeView gaugeView;
    public final Guideline guidelineLeft;
    public final Guideline guidelineRight;
    public final ExperimentalLightsGridLabelBinding labelBinding;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout innerLayout;
    private final AppCompatImageView iconView;
    private BindableLightTargetProperties properties;
    /**
     * Bits: 1 new object, 2 label, 4 field 18, 8 field 2, 16 field 14, 32 field 3, 64 field 4, 128
     * field 10, 256 field 11, 512 invalidate all.
     */
    private long dirtyFlags;

    public void invalidateAll() {
        synchronized(this) {
            // Assignment is enough because bit 512 is part of every value mask.
            this.dirtyFlags = 512L;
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

        // Falls back to the label when this binding has nothing pending.
        return this.labelBinding.hasPendingBindings();
    }

    public void setProperties(BindableLightTargetProperties Properties) {
        // Shifts the local-field-0 observer to the new object, whose later changes enter
        // onFieldChange case 0.
        this.updateRegistration(0, Properties);
        this.properties = Properties;
        synchronized(this) {
            // Bit 1 is in every value mask; with null every gauge setter gets its default (0,
            // false or null) and the arrow gets visibility 0.
            this.dirtyFlags |= 1L;
        }

        this.notifyPropertyChanged(17);
        super.requestRebind();
    }

    public BindableLightTargetProperties getProperties() {
        return properties;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            case BR.properties:
                setProperties((BindableLightTargetProperties) variable);
                return true;
        }
        // Unknown ids are not handled.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldID) {
        boolean resultFlag;
        // Slot 0 is the properties object, slot 1 the included label; true makes the base class
        // queue a rebind.
        switch(localFieldId) {
            case 0:
                resultFlag = this.onChangeProperties((BindableLightTargetProperties)object, fieldID);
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
    private boolean onChangeProperties(BindableLightTargetProperties object, int fieldID) {
        boolean resultFlag;
        // fieldID 0 means the whole object changed, so it sets the replacement bit, which is in
        // every mask.
        if(fieldID == 0) {
            synchronized(this) {
                this.dirtyFlags |= 1L;
            }

            resultFlag = true;
        } else if(fieldID == 18) {
            synchronized(this) {
                this.dirtyFlags |= 4L;
            }

            resultFlag = true;
        } else if(fieldID == 2) {
            synchronized(this) {
                this.dirtyFlags |= 8L;
            }

            resultFlag = true;
        } else if(fieldID == 14) {
            synchronized(this) {
                this.dirtyFlags |= 16L;
            }

            resultFlag = true;
        } else if(fieldID == 3) {
            synchronized(this) {
                this.dirtyFlags |= 32L;
            }

            resultFlag = true;
        } else if(fieldID == 4) {
            synchronized(this) {
                this.dirtyFlags |= 64L;
            }

            resultFlag = true;
        } else if(fieldID == 10) {
            synchronized(this) {
                this.dirtyFlags |= 128L;
            }

            resultFlag = true;
        } else if(fieldID == 11) {
            synchronized(this) {
                this.dirtyFlags |= 256L;
            }

            resultFlag = true;
        } else {
            resultFlag = false;
        }

        return resultFlag;
    }

    private boolean onChangeLabel(ExperimentalLightsGridLabelBinding object, int fieldID) {
        boolean resultFlag = false;
        // Bit 2 gates no value; the label rebinds through executeBindingsOn.
        if(fieldID == 0) {
            synchronized(this) {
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
            // The swap happens under the lock, so flags set during view updates survive for the
            // next pass.
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        List<Integer> arcColors = null;
        float arc = 0.0F;
        int circleColor = 0;
        boolean initialDiscovery = false;
        BindableLightTargetProperties props = this.properties;
        int iconColor = 0;
        float initialDiscoveryState = 0.0F;
        int iconVisibility = 0;
        int icon = 0;
        // 1021 is every bit but the label's; each mask below is 512|1 plus one field bit.
        if((1021L & flags) != 0L) {
            // 529 = 512|16|1: field 14 drives the arc colors.
            if((flags & 529L) != 0L && props != null) {
                arcColors = props.getLightColors();
            }

            // 521 = 512|8|1: field 2 drives the arc.
            if((flags & 521L) != 0L && props != null) {
                arc = props.getArc();
            }

            // 577 = 512|64|1: field 4 drives the circle color.
            if((flags & 577L) != 0L && props != null) {
                circleColor = props.getCircleColor();
            }

            // 641 = 512|128|1: field 10 drives the discovery flag.
            if((flags & 641L) != 0L && props != null) {
                initialDiscovery = props.getInitialDiscovery();
            }

            // Field 3 (bit 32) refreshes both the icon color and the center image, because
            // setGaugeDrawable takes both.
            if((flags & 545L) != 0L && props != null) {
                iconColor = props.getFirstLightColor();
                icon = props.getCenterImage();
            }

            // 769 = 512|256|1: field 11 drives the discovery state.
            if((flags & 769L) != 0L && props != null) {
                initialDiscoveryState = props.getInitialDiscoveryState();
            }

            // 517 = 512|4|1: field 18 drives the arrow's visibility; the int goes straight to
            // setVisibility.
            if((flags & 517L) != 0L && props != null) {
                iconVisibility = props.getArrowMode();
            }
        }

        // Each write tests the mask used for its read. For example, flags 8 (field 2 alone)
        // matches only 521, so only setArc runs.
        if((flags & 521L) != 0L) {
            this.gaugeView.setArc(arc);
        }

        if((flags & 529L) != 0L) {
            this.gaugeView.setArcColors(arcColors);
        }

        if((flags & 577L) != 0L) {
            this.gaugeView.setCircleColor(circleColor);
        }

        if((flags & 641L) != 0L) {
            this.gaugeView.setInitialDiscovery(initialDiscovery);
        }

        if((flags & 769L) != 0L) {
            this.gaugeView.setInitialDiscoveryState(initialDiscoveryState);
        }

        if((flags & 545L) != 0L) {
            DashboardBindingAdaptersKt.setGaugeDrawable(this.gaugeView, icon, iconColor);
        }

        if((flags & 517L) != 0L) {
            this.iconView.setVisibility(iconVisibility);
        }
        // 545 = 512|32|1, the same mask under which iconColor is read, so this tint is reapplied
        // when properties are set, everything is invalidated, or field 3 changes alone (bit 32).
        if((flags & 545L) != 0L) {
            DashboardBindingAdaptersKt.setImageTint(this.iconView, iconColor);
        }
        // The label binding runs last.
        executeBindingsOn(this.labelBinding);
    }

    public static ExperimentalLightsGridTileBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root with any other tag throws, naming the tag found.
        if(!"layout/experimental_lights_grid_tile_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        } else {
            return new ExperimentalLightsGridTileBinding(bindingComponent, view);
        }
    }

    static {
        includedLayouts = new IncludedLayouts(7);
        includedLayouts.setIncludes(1, new String[]{"experimental_lights_grid_label"}, new int[]{4}, new int[]{R.layout.experimental_lights_grid_label});
        viewIds = new SparseIntArray();
        viewIds.put(com.qualeno.app.R.id.guideline_left, 5);
        viewIds.put(com.qualeno.app.R.id.guideline_right, 6);
    }

    public ExperimentalLightsGridTileBinding(DataBindingComponent bindingComponent, View root) {
        // 2 observed local fields: properties and label.
        super(bindingComponent, root, 2);
        // Seven slots: 0 root, 1 inner layout, 2 arrow image, 3 gauge, 4 label, 5 and 6
        // guidelines.
        Object[] objects = mapBindings(bindingComponent, root, 7, includedLayouts, viewIds);
        this.dirtyFlags = -1L;
        this.gaugeView = (GaugeView)objects[3];
        // Tags are cleared after mapping has read them.
        this.gaugeView.setTag(null);
        this.guidelineLeft = (Guideline)objects[5];
        this.guidelineRight = (Guideline)objects[6];
        this.labelBinding = (ExperimentalLightsGridLabelBinding)objects[4];
        setContainedBinding(this.labelBinding);
        this.rootLayout = (ConstraintLayout)objects[0];
        this.rootLayout.setTag(null);
        this.innerLayout = (ConstraintLayout)objects[1];
        this.innerLayout.setTag(null);
        this.iconView = (AppCompatImageView)objects[2];
        this.iconView.setTag(null);
        setRootTag(root);
        // Replaces the -1 with 512, so the first pass sets every gauge value.
        this.invalidateAll();
    }
}
