/*
 * Relays local broadcasts to a listener. register subscribes this receiver through
 * LocalBroadcastManager to entity, schedule and scene actions. onReceive maps each action to one
 * listener callback, passing an UpdateType for schedules and scenes. The listener is held weakly,
 * so once it has been collected, broadcasts are dropped without error. Pair each register with an
 * unregister.
 */
package com.qualeno.lifx.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.core.entity.LUID;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

public final class EntityUpdateReceiver extends BroadcastReceiver {
    /**
     * Weak so that a registered receiver does not keep its listener, such as a screen, from being
     * collected.
     */
    private final WeakReference<OnEntityUpdatedListener> listenerRef;

    public EntityUpdateReceiver(OnEntityUpdatedListener listener) {
        listenerRef = new WeakReference<OnEntityUpdatedListener>(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Entity updates carry their ids as a string list in the ".ids" extra. The callback is
        // skipped when that extra is missing or empty, or when the listener is gone, so
        // onEntitiesUpdated always receives ids converted from a non-empty list.
        if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.entities_updated")) {
            List<String> updatedLuidStrings = intent.getStringArrayListExtra("com.qualeno.lifx.service.LifxService.ids");
            OnEntityUpdatedListener listener = listenerRef.get();
            if (updatedLuidStrings != null
                    && updatedLuidStrings.size() > 0
                    && listener != null) {
                listener.onEntitiesUpdated(LUID.fromStrings(updatedLuidStrings));
            }
        } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_updated")||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_edit_failed") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_create_failed") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_delete_failed") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_create_success") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_delete_success") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_edit_success")) {
            // The listener is fetched once, and the action is tested again to choose an
            // UpdateType. Create actions use the plural "schedules_" prefix, while delete and edit
            // use "schedule_", so senders must use these exact strings or the broadcast matches no
            // branch.
            OnEntityUpdatedListener listener = listenerRef.get();
            if (listener != null) {
                // Each action string matches exactly one branch, so the order of these tests does
                // not change the result.
                if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_updated")) {
                    listener.onScheduleUpdated(OnEntityUpdatedListener.UpdateType.UPDATED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_create_failed")) {
                    listener.onScheduleUpdated(OnEntityUpdatedListener.UpdateType.CREATE_FAILED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_delete_failed")) {
                    listener.onScheduleUpdated(OnEntityUpdatedListener.UpdateType.DELETE_FAILED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_edit_failed")) {
                    listener.onScheduleUpdated(OnEntityUpdatedListener.UpdateType.EDIT_FAILED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedules_create_success")) {
                    listener.onScheduleUpdated(OnEntityUpdatedListener.UpdateType.CREATE_SUCCESS);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_delete_success")) {
                    listener.onScheduleUpdated(OnEntityUpdatedListener.UpdateType.DELETE_SUCCESS);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.schedule_edit_success")) {
                    listener.onScheduleUpdated(OnEntityUpdatedListener.UpdateType.EDIT_SUCCESS);
                }
            }
        } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.scenes_updated")||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_edit_failed") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_create_failed") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_delete_failed") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_create_success") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_delete_success") ||
                intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_edit_success")) {
            // Scene actions follow the same pattern as schedules, but only the "updated" action
            // uses the plural "scenes_"; the create, delete and edit actions all use "scene_".
            OnEntityUpdatedListener listener = listenerRef.get();
            if (listener != null) {
                // For example, "scene_delete_failed" reaches onSceneUpdated with DELETE_FAILED,
                // and "scenes_updated" reaches it with UPDATED.
                if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.scenes_updated")) {
                    listener.onSceneUpdated(OnEntityUpdatedListener.UpdateType.UPDATED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_create_failed")) {
                    listener.onSceneUpdated(OnEntityUpdatedListener.UpdateType.CREATE_FAILED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_delete_failed")) {
                    listener.onSceneUpdated(OnEntityUpdatedListener.UpdateType.DELETE_FAILED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_edit_failed")) {
                    listener.onSceneUpdated(OnEntityUpdatedListener.UpdateType.EDIT_FAILED);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_create_success")) {
                    listener.onSceneUpdated(OnEntityUpdatedListener.UpdateType.CREATE_SUCCESS);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_delete_success")) {
                    listener.onSceneUpdated(OnEntityUpdatedListener.UpdateType.DELETE_SUCCESS);
                } else if (intent.getAction().equals("com.qualeno.lifx.service.LifxService.scene_edit_success")) {
                    listener.onSceneUpdated(OnEntityUpdatedListener.UpdateType.EDIT_SUCCESS);
                }
            }
        }
    }

    /**
     * The filter lists 15 actions: one for entities, seven for schedules and seven for scenes. An
     * action handled in onReceive but missing here is never delivered, so both lists must change
     * together.
     */
    public void register(Context context) {
        IntentFilter filter;

        filter = new IntentFilter();

        filter.addAction("com.qualeno.lifx.service.LifxService.entities_updated");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedules_updated");

        filter.addAction("com.qualeno.lifx.service.LifxService.schedules_create_failed");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedule_delete_failed");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedule_edit_failed");

        filter.addAction("com.qualeno.lifx.service.LifxService.schedules_create_success");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedule_delete_success");
        filter.addAction("com.qualeno.lifx.service.LifxService.schedule_edit_success");

        filter.addAction("com.qualeno.lifx.service.LifxService.scenes_updated");
        filter.addAction("com.qualeno.lifx.service.LifxService.scene_create_failed");
        filter.addAction("com.qualeno.lifx.service.LifxService.scene_delete_failed");
        filter.addAction("com.qualeno.lifx.service.LifxService.scene_edit_failed");
        filter.addAction("com.qualeno.lifx.service.LifxService.scene_create_success");
        filter.addAction("com.qualeno.lifx.service.LifxService.scene_delete_success");
        filter.addAction("com.qualeno.lifx.service.LifxService.scene_edit_success");


        // Registration goes through LocalBroadcastManager, so only broadcasts sent through that
        // manager inside the app's process reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Any IllegalArgumentException from unregistering is swallowed, so teardown code can call this
     * without guarding it.
     */
    public void unregister(Context context) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {}
    }

    public interface OnEntityUpdatedListener {
        /**
         * UPDATED covers the plain "updated" broadcasts, and each other value pairs an operation
         * with its outcome. The same enum serves both the schedule and scene callbacks.
         */
        enum UpdateType {
            UPDATED,
            CREATE_FAILED,
            DELETE_FAILED,
            EDIT_FAILED,
            CREATE_SUCCESS,
            DELETE_SUCCESS,
            EDIT_SUCCESS
        }

        void onEntitiesUpdated(Collection<LUID> luids);
        void onScheduleUpdated(UpdateType updateType);
        void onSceneUpdated(UpdateType updateType);
    }
}
