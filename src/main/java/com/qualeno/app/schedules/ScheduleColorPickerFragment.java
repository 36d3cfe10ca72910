/*
 * Shows a single-choice dialog of colors, each row drawn by ArrayColorAdapter with its name and a
 * color circle, and reports the confirmed option key to the hosting activity through
 * OnColorChangeListener. The options are an empty key first, then kelvin keys from Whites, then
 * named colors, kept in LinkedHashMap order. buildColorOptions and buildColorValues walk that same
 * map, so names and circle colors line up by row. newInstance finds the starting row with
 * buildColorNames, which needs no Resources. Taps move selectedIndex and the adapter's check mark;
 * OK looks up the key at selectedIndex.
 */
package com.qualeno.app.schedules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.qualeno.app.util.ColorUtil;
import com.qualeno.app.util.Whites;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/**
 * Dialog Fragment for choosing a schedule color
 */
public class ScheduleColorPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String keyPrefix = ScheduleColorPickerFragment.class.getName();
    private static final String keyColor = keyPrefix + ".color";
    private static final String keyColorIndex = keyPrefix + "color_index";
    private static final String keyTitle = keyPrefix + ".title";
    private static final String keySceneSelected = keyPrefix + ".scene_selected";
    /**
     * Kept so that row taps can move its check mark; created in onCreateDialog.
     */
    private ArrayColorAdapter<String> adapter;
    private int selectedIndex;
    private boolean sceneSelected;

    public static ScheduleColorPickerFragment newInstance(boolean sceneSelected, String selectedColor) {
        Bundle args = new Bundle();
        args.putString(keyColor, selectedColor);
        // A null or unknown color gives -1.
        args.putInt(keyColorIndex, buildColorNames().indexOf(selectedColor));
        args.putBoolean(keySceneSelected, sceneSelected);

        ScheduleColorPickerFragment dlg = new ScheduleColorPickerFragment();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = null;
        int index = 0;

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(keyColor)) {
                index = args.getInt(keyColorIndex);
                title = args.getString(keyTitle);
            }
            sceneSelected = args.getBoolean(keySceneSelected);
        }
        // A -1 index still reaches the adapter and setSingleChoiceItems, so no row is checked,
        // while selectedIndex falls back to row 0, the empty key.
        selectedIndex = Math.max(index, 0);

        Map<String, String> colorOptions = buildColorOptions();

        // colors and colorNames are parallel lists in the map's row order, and the adapter reads
        // both by row.
        List<Integer> colors = buildColorValues();
        ArrayList<String> colorNames = new ArrayList<String>(colorOptions.values());

        adapter = new ArrayColorAdapter<String>(getActivity(), R.layout.color_selector_layout, android.R.id.text1, com.qualeno.app.R.id.color_circle, colorNames, colors, index);
        AlertDialog.Builder b2 = new AlertDialog.Builder(getActivity())
                .setTitle(title).setSingleChoiceItems(adapter, index,
                        this)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this);
        return b2.create();
    }

    /**
     * List of option keys: the empty key, kelvin keys and preset color names
     *
     *
     * @return List of kelvin and color names
     */
    private static List<String> buildColorNames() {
        List<String> colors = new LinkedList<String>();
        colors.add("");
        for (Pair<Integer, Integer> c : Whites.INSTANCE.getTemperatureToLabelResource()) {
            // A temperature listed twice is one option in buildColorOptions' map, so it is kept once.
            if (!colors.contains("kelvin:" + c.getFirst())) {
                colors.add("kelvin:" + c.getFirst());
            }
        }

        colors.addAll(ColorUtil.PRESET_COLOR_NAMES.keySet());
        return colors;
    }


    private List<Integer> buildColorValues() {
        List<Integer> adapterColors = new ArrayList<Integer>();
        Map<String, String> colorOptions = buildColorOptions();

        for (Map.Entry<String, String> c : colorOptions.entrySet()) {
            Integer colorValue;
            // The first option gets no color, so the adapter leaves its circle unset and nothing
            // is drawn there.
            if (c.getKey().equals("")) {
                colorValue = null;
            } else if (c.getKey().startsWith("kelvin:")) {
                // The number after the prefix is the color temperature; it becomes a white with
                // zero hue and saturation and full brightness at that kelvin.
                int kelvin = Integer.parseInt(c.getKey().replace("kelvin:", ""));
                HSBKColor color = new HSBKColor(0f, 0f, 1f, kelvin);
                colorValue = ColorUtil.hsbkToColor(color, 1f, 1f);

            } else {
                colorValue = ColorUtil.lookupColor(c.getKey()).intValue();
            }
            adapterColors.add(colorValue);

        }
        return adapterColors;
    }

    /**
     * Resources are read from the fragment, so this works only while it is attached, and
     * sceneSelected must already be read from the arguments, as onCreateDialog does, to choose the
     * first label.
     */
    private Map<String, String> buildColorOptions() {
        Map<String, String> colorOptions = new LinkedHashMap<String, String>();

        Resources resources = getResources();
        int titleResId;

        if(sceneSelected) {
            titleResId = R.string.use_scene;
        } else {
            titleResId = R.string.leave_unchanged;
        }

        String label = resources.getString(titleResId);

        colorOptions.put("", label);
        colorOptions.putAll(buildKelvinOptions(getContext()));
        colorOptions.putAll(ColorUtil.getLocalizedColorNames(getContext()));
        return colorOptions;
    }

    public Map<String, String> buildKelvinOptions(Context context) {
        Map<String, String> kelvinOptions = new LinkedHashMap<String, String>();
        for(int i = 0 ; i < Whites.INSTANCE.getTemperatureToLabelResource().size() ; i++) {
            // A temperature listed twice keeps the position of its first entry, and the label of
            // the later entry replaces the earlier one.
            kelvinOptions.put("kelvin:" +  Whites.INSTANCE.getTemperatureToLabelResource().get(i).getFirst(),context.getResources().getString(Whites.INSTANCE.getTemperatureToLabelResource().get(i).getSecond()));
        }
        return kelvinOptions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Cancel arrives as a negative constant and falls through both branches, so nothing is
        // reported.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            FragmentActivity a = getActivity();
            if (a instanceof OnColorChangeListener) {
                // Reports the key at selectedIndex, which is "" for the first option and starts at
                // the preselected row until a row is tapped.
                List<String> colors = new LinkedList<String>(buildColorOptions().keySet());
                ((OnColorChangeListener) a).onColorChanged(colors.get(selectedIndex));
            }
        } else if (which >= 0) {
            selectedIndex = which;
            Bundle args = getArguments();
            if (args != null) {
                args.putInt(keyColorIndex, which);
            }
            // The adapter keeps its own check flags and inflates a fresh view for every row, so
            // the flags are updated and a redraw is requested for the new check mark to appear.
            adapter.setCheckedPosition(which);
            adapter.notifyDataSetChanged();

        }
    }

    public interface OnColorChangeListener {
        void onColorChanged(String color);
    }
}
