/*
 * Translates between layout resources and their generated binding classes for data binding.
 * getDataBinder picks the binding class for a layout id and binds it to an already-inflated root
 * view. getLayoutId turns the tag on such a root back into the layout id, and convertBrIdToString
 * names the bindable property ids from BR. The first two lookups cover the same nine layouts, so a
 * layout found by its tag can always be bound. A layout or id outside these lists yields null or 0
 * rather than an exception.
 */
package android.databinding;

import android.view.View;

import com.qualeno.app.databinding.ExperimentalLightsGridGroupBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridHeaderBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridIntegrationBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridLabelBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridRemoteContentBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridSceneBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridScheduleBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridTileBinding;
import com.qualeno.app.databinding.FragmentTileConfigurationBinding;
import com.qualeno.lifx.BR;
import com.qualeno.lifx.R;

/**
 * Generated per app by Android's build: DataBindingUtil asks it for the binding of a layout.
 */
class DataBinderMapper {
    /** The app's minSdkVersion; ViewDataBinding reads it. */
    static final int TARGET_MIN_SDK = 21;

    /**
     * Each case hands the root view and the component to the static bind of that layout's binding
     * class. A layout id outside these nine falls through the switch and gets null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.experimental_lights_grid_group:
                return ExperimentalLightsGridGroupBinding.bind(view, bindingComponent);
            case R.layout.experimental_lights_grid_header:
                return ExperimentalLightsGridHeaderBinding.bind(view, bindingComponent);
            case R.layout.experimental_lights_grid_integration:
                return ExperimentalLightsGridIntegrationBinding.bind(view, bindingComponent);
            case R.layout.experimental_lights_grid_label:
                return ExperimentalLightsGridLabelBinding.bind(view, bindingComponent);
            case R.layout.experimental_lights_grid_remote_content:
                return ExperimentalLightsGridRemoteContentBinding.bind(view, bindingComponent);
            case R.layout.experimental_lights_grid_scene:
                return ExperimentalLightsGridSceneBinding.bind(view, bindingComponent);
            case R.layout.experimental_lights_grid_schedule:
                return ExperimentalLightsGridScheduleBinding.bind(view, bindingComponent);
            case R.layout.experimental_lights_grid_tile:
                return ExperimentalLightsGridTileBinding.bind(view, bindingComponent);
            case R.layout.fragment_tile_configuration:
                return FragmentTileConfigurationBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // No merge-rooted binding layouts.
        return null;
    }

    /**
     * The tag is the layout name with a "layout/" prefix and a "_0" suffix. For example,
     * "layout/experimental_lights_grid_tile_0" gives R.layout.experimental_lights_grid_tile. A
     * null tag or any other string gives 0, which is never a valid resource id.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/experimental_lights_grid_group_0":
                return R.layout.experimental_lights_grid_group;
            case "layout/experimental_lights_grid_header_0":
                return R.layout.experimental_lights_grid_header;
            case "layout/experimental_lights_grid_integration_0":
                return R.layout.experimental_lights_grid_integration;
            case "layout/experimental_lights_grid_label_0":
                return R.layout.experimental_lights_grid_label;
            case "layout/experimental_lights_grid_remote_content_0":
                return R.layout.experimental_lights_grid_remote_content;
            case "layout/experimental_lights_grid_scene_0":
                return R.layout.experimental_lights_grid_scene;
            case "layout/experimental_lights_grid_schedule_0":
                return R.layout.experimental_lights_grid_schedule;
            case "layout/experimental_lights_grid_tile_0":
                return R.layout.experimental_lights_grid_tile;
            case "layout/fragment_tile_configuration_0":
                return R.layout.fragment_tile_configuration;
        }
        return 0;
    }

    /**
     * Turns a BR property id back into the variable's name as the layouts declare it. _all is the
     * id that stands for every property at once. Ids other than these four give null.
     */
    String convertBrIdToString(int id) {
        switch (id) {
            case BR._all: return "_all";
            case BR.configurationStates: return "configurationStates";
            case BR.properties: return "properties";
            case BR.viewModel: return "viewModel";
        }
        return null;
    }
}
