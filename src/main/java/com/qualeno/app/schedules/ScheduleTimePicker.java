/*
 * Embeds a 24-hour TimePicker, preset from hour and minute arguments, and exposes its current
 * values to the caller. newInstance stores the initial time, onCreateView applies it to the
 * picker, and the getters read the picker directly. The getters work only after onCreateView has
 * run.
 */
package com.qualeno.app.schedules;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.qualeno.lifx.R;

public class ScheduleTimePicker extends Fragment {

    private static final String CLASS_NAME = ScheduleTimePicker.class.getName();
    private static final String KEY_INITIAL_HOUR = CLASS_NAME + ".initial_hour";
    private static final String KEY_INITIAL_MINUTE = CLASS_NAME + ".initial_min";
    private static final String KEY_TITLE = CLASS_NAME + ".title";

    /**
     * Assigned in onCreateView; null before the view exists.
     */
    private TimePicker timePicker;

    public static ScheduleTimePicker newInstance(int initialHour, int initialMinute) {

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_INITIAL_HOUR, initialHour);
        bundle.putInt(KEY_INITIAL_MINUTE, initialMinute);

        ScheduleTimePicker time_picker = new ScheduleTimePicker();
        time_picker.setArguments(bundle);
        return time_picker;
    }


    /**
     * Reads the live picker value rather than the initial argument, so it reflects whatever the
     * user has changed.
     */
    public int getCurrentHour() {
        return timePicker.getCurrentHour();
    }

    public int getCurrentMinute() {
        return timePicker.getCurrentMinute();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fetch existing time
        Integer existingHour = null;
        Integer existingMinute = null;
        Bundle current_args = getArguments();
        // Only the hour key is checked; the minute is read alongside it because newInstance always
        // stores both.
        if (current_args != null && current_args.containsKey(KEY_INITIAL_HOUR)) {
            existingHour = current_args.getInt(KEY_INITIAL_HOUR);
            existingMinute = current_args.getInt(KEY_INITIAL_MINUTE);
        }

        View v = inflater.inflate(R.layout.fragment_schedule_time_picker, container, false);
        timePicker = (TimePicker) v.findViewById(com.qualeno.app.R.id.time_picker);
        timePicker.setIs24HourView(true);
        // Without arguments the picker keeps its own default time.
        if (null != existingHour) {
            timePicker.setCurrentHour(existingHour);
            timePicker.setCurrentMinute(existingMinute);
        }

        return v;
    }


}
