/*
 * Shows a single-choice dialog of schedule operations and reports the confirmed one through
 * OnOperationChangeListener. Two fixed lists give the choices: with a scene selected they are
 * activate scene, turn on and turn off, otherwise turn on, turn off and leave unchanged, and the
 * dialog labels are arranged to match them by row. The arguments bundle carries the scene flag,
 * the initially selected operation and, after a tap, the tapped row. On OK, onClick reads that row
 * to pick from the same list.
 */
package com.qualeno.app.schedules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.lifx.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Modal Dialog Fragment for selecting a Schedule Operation (activate scene/on/off/leave unchanged)
 * Calling activities must implement OnOperationChangeListener
 */
public class ScheduleOperationPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String keyPrefix = ScheduleOperationPickerFragment.class.getName();
    private static final String keyOperationIndex = keyPrefix + ".operation_index";
    private static final String keyTitle = keyPrefix + ".title";
    private static final String keySelectedOperation = keyPrefix + ".selected_operation";
    private static final String keySceneSelected = keyPrefix + ".scene_selected";
    /**
     * Row order when a scene is selected; onCreateDialog and onClick both index into it by dialog
     * row.
     */
    private static final List<Schedule.Operation> sceneOperations = new ArrayList<Schedule.Operation>() {
        {
            add(Schedule.Operation.ACTIVATE_SCENE);
            add(Schedule.Operation.TURN_ON);
            add(Schedule.Operation.TURN_OFF);

        }
    };

    /**
     * Row order when no scene is selected.
     */
    private static final List<Schedule.Operation> operations = new  ArrayList<Schedule.Operation>() {{
        add(Schedule.Operation.TURN_ON);
        add(Schedule.Operation.TURN_OFF);
        add(Schedule.Operation.LEAVE_UNCHANGED);
    }};

    public static ScheduleOperationPickerFragment newInstance(Schedule.Operation selectedOperation, boolean sceneSelected, String title) {
        Bundle args = new Bundle();
        args.putString(keyTitle, title);
        args.putBoolean(keySceneSelected, sceneSelected);
        if(selectedOperation != null) {
            // Stored by enum name so that onCreateDialog and onClick can restore it with valueOf.
            args.putString(keySelectedOperation, selectedOperation.toString());
        }
        ScheduleOperationPickerFragment dlg = new ScheduleOperationPickerFragment();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = null;
        int index = 0;
        Bundle args = getArguments();
        Schedule.Operation selectedOperation = null;
        String operationString = args.getString(keySelectedOperation);
        if(operationString != null) {
            selectedOperation = Schedule.Operation.valueOf(operationString);
        }
        if (args.containsKey(keyOperationIndex)) {
             title = args.getString(keyTitle);
        }
        List<String> operationLabels = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.schedule_operations)));
        if(args.getBoolean(keySceneSelected)) {
            // Scene mode drops the last resource label and puts the scene label first, so the
            // labels follow sceneOperations instead of operations.
            operationLabels.remove(operationLabels.size() -1);
            operationLabels.add(0, getResources().getString(R.string.scene_activate));
            // No operation, or one not in this list, gives -1 and no row is checked.
            index = sceneOperations.indexOf(selectedOperation);
        } else {
            index = operations.indexOf(selectedOperation);
        }

        AlertDialog.Builder b2 = new AlertDialog.Builder(getActivity())
                .setTitle(title).setSingleChoiceItems(operationLabels.toArray(new String[operationLabels.size()]), index ,
                        this)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this);

        return b2.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Before any tap no index is stored, so OK reports the preselected operation, or
            // index 1 when none is preselected: TURN_ON with a scene, TURN_OFF without.
            int index = 1;


            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey(keyOperationIndex)) {
                index = bundle.getInt(keyOperationIndex);
            } else if (bundle != null && bundle.getString(keySelectedOperation) != null) {
                // Looks up the stored operation in the list matching the scene flag, the same list
                // the labels follow; an operation not in it leaves the default index.
                int selected = (bundle.getBoolean(keySceneSelected) ? sceneOperations : operations)
                        .indexOf(Schedule.Operation.valueOf(bundle.getString(keySelectedOperation)));
                if (selected >= 0) {
                    index = selected;
                }
            }
            FragmentActivity a = getActivity();
            if (a instanceof OnOperationChangeListener && bundle != null) {
                // The index is read against the list chosen by the scene flag, so row 0 is
                // ACTIVATE_SCENE in scene mode and TURN_ON otherwise.
                Schedule.Operation operation = bundle.getBoolean(keySceneSelected) ? sceneOperations.get(index) : operations.get(index);

                    ((OnOperationChangeListener)a).onOperationChanged(operation);

            }
        } else if (which >= 0) {
            Bundle args = getArguments();
            if (args != null) {
                // The arguments are the only record of the tap, and OK reads it back from there.
                args.putInt(keyOperationIndex, which);
            }
        }
    }

    public interface OnOperationChangeListener {
        void onOperationChanged(Schedule.Operation operation);
    }
}
