/*
 * Turns a schedule's operation into a localized label for display.
 */
package com.qualeno.app.schedules;

import android.content.Context;

import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.lifx.R;

public class ScheduleUIHelper {

	public static String getOperationLabel(Context context, Schedule s) {
		String operationLabel;
		switch (s.getOperation()) {
		case ACTIVATE_SCENE:
			operationLabel = context.getString(R.string.schedule_operation_activate_scene);
			break;
		case TURN_ON:
			// TURN_ON with no power value is shown as "unchanged" rather than "turn on".
			operationLabel = s.getPower() == null ? context.getString(R.string.schedule_operation_unchanged) : context.getString(R.string.schedule_operation_turn_on);
			break;
		case TURN_OFF:
			operationLabel = context.getString(R.string.schedule_operation_turn_off);
			break;
		case LEAVE_UNCHANGED:
			operationLabel = context.getString(R.string.schedule_operation_unchanged);
			break;
		// Any operation not listed above is labeled as turn off.
		default:
			operationLabel = context.getString(R.string.schedule_operation_turn_off);
			break;
		}
		return operationLabel;
	}
}
