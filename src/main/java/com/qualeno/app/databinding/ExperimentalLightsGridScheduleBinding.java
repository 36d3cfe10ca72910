/*
 * Binds a BindableScheduleProperties object to a schedule tile. Four text views get the am/pm
 * text, operation, heading and target name, a gauge gets the light color as its circle color, and
 * an included label layout is bound as a child. Property changes or a new object set bits in
 * dirtyFlags and request a rebind. executeBindings then clears the bits and writes only the views
 * whose mask matches, ending with the label's pending bindings.
 */
package com.qualeno.app.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.qualeno.app.dashboard.item.BindableScheduleProperties;
import com.qualeno.app.list.tiles.GaugeView;
import com.qualeno.lifx.BR;
import com.qualeno.lifx.R;

public class ExperimentalLightsGridScheduleBinding extends ViewDataBinding {
    /**
     * includedLayouts puts the label layout directly in the root (slot 0) at slot 6, and viewIds
     * places the five guidelines, found by id, in slots 7 to 11.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray viewIds;
    public final TextView titleView;
    public final TextView subtitleView;
    public final GaugeView gaugeView;
    public final Guideline guidelineLeft;
    public final Guideline guidelineRight;
    public final Guideline scheduleLabelsGuideline;
    public final Guideline guidelineTopLeft;
    public final Guideline guidelineTopRight;
    public final ExperimentalLightsGridLabelBinding labelBinding;
    private final ConstraintLayout rootLayout;
    public final TextView timeView;
    public final TextView dayView;
    private BindableScheduleProperties properties;
    /**
     * Bits: 1 new object, 2 label, 4 field 13, 8 field 6, 16 field 1, 32 field 15, 64 field 22,
     * 128 invalidate all.
     */
    private long dirtyFlags;

    public void invalidateAll() {
        synchronized(this) {
            // Bit 128 is in every value mask, so overwriting earlier bits still refreshes every
            // view.
            this.dirtyFlags = 128L;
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

        // No own bits pending: the included label decides.
        return this.labelBinding.hasPendingBindings();
    }

    public void setProperties(BindableScheduleProperties Properties) {
        // Re-points the local-field-0 observer at the new object; its changes come back through
        // onFieldChange case 0.
        this.updateRegistration(0, Properties);
        this.properties = Properties;
        synchronized(this) {
            // Bit 1 is in every mask; a null object clears all four texts and sets circle color 0.
            this.dirtyFlags |= 1L;
        }
        this.notifyPropertyChanged(17);
        super.requestRebind();
    }

    public BindableScheduleProperties getProperties() {
        return properties;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            case BR.properties:
                setProperties((BindableScheduleProperties) variable);
                return true;
        }
        // Unknown variable ids are declined.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldID) {
        boolean resultFlag;
        // Slot 0 is the properties object, slot 1 the included label; true asks the base class for
        // a rebind.
        switch(localFieldId) {
            case 0:
                resultFlag = this.onChangeProperties((BindableScheduleProperties)object, fieldID);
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
    private boolean onChangeProperties(BindableScheduleProperties object, int fieldID) {
        boolean resultFlag;
        // fieldID 0 means the whole object changed, so it reuses the replacement bit, which every
        // view mask includes.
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
        } else if(fieldID == 6) {
            synchronized(this) {
                this.dirtyFlags |= 8L;
            }
            resultFlag = true;
        } else if(fieldID == 1) {
            synchronized(this) {
                this.dirtyFlags |= 16L;
            }
            resultFlag = true;
        } else if(fieldID == 15) {
            synchronized(this) {
                this.dirtyFlags |= 32L;
            }
            resultFlag = true;
        } else if(fieldID == 22) {
            synchronized(this) {
                this.dirtyFlags |= 64L;
            }
            resultFlag = true;
        } else {
            resultFlag = false;
        }
        return resultFlag;
    }

    private boolean onChangeLabel(ExperimentalLightsGridLabelBinding object, int fieldID) {
        boolean resultFlag = false;
        // Bit 2 is not in any value mask; the label refreshes itself via executeBindingsOn.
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
            // The snapshot and reset happen under the lock, so updates made during binding wait
            // for the next pass.
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        String title = null;
        String day = null;
        BindableScheduleProperties props = this.properties;
        String subtitle = null;
        String time = null;
        int color = 0;
        // 253 = 128|64|32|16|8|4|1, every bit but the label's; each mask below is 128|1 plus one
        // field bit.
        if((flags & 253L) != 0L) {
            // 145 = 128|16|1: field 1 drives the am/pm text.
            if((flags & 145L) != 0L && props != null) {
                title = props.getAmPmText();
            }

            // 161 = 128|32|1: field 15 drives the operation text.
            if((flags & 161L) != 0L && props != null) {
                day = props.getOperation();
            }
            // 137 = 128|8|1: field 6 drives the heading.
            if((flags & 137L) != 0L && props != null) {
                subtitle = props.getHeadingText();
            }
            // 193 = 128|64|1: field 22 drives the target name.
            if((flags & 193L) != 0L && props != null) {
                time = props.getTargetName();
            }
            // 133 = 128|4|1: field 13 drives the light color. For example, flags 4 leaves the four
            // texts null, but 4 & 145 is 0, so only the gauge is written.
            if((flags & 133L) != 0L && props != null) {
                color = props.getLightColor();
            }
        }

        // The write tests the same mask as the read, so a view is never written with a value that
        // went unread.
        if((flags & 145L) != 0L) {
            TextViewBindingAdapter.setText(this.titleView, title);
        }
        if((flags & 137L) != 0L) {
            TextViewBindingAdapter.setText(this.subtitleView, subtitle);
        }
        if((flags & 133L) != 0L) {
            this.gaugeView.setCircleColor(color);
        }
        if((flags & 193L) != 0L) {
            TextViewBindingAdapter.setText(this.timeView, time);
        }
        if((flags & 161L) != 0L) {
            TextViewBindingAdapter.setText(this.dayView, day);
        }
        // The child binding runs after this binding's own views.
        executeBindingsOn(this.labelBinding);
    }

    public static ExperimentalLightsGridScheduleBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root without this layout's tag throws, naming the tag found.
        if(!"layout/experimental_lights_grid_schedule_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        } else {
            return new ExperimentalLightsGridScheduleBinding(bindingComponent, view);
        }
    }

    static {
        includedLayouts = new ViewDataBinding.IncludedLayouts(12);
        includedLayouts.setIncludes(0, new String[]{"experimental_lights_grid_label"}, new int[]{6}, new int[]{R.layout.experimental_lights_grid_label});
        viewIds = new SparseIntArray();
        viewIds.put(com.qualeno.app.R.id.guideline_top_left, 7);
        viewIds.put(com.qualeno.app.R.id.guideline_top_right, 8);
        viewIds.put(com.qualeno.app.R.id.guideline_schedule_labels, 9);
        viewIds.put(com.qualeno.app.R.id.guideline_left, 10);
        viewIds.put(com.qualeno.app.R.id.guideline_right, 11);
    }

    public ExperimentalLightsGridScheduleBinding(DataBindingComponent bindingComponent, View root) {
        // 2 observed local fields: properties and label.
        super(bindingComponent, root, 2);
        // Twelve slots: 0 root, 1 gauge, 2 subtitle, 3 title, 4 day, 5 time, 6 label, 7 to 11
        // guidelines.
        Object[] objects = mapBindings(bindingComponent, root, 12, includedLayouts, viewIds);
        this.dirtyFlags = -1L;
        this.titleView = (TextView)objects[3];
        // Tags are cleared once mapping has consumed them.
        this.titleView.setTag(null);
        this.subtitleView = (TextView)objects[2];
        this.subtitleView.setTag(null);
        this.gaugeView = (GaugeView)objects[1];
        this.gaugeView.setTag(null);
        this.guidelineLeft = (Guideline)objects[10];
        this.guidelineRight = (Guideline)objects[11];
        this.scheduleLabelsGuideline = (Guideline)objects[9];
        this.guidelineTopLeft = (Guideline)objects[7];
        this.guidelineTopRight = (Guideline)objects[8];
        this.labelBinding = (ExperimentalLightsGridLabelBinding)objects[6];
        setContainedBinding(this.labelBinding);
        this.rootLayout = (ConstraintLayout)objects[0];
        this.rootLayout.setTag(null);
        this.timeView = (TextView)objects[5];
        this.timeView.setTag(null);
        this.dayView = (TextView)objects[4];
        this.dayView.setTag(null);
        setRootTag(root);
        // Replaces the -1 with 128, so the first pass writes every view.
        this.invalidateAll();
    }
}
