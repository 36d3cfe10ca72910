/*
 * Shows an integer picker in an alert dialog, with the range, title and value labels taken from
 * the fragment arguments. createPickerView builds the wheel, optionally formats each value through
 * a string or plurals resource, and looks up the wheel's internal text field. Pressing OK takes
 * the typed number if that field has focus, otherwise the wheel value, and passes it to the target
 * fragment and to the activity when they implement the selection listener.
 */
package com.qualeno.app.pickers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.qualeno.lifx.R;

import timber.log.Timber;

public class NumberPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String tag = NumberPickerFragment.class.getName();

    private static final String titleKey   = tag + ".title";
    private static final String formatKey  = tag + ".format";
    private static final String minKey     = tag + ".min";
    private static final String maxKey     = tag + ".max";
    private static final String currentKey = tag + ".current";

    /**
     * Both are set in createPickerView, which runs from onCreateDialog; input stays null when the
     * internal text field cannot be found.
     */
    private NumberPicker picker;
    private EditText     input;

    /**
     * Defaults to the fade-duration title and format with a range of 0 to 30.
     */
    public static NumberPickerFragment newInstance(Fragment target, int current) {
        if (target != null && !(target instanceof NumberPickerFragment$OnNumberSelectedListener)) {
            Timber.w("%s does not implement callback listener", target.getClass().getSimpleName());
        }

        Bundle args = new Bundle();
        args.putInt(titleKey, R.string.scene_alarm_fade_duration);
        args.putInt(formatKey, R.string.scene_fade_value);
        args.putInt(minKey, 0);
        args.putInt(maxKey, 30);
        args.putInt(currentKey, current);

        NumberPickerFragment dialog = new NumberPickerFragment();
        if (target != null) dialog.setTargetFragment(target, 0);
        dialog.setArguments(args);
        return dialog;
    }

    /** Values from min to max, labelled with the format (a string or plurals resource). */
    public static NumberPickerFragment newInstance(Fragment target, int title, int format, int min, int max, int current) {
        // Reuses the default builder, which also logs the listener warning, then overwrites its
        // entries in the same arguments bundle.
        NumberPickerFragment dialog = newInstance(target, current);
        Bundle args = dialog.getArguments();
        args.putInt(titleKey, title);
        args.putInt(formatKey, format);
        args.putInt(minKey, min);
        args.putInt(maxKey, max);
        return dialog;
    }

    private View createPickerView(Context context, Bundle savedInstanceState) {
        picker = new NumberPicker(context);
        picker.setFocusableInTouchMode(true);

        Bundle args = getArguments();
        int min = args.getInt(minKey);
        picker.setMinValue(min);
        int max = args.getInt(maxKey);
        picker.setMaxValue(max);
        // A saved value takes precedence over the argument, so the wheel keeps its position when
        // the dialog is recreated; onSaveInstanceState writes the same key.
        picker.setValue((savedInstanceState != null ? savedInstanceState : args).getInt(currentKey));

        int format = args.getInt(formatKey);
        if (format != 0) {
            Resources rsrc = context.getResources();
            boolean isPlural = false;
            // A string resource resolves here. For a plurals resource getString throws, and the
            // format is then probed as plurals; if that probe also throws, the exception leaves
            // this method.
            try {
                rsrc.getString(format);
            } catch (Resources.NotFoundException rnfe) {
                rsrc.getQuantityString(format, 0, 0);
                isPlural = true;
            }

            // Holds one label per value, so min 0 and max 30 give 31 labels, with index = value -
            // min. The array size is negative and throws if max is below min.
            String[] labels = new String[max - min + 1];
            int index = 0;
            if (isPlural) {
                for (int value = min; value <= max; ++value, ++index)
                    labels[index] = rsrc.getQuantityString(format, value, value);
            } else {
                for (int value = min; value <= max; ++value, ++index)
                    labels[index] = rsrc.getString(format, value);
            }
            picker.setDisplayedValues(labels);
        }
        picker.setWrapSelectorWheel(false);

        // Find the picker's internal text field so a typed value can be read when confirming.
        int inputId = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android");
        if (inputId != 0) {
            View inputView = picker.findViewById(inputId);
            if (inputView instanceof EditText) {
                this.input = (EditText) inputView;
            }
        }

        return picker;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the wheel position under the key that createPickerView reads back.
        outState.putInt(currentKey, picker.getValue());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(getArguments().getInt(titleKey))
                .setView(createPickerView(activity, savedInstanceState))
                .setPositiveButton(R.string.ok, this)
                .create();
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Fragment target = getTargetFragment();
        // -1 means no typed value. A negative or unparsable entry also falls back to the wheel
        // value.
        int current = -1;
        if (input != null && input.hasFocus()) {
            // The field can show a formatted label, so only the first space-separated token is
            // parsed; for example "12 seconds" yields 12.
            String[] value = input.getText().toString().split(" ");
            int length = value.length;
            if (length > 0 && value[0].length() > 0) {
                try { current = Integer.parseInt(value[0]); }
                catch (NumberFormatException ignored) {}
            }
        }
        if (current < 0) current = picker.getValue();

        Timber.d("Editing text: %b", input != null && input.hasFocus());

        // The target fragment and the activity are each notified independently, so both receive
        // the value when both implement the listener.
        if (target instanceof NumberPickerFragment$OnNumberSelectedListener) {
            ((NumberPickerFragment$OnNumberSelectedListener)target).onNumberSelected(current);
        }
        final Activity activity = getActivity();
        if (activity instanceof NumberPickerFragment$OnNumberSelectedListener) {
            ((NumberPickerFragment$OnNumberSelectedListener)activity).onNumberSelected(current);
        }
    }
}
