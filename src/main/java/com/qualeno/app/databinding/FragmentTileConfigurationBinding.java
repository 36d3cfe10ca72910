/*
 * Binds a TileConfigurationViewModel to the tile configuration screen by passing the view model's
 * configuration states to the positioning canvas. The toolbar, description and done button are
 * only exposed as fields for the caller to use. Setting the view model, or a change the view model
 * reports, sets bits in dirtyFlags and requests a rebind. executeBindings then clears the bits and
 * hands the current list to the canvas.
 */
package com.qualeno.app.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualeno.app.edit.tile.MultiZoneConfigurationState;
import com.qualeno.app.edit.tile.TileConfigurationViewModel;
import com.qualeno.app.edit.tile.TileConfigurationViewModelKt;
import com.qualeno.app.edit.tile.TilePositioningCanvas;
import com.qualeno.lifx.R;

import java.util.List;

public class FragmentTileConfigurationBinding extends ViewDataBinding {
    /**
     * No included layouts, so mapBindings gets null for this table.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Maps the toolbar, description and done-button ids to slots 2, 3 and 4 so mapBindings finds
     * those views by id.
     */
    private static final SparseIntArray viewIds;
    public final TilePositioningCanvas canvas;
    public final TextView descriptionView;
    public final Button doneButton;
    private final ConstraintLayout rootLayout;
    public final Toolbar toolbar;
    private TileConfigurationViewModel viewModel;
    /**
     * Bits: 1 new view model, 2 field 16 changed, 4 everything invalidated.
     */
    private long dirtyFlags;

    public void invalidateAll() {
        synchronized(this) {
            // Bit 4 is inside mask 7, so the next pass always pushes the states.
            this.dirtyFlags = 4L;
        }
        this.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // No child bindings exist, so pending work depends only on these bits.
            return this.dirtyFlags != 0L;
        }
    }

    public void setViewModel(TileConfigurationViewModel ViewModel) {
        // Moves the local-field-0 observer to the new view model; its changes arrive through
        // onFieldChange case 0.
        this.updateRegistration(0, ViewModel);
        this.viewModel = ViewModel;
        synchronized(this) {
            this.dirtyFlags |= 1L;
        }

        // 25 is the same id setVariable accepts for the view model.
        this.notifyPropertyChanged(25);
        super.requestRebind();
    }

    public TileConfigurationViewModel getViewModel() {
        return this.viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            // Only id 25 is handled; any other id returns false.
            case 25:
                this.setViewModel((TileConfigurationViewModel)variable);
                return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldID) {
        boolean resultFlag;
        switch(localFieldId) {
            // Only slot 0 is observed, so any other slot is declined; true makes the base class
            // schedule a rebind.
            case 0:
                resultFlag = this.onChangeViewModel((TileConfigurationViewModel)object, fieldID);
                break;
            default:
                resultFlag = false;
        }

        return resultFlag;
    }

    // Each observed property marks its own dirty bit for the next rebind.
    private boolean onChangeViewModel(TileConfigurationViewModel object, int fieldID) {
        boolean resultFlag;
        // fieldID 0 means the whole view model changed, so it reuses the replacement bit.
        if(fieldID == 0) {
            synchronized(this) {
                this.dirtyFlags |= 1L;
            }

            resultFlag = true;
        } else if(fieldID == 16) {
            synchronized(this) {
                this.dirtyFlags |= 2L;
            }

            resultFlag = true;
        } else {
            resultFlag = false;
        }

        return resultFlag;
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized(this) {
            // The bits are read and cleared under the lock, so a change made while binding
            // triggers a later pass.
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        List<MultiZoneConfigurationState> states = null;
        TileConfigurationViewModel model = this.viewModel;
        // Mask 7 covers every bit, so any pending work re-reads the states; a null view model
        // leaves states null.
        if((flags & 7L) != 0L && model != null) {
            states = model.getConfigurationStates();
        }

        if((flags & 7L) != 0L) {
            // Still runs with a null list, so the canvas receives null when no view model is set.
            TileConfigurationViewModelKt.setConfigurationStates(this.canvas, states);
        }

    }

    public static FragmentTileConfigurationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachParent) {
        // Uses the default binding component that DataBindingUtil holds.
        return inflate(inflater, parent, attachParent, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentTileConfigurationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachParent, DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout and builds the binding from its tagged root.
        return (FragmentTileConfigurationBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_tile_configuration, parent, attachParent, bindingComponent);
    }

    public static FragmentTileConfigurationBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root without this layout's tag throws, naming the tag found.
        if(!"layout/fragment_tile_configuration_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        } else {
            return new FragmentTileConfigurationBinding(bindingComponent, view);
        }
    }

    static {
        viewIds = new SparseIntArray();
        viewIds.put(R.id.toolbar, 2);
        viewIds.put(com.qualeno.app.R.id.description, 3);
        viewIds.put(R.id.done_button, 4);
    }

    public FragmentTileConfigurationBinding(DataBindingComponent bindingComponent, View root) {
        // 1 observed local field, the view model.
        super(bindingComponent, root, 1);
        // Five slots: 0 root and 1 canvas, both found by tag, then the three views mapped by id.
        Object[] objects = mapBindings(bindingComponent, root, 5, includedLayouts, viewIds);
        this.dirtyFlags = -1L;
        this.canvas = (TilePositioningCanvas)objects[1];
        // Only the tag-mapped views have their tags cleared; the id-mapped views keep theirs.
        this.canvas.setTag(null);
        this.descriptionView = (TextView)objects[3];
        this.doneButton = (Button)objects[4];
        this.rootLayout = (ConstraintLayout)objects[0];
        this.rootLayout.setTag(null);
        this.toolbar = (Toolbar)objects[2];
        setRootTag(root);
        // Turns the -1 into 4, so the first pass binds the states.
        this.invalidateAll();
    }
}
