/*
 * Shows a single-choice dialog of brightness levels and reports the confirmed level to the hosting
 * activity through OnBrightnessChangeListener. The rows come from buildBrightnessOptions, whose
 * first row means no brightness and whose other keys are fractions kept as text. newInstance,
 * onCreateDialog and onClick each rebuild that map and rely on its fixed order to turn row indexes
 * into values. A row tap only records selectedIndex; OK parses the key at that index and passes
 * the float, or passes null for the first row.
 */
package com.qualeno.app.schedules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.qualeno.lifx.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ScheduleBrightnessPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String keyPrefix = ScheduleBrightnessPickerFragment.class.getName();
    private static final String keyColor = keyPrefix + ".color";
    private static final String keyTitle = keyPrefix + ".title";
    private static final String keyBrightnessIndex = keyPrefix + "brightness_index";
    private static final String keySceneSelected = keyPrefix + "scene_selected";

    int selectedIndex;
    private boolean sceneSelected;

    public static ScheduleBrightnessPickerFragment newInstance(boolean sceneSelected, Float selectedBrightness) {
        Bundle args = new Bundle();
        // Only a non-null brightness stores the value, the scene flag and its row; with null the
        // bundle stays empty, so the dialog opens with sceneSelected false and row 0 checked.
        if (selectedBrightness != null) {
            args.putFloat(keyColor, selectedBrightness);
            args.putBoolean(keySceneSelected, sceneSelected);
            // Only key order matters here, so no Context is needed and the null-label variant of
            // the map is used.
            List<String> names = new ArrayList<String>(buildBrightnessOptions(null, false).keySet());
            // Matching uses the text form of the float, so 0.5f finds key "0.5" at row 7; a value
            // not in the list gives -1.
            args.putInt(keyBrightnessIndex, names.indexOf(Float.toString(selectedBrightness)));
        }
        ScheduleBrightnessPickerFragment dlg = new ScheduleBrightnessPickerFragment();
        dlg.setArguments(args);
        return dlg;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        sceneSelected = args.getBoolean(keySceneSelected);

        String title = null;
        int index = 0;

        Map<String, String> colorOptions = buildBrightnessOptions(getContext(), sceneSelected);

        if (args.containsKey(keyColor)) {
            index = args.getInt(keyBrightnessIndex);
            // A -1 index still goes to setSingleChoiceItems, so no row is checked, while
            // selectedIndex is clamped to 0 and OK without a tap reports null.
            selectedIndex = Math.max(index, 0);
            title = args.getString(keyTitle);
        }

        AlertDialog.Builder b2 = new AlertDialog.Builder(getActivity())
                .setTitle(title).setSingleChoiceItems(colorOptions.values().toArray(new String[colorOptions.size()]), index,
                        this)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this);

        return b2.create();
    }

    /**
     * LinkedHashMap insertion order fixes the rows: the empty key first, then 1%, 5%, and 10% to
     * 100% in steps of 10, thirteen rows in all; with a null Context the first label is null.
     */
    private static Map<String, String> buildBrightnessOptions(Context context, boolean sceneSelected) {
        Map<String, String> brightnessOptions = new LinkedHashMap<String, String>();


        String label = null;
        if (context != null) {
            if (sceneSelected) {
                label = context.getResources().getString(R.string.use_scene);
            } else {
                label = context.getResources().getString(R.string.leave_unchanged);
            }
        }

        brightnessOptions.put("", label);

        putBrightness(brightnessOptions, 1);
        putBrightness(brightnessOptions, 5);

        for (int i = 10; i <= 100; i += 10) {
            putBrightness(brightnessOptions, i);
        }

        return brightnessOptions;
    }

    private static void putBrightness(Map<String, String> map, int value) {

        // The key is the fraction as Float.toString text and the label is the percent, e.g. 50
        // gives key "0.5" with label "50%".
        map.put(Float.toString(value / 100.0f), value + "%");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            FragmentActivity a = getActivity();
            if (a instanceof OnBrightnessChangeListener) {
                // Row 0 holds the empty key, which would not parse as a float, so null is reported
                // directly.
                if(selectedIndex == 0) {
                    ((OnBrightnessChangeListener) a).onBrightnessChanged(null);
                    return;
                }
                List<String> brightness = new LinkedList<String>(buildBrightnessOptions(getContext(), sceneSelected).keySet());
                try {
                    float value = Float.parseFloat(brightness.get(selectedIndex));
                    ((OnBrightnessChangeListener) a).onBrightnessChanged(value);
                } catch (NumberFormatException e) {
                    ((OnBrightnessChangeListener) a).onBrightnessChanged(null);
                }
            }
        } else if (which >= 0) {
            // selectedIndex is set here and from the preselected row in onCreateDialog; with no
            // row preselected, confirming without a tap reports the first option.
            selectedIndex = which;
            Bundle args = getArguments();
            if (args != null) {
                args.putInt(keyBrightnessIndex, which);
            }
        }
    }

    public interface OnBrightnessChangeListener {
        void onBrightnessChanged(Float brightness);
    }
}
