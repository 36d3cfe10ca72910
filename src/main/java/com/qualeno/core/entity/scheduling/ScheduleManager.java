/*
 * Keeps a local copy of cloud schedules in step with a CloudScheduleService. Schedules tagged
 * "daydusk" live in one map and all others in a second, both keyed by schedule id. Loads fill
 * these maps, while edits and deletes change them before the cloud replies and undo the change if
 * the reply carries an error. Each load also prunes day-dusk duplicates, keeping the newest
 * schedule per target and segment tag and deleting the rest in the cloud. Listeners hear of loads
 * through onSchedulesUpdated and of each request's outcome through the matching response callback.
 */
package com.qualeno.core.entity.scheduling;

import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.cloud.CloudRequestManager;
import com.qualeno.core.cloud.CloudScheduleService;
import com.qualeno.core.cloud.ScheduleItem;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.model.daydusk.DayDuskData;
import com.qualeno.core.model.daydusk.SegmentId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduleManager implements IScheduleManager {
    /**
     * Schedules without the "daydusk" tag, keyed by id. This map is cleared and refilled by each
     * successful cloud load.
     */
    private final Map<LUID, Schedule> schedules = new ConcurrentHashMap<>();
    /**
     * Schedules tagged "daydusk", keyed by id. Loads add entries or overwrite them by id but never
     * clear this map; only pruning and failed-edit rollback remove entries.
     */
    protected final Map<LUID, Schedule> _dayDuskSchedules = new ConcurrentHashMap<>();
    protected final ArrayList<OnScheduleUpdatedListener> listeners = new ArrayList<>();

    protected final CloudScheduleService cloudScheduleService;

    public static Schedule obtainSchedule() {
        return new Schedule();
    }

    @Override
    public void addListener(OnScheduleUpdatedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(OnScheduleUpdatedListener listener) {
        listeners.remove(listener);
    }

    protected void notifyListener() {
        for (OnScheduleUpdatedListener listener : listeners) {
            if (listener != null) {
                listener.onSchedulesUpdated();
            }
        }
    }

    /**
     * A null list is ignored, and so is the pruning step. Items that fail isValid are dropped.
     * Each valid item replaces any entry with the same id in the map its tag selects. Pruning then
     * runs over the whole day-dusk map, not only over the new items.
     */
    protected void addValidSchedules(List<ScheduleItem> cloudSchedules) {
        if (cloudSchedules != null) {
            for (ScheduleItem item : cloudSchedules) {
                Schedule schedule = new Schedule(item);
                if (schedule.isValid()) {
                    if (schedule.getTags().contains("daydusk")) {
                        _dayDuskSchedules.put(schedule.getId(), schedule);
                    } else {
                        schedules.put(schedule.getId(), schedule);
                    }
                }
            }
            validateDayDuskSchedules();
        }
    }

    private void validateDayDuskSchedules() {
        // Groups day-dusk schedules by target, so pruning compares only schedules that share a
        // target.
        Map<LUID, List<Schedule>> targetGroupedSchedules = new HashMap<>();
        for (Schedule schedule : _dayDuskSchedules.values()) {
            List<Schedule> tempList;
            if (!targetGroupedSchedules.containsKey(schedule.getTarget())) {
                tempList = new ArrayList<>();
                targetGroupedSchedules.put(schedule.getTarget(), tempList);
            } else {
                tempList = targetGroupedSchedules.get(schedule.getTarget());
            }
            tempList.add(schedule);
        }

        for (Map.Entry<LUID, List<Schedule>> target : targetGroupedSchedules.entrySet()) {
            List<Schedule> targetSchedules = target.getValue();
            // For each segment, only schedules carrying that segment's default tag compete. If one
            // target has two such schedules updated at 100 and 200, the one at 100 is removed.
            for (SegmentId segmentId : SegmentId.values()) {
                removeOldDayDuskSchedules(getSchedulesForTag(targetSchedules, DayDuskData.Companion.getDefaultPropertiesFor(segmentId).getTag()));
            }
        }
    }

    /**
     * The list is sorted by descending getUpdatedAt(), and only its first, newest entry stays.
     * Every older entry is dropped locally and deleted in the cloud. Lists of zero or one entry
     * are left alone.
     */
    private void removeOldDayDuskSchedules(List<Schedule> tempList) {
        if (tempList.size() > 1) {
            Collections.sort(tempList, new Comparator<Schedule>() {
                @Override
                public int compare(Schedule o1, Schedule o2) {
                    return Long.valueOf(o2.getUpdatedAt()).compareTo(o1.getUpdatedAt());
                }
            });
            for (Schedule schedule : tempList.subList(1, tempList.size())) {
                // removeSchedule changes only the non-day-dusk map locally, so the day-dusk entry
                // has to be dropped here.
                _dayDuskSchedules.remove(schedule.getId());
                removeSchedule(schedule);
            }
        }
    }

    private List<Schedule> getSchedulesForTag(List<Schedule> schedules, String tag) {
        List<Schedule> outputSchedules = new ArrayList<>();
        for (Schedule schedule : schedules) {
            if (schedule.getTags().contains(tag)) outputSchedules.add(schedule);
        }
        return outputSchedules;
    }

    /**
     * Fills the maps from the service's cache before the network reply arrives. When this runs
     * from the constructor the listener list is still empty, so the notification reaches no one.
     */
    private void loadCachedSchedules() {
        List<ScheduleItem> cachedItems = cloudScheduleService.getCachedSchedules();
        addValidSchedules(cachedItems);
        notifyListener();
    }

    public void loadSchedules() {
        cloudScheduleService.getSchedules(new CloudScheduleService.CloudScheduleRequestCallback() {
            @Override
            public void onCloudScheduleRequestCompleted(List<ScheduleItem> cloudSchedules, final CloudError error) {
                // On error both maps stay as they were and no listener is notified. Only the
                // non-day-dusk map is cleared, so day-dusk entries persist until they are pruned
                // or overwritten.
                if (error == null) {
                    schedules.clear();
                    addValidSchedules(cloudSchedules);
                    notifyListener();
                }
            }
        });
    }

    /**
     * A schedule with a null id is created in the cloud and added locally only from the items in
     * the reply. A schedule with an id is edited optimistically in the map chosen by its "daydusk"
     * tag.
     */
    public void updateSchedule(final Schedule schedule) {
        if (schedule.getId() == null) {
            cloudScheduleService.createSchedule(schedule, new CloudScheduleService.CloudScheduleRequestCallback() {
                @Override
                public void onCloudScheduleRequestCompleted(List<ScheduleItem> cloudSchedules, CloudError error) {
                    if (error == null) {
                        // A successful create fires onScheduleCreateResponse but not
                        // onSchedulesUpdated.
                        addValidSchedules(cloudSchedules);
                        for (OnScheduleUpdatedListener listener : listeners) {
                            if (listener != null) {
                                listener.onScheduleCreateResponse(true);
                            }
                        }
                    } else {
                        if (schedule.getId() != null) schedules.remove(schedule.getId());
                        for (OnScheduleUpdatedListener listener : listeners) {
                            if (listener != null) {
                                listener.onScheduleCreateResponse(false);
                            }
                        }
                    }
                }
            });
        } else {

            // Keeps the previous local copy so a failed edit can restore it, or remove the entry
            // if there was none before.
            final Map<LUID, Schedule> held = schedule.getTags().contains("daydusk") ? _dayDuskSchedules : schedules;
            final Schedule old = held.get(schedule.getId());

            cloudScheduleService.updateSchedule(schedule, new CloudScheduleService.CloudScheduleRequestCallback() {
                @Override
                public void onCloudScheduleRequestCompleted(List<ScheduleItem> cloudSchedules, CloudError error) {
                    if (error != null) {
                        if (old != null) held.put(schedule.getId(), old); else held.remove(schedule.getId());
                        for (OnScheduleUpdatedListener listener : listeners) {
                            if (listener != null) {
                                listener.onScheduleEditResponse(false);
                            }
                        }
                    } else {
                        for (OnScheduleUpdatedListener listener : listeners) {
                            if (listener != null) {
                                listener.onScheduleEditResponse(true);
                            }
                        }
                    }
                }
            });
            // The local copy is replaced as soon as the request is issued, so readers see the edit
            // before the cloud confirms it.
            held.put(schedule.getId(), schedule);
        }
    }

    /**
     * Deletes optimistically from the non-day-dusk map. On failure the entry is put back only if
     * that map held it before the call.
     */
    public void removeSchedule(final Schedule schedule) {
        final Schedule old = schedules.get(schedule.getId());
        cloudScheduleService.deleteSchedule(schedule, new CloudScheduleService.CloudScheduleRequestCallback() {
            @Override
            public void onCloudScheduleRequestCompleted(List<ScheduleItem> cloudSchedules, CloudError error) {
                if (error != null) {
                    if (old != null) schedules.put(schedule.getId(), old);
                    for (OnScheduleUpdatedListener listener : listeners) {
                        if (listener != null) {
                            listener.onScheduleDeleteResponse(false);
                        }
                    }
                } else {
                    for (OnScheduleUpdatedListener listener : listeners) {
                        if (listener != null) {
                            listener.onScheduleDeleteResponse(true);
                        }
                    }
                }
            }
        });
        schedules.remove(schedule.getId());
    }

    /**
     * Creates the service, shows cached schedules, then starts a cloud load. A successful load
     * clears the non-day-dusk map and refills it with the fresh data.
     */
    public ScheduleManager(CloudRequestManager cloudRequestManager) {
        cloudScheduleService = new CloudScheduleService(cloudRequestManager);
        loadCachedSchedules();
        loadSchedules();
    }

    /**
     * Returns the concurrent map's live values view, so it reflects later loads and edits.
     */
    public Collection<Schedule> getSchedules() {
        return schedules.values();
    }

    @Override
    public Collection<Schedule> getDayDuskSchedules() {
        return _dayDuskSchedules.values();
    }

    /**
     * Looks only among non-day-dusk schedules; a day-dusk id returns null.
     */
    public Schedule getSchedule(LUID scheduleKey) {
        return schedules.get(scheduleKey);
    }

    /**
     * onSchedulesUpdated follows each load. The other three callbacks report whether a single
     * create, edit or delete request succeeded.
     */
    public interface OnScheduleUpdatedListener {
        void onSchedulesUpdated();

        void onScheduleEditResponse(boolean success);

        void onScheduleCreateResponse(boolean success);

        void onScheduleDeleteResponse(boolean success);
    }
}
