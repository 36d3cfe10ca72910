package android.databinding;

import android.view.View;

import com.qualeno.app.databinding.FragmentTileConfigurationBinding;
import com.qualeno.lifx.BR;
import com.qualeno.lifx.R;

/**
 * Generated per app by Android's build: DataBindingUtil asks it for the binding of a layout.
 */
class DataBinderMapper {
    /** The app's minSdkVersion; ViewDataBinding reads it. */
    static final int TARGET_MIN_SDK = 21;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.fragment_tile_configuration:
                return FragmentTileConfigurationBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // No merge-rooted binding layouts.
        return null;
    }

    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/fragment_tile_configuration_0":
                return R.layout.fragment_tile_configuration;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        switch (id) {
            case BR._all: return "_all";
            case BR.configurationStates: return "configurationStates";
            case BR.viewModel: return "viewModel";
        }
        return null;
    }
}
