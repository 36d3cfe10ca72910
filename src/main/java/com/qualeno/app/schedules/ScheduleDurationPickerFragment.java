/*
 * Shows a single-choice dialog of fixed durations, from one second to one hour, and reports the
 * confirmed one in seconds through OnDurationChangeListener. The arguments bundle holds the chosen
 * row: newInstance stores the row of the given duration, each tap overwrites it, and OK reads it
 * back to index durations. Labels come from formatDuration, which shows values up to a minute in
 * seconds and longer ones in minutes.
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

/**
 * Modal Dialog Fragment for picking a duration in seconds
 * Calling activities must implement OnDurationChangeListener
 */
public class ScheduleDurationPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String keyPrefix = ScheduleDurationPickerFragment.class.getName();
    private static final String keyDuration = keyPrefix + ".duration";
    private static final String keyTitle = keyPrefix + ".title";
    /**
     * Row order of the dialog; every stored index is a position in this array.
     */
    private static final int[] durations = {
            // seconds
            1,
            5,
            15,
            30,
            60,
            // minutes
            5 * 60,
            10 * 60,
            15 * 60,
            30 * 60,
            45 * 60,
            // hour
            60 * 60
    };


    public static ScheduleDurationPickerFragment newInstance(int seconds, String title) {
        Bundle args = new Bundle();
        // A duration that is not offered maps to row 0, one second.
        int index = indexOfDuration(seconds);
        args.putInt(keyDuration, index);
        args.putString(keyTitle, title);
        ScheduleDurationPickerFragment dlg = new ScheduleDurationPickerFragment();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = null;
        // Row 1, five seconds, is used only when the arguments carry no stored row.
        int index = 1;
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(keyDuration)) {
                index = args.getInt(keyDuration);
                title = args.getString(keyTitle);
            }
        }
        String[] durationLabels = buildDurationLabels(getActivity());

        AlertDialog.Builder b2 = new AlertDialog.Builder(getActivity())
                .setTitle(title).setSingleChoiceItems(durationLabels, index,
                        this)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this);


        return b2.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Falls back to the same five-second row as onCreateDialog when no row was stored.
            int index = 1;

            Bundle args = getArguments();
            if (args != null && args.containsKey(keyDuration)) {
                index = args.getInt(keyDuration);
            }
            FragmentActivity a = getActivity();
            if (a instanceof OnDurationChangeListener) {
                ((OnDurationChangeListener) a).onDurationChanged(durations[index]);
            }
        } else if (which >= 0) {
            Bundle args = getArguments();
            if (args != null) {
                // Overwrites the stored row, so both OK and a recreated dialog see the latest tap.
                args.putInt(keyDuration, which);
            }
        }
    }

    /**
     * Index of the given duration, or 0 when it is not one of the offered durations.
     */
    public static int indexOfDuration(int duration) {
        int index = 0;
        for(int i = 0 ; i < durations.length; i++) {
            if(durations[i] == duration){
                index = i;
                break;
            }
        }
        return index;
    }

    public static String[] buildDurationLabels(Context context) {
        String[] durationLabels = new String[durations.length];
        for (int i = 0; i < durationLabels.length; i++) {
            durationLabels[i] = formatDuration(context, durations[i]);
        }
        return durationLabels;
    }

    private static String formatDuration(Context context, int duration) {
        int value = duration;
        int durationSuffixResId = R.string.schedule_seconds;
        // Up to 60 the value stays in seconds, so 60 reads as 60 seconds and only 1 takes the
        // singular suffix.
        if (duration <= 60) {
            if (value == 1) {
                durationSuffixResId = R.string.schedule_second;
            }
        } else if (duration <= 60 * 60) {
            // Up to an hour whole minutes are shown, e.g. 900 gives 15 minutes and 3600 gives 60
            // minutes; a longer value would keep its seconds value and suffix.
            value = duration / 60;
            durationSuffixResId = R.string.schedule_minutes;
            if (value == 1) {
                durationSuffixResId = R.string.schedule_minute;
            }
        }
        // The number, a space, then the localized suffix.
        return String.format("%d %s", value, context.getString(durationSuffixResId));
    }

    public interface OnDurationChangeListener {
        void onDurationChanged(int duration);
    }
}
