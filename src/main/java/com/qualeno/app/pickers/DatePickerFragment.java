/*
 * Shows a date dialog whose starting date and earliest selectable date come from millisecond
 * values stored in the fragment arguments. newInstance fills the arguments, onCreateDialog reads
 * them to build the platform date picker, and onResume relabels the confirm button when the
 * include-time flag is set. When a date is confirmed, onDateSet combines it with the time of day
 * of the initial value and opens a time picker aimed at the same target fragment.
 */
package com.qualeno.app.pickers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import com.qualeno.lifx.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import timber.log.Timber;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String tag = DatePickerFragment.class.getName();
    /**
     * Keys are prefixed with the class name so they cannot clash with other entries in the same
     * arguments bundle.
     */
    private static final String initialKey = tag + ".initial";
    private static final String minKey = tag + ".min";
    private static final String includeTimeKey = tag + ".include_time";

    /**
     * Always stores the include-time flag as true, so every instance built here chains into the
     * time picker. A target without the listener only triggers a warning; the fragment is still
     * built and returned.
     */
    public static DatePickerFragment newInstance(Fragment parentFragment, long initial, long min) {
        // Callbacks go to the target fragment or the activity; warn when the target cannot receive them.
        if (parentFragment != null && !(parentFragment instanceof DatePickerFragment$OnDateSetListener)) {
            Timber.w("%s does not implement callback listener", parentFragment.getClass().getSimpleName());
        }

        Bundle args = new Bundle();
        args.putLong(initialKey, initial);
        args.putLong(minKey, min);
        args.putBoolean(includeTimeKey, true);

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        if (parentFragment != null) fragment.setTargetFragment(parentFragment, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker.
        Calendar cal = GregorianCalendar.getInstance();
        // Without an initial value the calendar keeps the current time.
        Bundle args = getArguments();
        if (args != null && args.containsKey(initialKey))
            cal.setTimeInMillis(args.getLong(initialKey));

        // Create a new instance of DatePickerDialog and return it.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                                                       cal.get(Calendar.YEAR),
                                                       cal.get(Calendar.MONTH),
                                                       cal.get(Calendar.DAY_OF_MONTH));

        // The minimum is in epoch milliseconds, and the picker refuses earlier dates.
        if (args != null && args.containsKey(minKey)) {
            dialog.getDatePicker().setMinDate(args.getLong(minKey));
        }

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Bundle args = getArguments();
        // The button is relabelled here rather than in onCreateDialog; getButton can return null,
        // so the label only changes when the button exists.
        if (args != null && args.getBoolean(includeTimeKey)) {
            final DatePickerDialog dialog = (DatePickerDialog) getDialog();
            final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setText(R.string.action_next);
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Returns early unless the picker view is currently on screen, so a call made while the
        // dialog is hidden opens no time picker.
        if (!view.isShown()) return;

        final Calendar cal = GregorianCalendar.getInstance();
        // set with six fields leaves MILLISECOND as it was from getInstance, so the value is
        // midnight plus whatever milliseconds the current time had.
        cal.set(year, month, day, 0, 0, 0);
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof DatePickerFragment$OnDateSetListener)
            cal.getTimeInMillis();
        final Activity activity = getActivity();
        if (activity instanceof DatePickerFragment$OnDateSetListener)
            cal.getTimeInMillis();

        final Bundle args = getArguments();
        // Defaults to false when the key is absent, so arguments not built by newInstance skip the
        // time step.
        if (args != null && args.getBoolean(includeTimeKey, false)) {
            // Keeps the initial time of day and replaces only the date. For example, an initial
            // value of 14:30 on 3 March with 10 May picked gives 10 May 14:30. Without an initial
            // value the midnight value from above is passed on.
            if (args.containsKey(initialKey)) {
                final long initial = args.getLong(initialKey);
                cal.setTimeInMillis(initial);
                cal.set(year, month, day);
            }
            // The time picker gets the same target fragment and the combined millisecond value,
            // and it is shown under the fragment tag "time".
            TimePickerFragment.newInstance(getTargetFragment(), cal.getTimeInMillis())
                              .show(getFragmentManager(), "time");
        }
    }
}
