/*
 * Binds scene rows from a scene cursor, showing the name, alarm and geofence indicators and an
 * edit button that opens the scene editor for that scene and location. While rows are bound, it
 * tracks the earliest enabled alarm time and keeps one delayed handler message pending for it.
 * When that message arrives the adapter calls notifyDataSetChanged, which resets the tracked time
 * so the next binding pass schedules the following alarm.
 */
package com.qualeno.app.scenes;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.qualeno.app.scenes.database.SceneCursor;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;

public class SceneListAdapter extends ResourceCursorAdapter implements Handler.Callback, View.OnClickListener {
    /**
     * Earliest alarm scheduled in this binding pass; Long.MAX_VALUE means none is scheduled yet.
     */
    private long   nextAlarmTime = Long.MAX_VALUE;
    private final Handler handler = new Handler(this);
    private final LUID locationId;

    public SceneListAdapter(Context context, LUID locationId, SceneCursor cursor) {
        super(context, R.layout.list_item_scene, cursor, 0);
        this.locationId = locationId;
    }

    @Override public void notifyDataSetChanged() {
        // Reset before the rebind so that bindView can schedule the next alarm again.
        nextAlarmTime = Long.MAX_VALUE;
        super.notifyDataSetChanged();
    }

    @Override public void bindView(View view, Context context, Cursor cursor) {
        final SceneCursor c = (SceneCursor)cursor;

        final TextView titleView = ButterKnife.findById(view, android.R.id.text1);
        if (titleView != null) {
            titleView.setText(c.getName());
        }

        final ToggleButton alarmIndicator = ButterKnife.findById(view, R.id.alarm_indicator);
        if (alarmIndicator != null) {
            // Visibility follows whether the scene has an alarm, while the checked state follows
            // whether that alarm is enabled.
            alarmIndicator.setVisibility(c.hasAlarm() ? View.VISIBLE : View.GONE);
            if (c.isAlarmEnabled()) {
                alarmIndicator.setChecked(true);
                final long alarmTime = c.getAlarmTime();
                // Only an earlier alarm replaces the pending message, and removeMessages keeps at
                // most one refresh queued.
                if (alarmTime < nextAlarmTime) {
                    // Refresh the list once the earliest alarm time is reached.
                    handler.removeMessages(43434);
                    handler.sendEmptyMessageDelayed(43434, alarmTime - System.currentTimeMillis());
                    nextAlarmTime = alarmTime;
                }
            } else {
                alarmIndicator.setChecked(false);
            }
        }

        final View geofenceIndicator = ButterKnife.findById(view, R.id.geofence_indicator);
        if (geofenceIndicator != null) {
            geofenceIndicator.setVisibility(c.hasGeofence() ? View.VISIBLE : View.GONE);
        }

        final View editButton = ButterKnife.findById(view, R.id.btn_edit);
        if (editButton != null) {
            editButton.setOnClickListener(this);
            // The scene id travels on the button tag, and onClick reads it back.
            editButton.setTag(R.id.tag_scene, c.getSceneId());
        }
    }

    @Override public void onClick(final View v) {
        Object tag = v.getTag(R.id.tag_scene);
        // Views without a numeric scene tag are ignored.
        if (tag instanceof Number) {
            Context context = v.getContext();
            context.startActivity(
                new Intent(context, EditSceneActivity.class)
                    .putExtra(EditSceneActivity.EXTRA_SCENE_ID, ((Number)tag).longValue())
                    .putExtra(EditSceneActivity.EXTRA_LOCATION_ID, locationId.toString()));
        }
    }

    @Override public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
        // Matches the message code scheduled in bindView.
        case 43434:
            notifyDataSetChanged();
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
}
