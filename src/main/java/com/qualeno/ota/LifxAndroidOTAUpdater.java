package com.qualeno.ota;

import android.content.res.AssetManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.ota.v2.LifxAndroidOTAv2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * base class for all Android specific device updater classes<br>
 * should not be used by clients.
 */
public abstract class LifxAndroidOTAUpdater
{
    /**
     * contains the status of the update process with methods to determine if update can to be canceled and/or
     * finalized.<br>
     * should not be used by clients
     */
    public static class Status implements Parcelable
    {
        /**
         * update stages that OTA can be in during the process of an firmware update on target objects
         */
        public enum Stage
        {
            INACTIVE,
            DISCOVERING,
            UPLOADING,
            COMPLETE,
            FINALIZING,
            REBOOTING,
            UPDATED,
            ERROR,
            STOPPED
        }
        /**
         * Stays 100 unless the target-list constructor sets it to 0. It is not parcelled, so a
         * restored Status always has 100.
         */
        private Integer maxProgress=100;

        /**
         * Creator methods required to make Status class parcelable
         */
        public static final Parcelable.Creator<Status> CREATOR = new Creator<Status>()
        {
            @Override
            public Status createFromParcel(Parcel source)
            {
                return new Status(source);
            }

            @Override
            public Status[] newArray(int size)
            {
                return new Status[size];
            }
        };
        /**
         * Only progress, stage and targets survive parcelling. Devices, finished count and current
         * light come back as their defaults.
         */
        private float                      _progress         = 0.0f;
        private Stage                      _stage            = Stage.INACTIVE;
        private List<String>               _targets          = new ArrayList<>();
        private LifxAndroidOTADeviceStatus _devices[];
        private int                        _finishedTargets;
        private Light currentLight;
        private LifxAndroidOTAService.OTAUpdater updaterVersion;

        public Integer getMaxProgress() {
            return maxProgress;
        }

        private Status()
        {
        }

        /**
         * Reads must follow the exact order of writeToParcel: float, stage value, string list.
         * Reordering either side corrupts the restored object.
         */
        private Status(Parcel source)
        {
            _progress = source.readFloat();
            _stage = (Stage) source.readValue(Stage.class.getClassLoader());
            _targets = source.createStringArrayList();
        }

        public Status(Stage newstage, float newprogress)
        {
            _progress = newprogress;
            _stage = newstage;
            _targets = new ArrayList<String>();
        }

        public Status(Stage newstage, float newprogress, LifxAndroidOTADeviceStatus[] devicetatus)
        {
            _progress = newprogress;
            _stage = newstage;
            _targets = new ArrayList<String>();
            // The array is kept as given, so later changes by the caller show through.
            _devices = devicetatus;
        }

        /**
         * The list is kept as given, not copied, unlike setTargets. The stage starts at UPLOADING
         * with zero progress and zero max.
         */
        public Status(List<String> allTargets, int totalFinished)
        {
            _targets = allTargets;
            _finishedTargets = totalFinished;
            _stage = Stage.UPLOADING;
            maxProgress=0;
            _progress=0;
        }

        public void setCurrentLight(Light currentLight) {
            this.currentLight = currentLight;
        }

        public Light getCurrentLight() {
            return currentLight;
        }

        /** The updater that reported this status; null when none is running. */
        public LifxAndroidOTAService.OTAUpdater getUpdaterVersion() {
            return updaterVersion;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Store this object into a parcel
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeFloat(_progress);
            dest.writeValue(_stage);
            dest.writeStringList(_targets);
        }

        /**
         * Determine if update process is running and can be canceled
         * 
         * @return true if process can be canceled, otherwise false
         */
        public boolean isActive()
        {
            // Every stage except ERROR, INACTIVE, COMPLETE and UPDATED counts as active, including
            // STOPPED, FINALIZING and REBOOTING.
            return (_stage != Stage.ERROR && _stage != Stage.INACTIVE && _stage != Stage.COMPLETE
                    && _stage != Stage.UPDATED);
        }

        /**
         * Determine if update process can be finalized
         * 
         * @return true if process can be finalized, otherwise false
         */
        public boolean isFinalizable()
        {
            // An INACTIVE status counts only at progress 0.99 or more. For example, 0.985 is
            // refused and 0.99 is accepted. COMPLETE is finalizable at any progress.
            return ((_stage == Stage.INACTIVE && getProgress() >= 0.99f) || _stage == Stage.COMPLETE);
        }

        /**
         * Indication of update progress
         * 
         * @return A value between 0.0 and 1.0 indicating the progress of the update
         */
        public float getProgress()
        {
            return _progress;
        }

        /**
         * Retrieve list of target objects: items represent the ids of devices of the firmware to be updated on
         * 
         * @return List of devices to update
         */
        public List<String> getTargets()
        {
            return _targets;
        }

        /**
         * Retrieve update stage
         * 
         * @return update stage
         */
        public Stage getStage()
        {
            return _stage;
        }

        /**
         * Retrieve status of all Lifx objects with new firmware
         * 
         * @return LifxAndroidOTADeviceStatus array containing the status for all Lifx devices which are targeted for
         *         update.
         */
        public LifxAndroidOTADeviceStatus[] getDeviceStatus()
        {
            return _devices;
        }

        /**
         * Retrieve number of targeted devices that are successfully updated
         * 
         * @return the number of targets that have successfully received the firmware update
         */
        public int getFinishedTargets()
        {
            return _finishedTargets;
        }

        /**
         * Set the number of targeted devices that are successfully updated
         * 
         * @param number
         *            Number of devices that have successfully performed the update process
         */
        public void setFinishedTargets(int number)
        {
            _finishedTargets = number;
        }

        protected void setTargets(Collection<String> targets)
        {
            // This copies the collection, so the caller's collection can change later without
            // affecting this status.
            _targets = new ArrayList<String>(targets);
        }
    }

    public interface LifxAndroidOTAListener
    {
        /**
         * Notification that state of the update process has changed.
         * 
         * @param status
         *            The current status of the update process.
         */
        public void onStageChanged(Status status);

        /**
         * Notification that the current state of the process to update the firmware of the Lifx object received an
         * update
         * 
         * @param status
         *            The status contains the progress which can range from 0.0 to 1.0
         */
        public void onProgressUpdate(Status status);
    }

    /**
     * List of listeners and number of updated Lifx devices
     */
    private final ArrayList<LifxAndroidOTAListener> _listeners = new ArrayList<LifxAndroidOTAListener>();
    /**
     * Static, so the count is shared by every updater instance. This class never resets it.
     */
    private static int _updatesFinished = 0;
    private boolean _updating = false;

    /**
     * Asset manager and client, set by the constructor
     */
    protected AssetManager _assetManager = null;
    protected Client _client = null;

    /**
     * Create OTA instance providing access to the both the OTA system's file data as well as the _client
     * 
     * @param manager
     *            AssetManager providing access to file system
     * @param c
     *            Client object for network access
     */
    public LifxAndroidOTAUpdater(AssetManager manager, Client c)
    {
        _assetManager = manager;
        _client = c;
    }

    /**
     * Subscribe to status changes in the update process of the Lifx library
     * 
     * @param listener
     *            An object implementing the LifxAndroidOTAListener interface, which includes notifications for the
     *            update stage and the progress of the Lifx device update process.
     */
    public void addListener(LifxAndroidOTAListener listener)
    {
        synchronized (_listeners)
        {
            // A listener already present is not added again, so each one is notified once per
            // event.
            if (!_listeners.contains(listener))
            {
                _listeners.add(listener);
            }
        }
    }

    /**
     * Unsubscribe to the status changes in the update process of the Lifx library
     * 
     * @param listener
     *            An object implementing the LifxAndroidOTAListener interface
     */
    public void removeListener(LifxAndroidOTAListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.remove(listener);
        }
    }

    /**
     * Start the firmware update process without a list of devices
     */
    public void startUpdate()
    {
        startUpdate(null);
    }

    /**
     * Start the firmware update process on the supplied Lifx devices
     * 
     * @param serials
     *            list of devices to update, or null
     */
    public void startUpdate(List<Light> serials)
    {
        // The flag lets only one start or finalize begin until stopUpdate, or a STOPPED
        // notification, clears it. A second call while running is silently ignored.
        if (!_updating)
        {
            _updating = true;
            doStartUpdate(serials);
        }
    }

    /**
     * Retrieve the list of devices targeted for update, empty if no update is running
     */
    public List<Light> getTargets()
    {
        // Returns a new empty list when idle, never null, so callers can iterate without checks.
        return (_updating) ? doGetTargets() : new ArrayList<Light>();
    }

    /**
     * Retrieve status of the update process, including the ids of all targeted devices
     * 
     * @return status object describing the update process of the Lifx library
     */
    public Status getStatus()
    {
        Status ret;
        if (_updating)
        {
            ret = doGetStatus();
            // extract ids of target objects and store them in the Status object.
            List<String> allTargets = new ArrayList<>();
            for (Light target : doGetTargets())
            {
                allTargets.add(target.getId().toString());
            }
            // The stage and progress come from the subclass, but the target ids are always rebuilt
            // here from doGetTargets. This overwrites whatever targets the subclass set.
            ret.setTargets(allTargets);
            ret.updaterVersion = this instanceof LifxAndroidOTAv2 ? LifxAndroidOTAService.OTAUpdater.V2 : LifxAndroidOTAService.OTAUpdater.V1;
        }
        else
        {
            // When idle the result is always INACTIVE at 0.0, which is not finalizable.
            ret = new Status(Status.Stage.INACTIVE, 0.0f);
        }
        return ret;
    }

    /**
     * Stop the firmware updates on all Lifx devices that are being updated
     */
    public void stopUpdate()
    {
        if (_updating)
        {
            // The subclass is stopped before the flag is cleared, so a start cannot slip in while
            // the stop is still running.
            doStopUpdate();
            _updating = false;
        }
    }

    /**
     * Finalize the update without a list of devices
     */
    public void finalizeUpdate()
    {
        finalizeUpdate(null);
    }

    /**
     * Finalize the update on the supplied Lifx devices, which were targeted for updates
     * 
     * @param serials
     *            list of targets to finalize
     */
    public void finalizeUpdate(List<Light> serials)
    {
        // This shares the same guard as startUpdate, so finalizing cannot begin while an update is
        // marked running.
        if (!_updating)
        {
            _updating = true;
            doFinalizeUpdate(serials);
        }
    }

    /**
     * Pass the update stage status to listeners
     */
    protected void notifyListenersStateChanged()
    {
        // notify listeners about the state...
        synchronized (_listeners)
        {
            // Callbacks run while the listener lock is held. A callback that adds or removes
            // listeners changes the list mid-iteration, and the ArrayList iterator then throws
            // ConcurrentModificationException.
            boolean counted = false;
            for (LifxAndroidOTAListener l : _listeners)
            {
                // A new Status is fetched for each listener, so listeners never share one object.
                Status status = getStatus();
                Status.Stage stage = status.getStage();
                if (stage == Status.Stage.FINALIZING && !counted)
                {
                    _updatesFinished++;
                    counted = true;
                }
                if (stage == Status.Stage.STOPPED)
                {
                    _updating = false;
                }
                // This stamps the shared static count onto the status before it reaches the
                // listener.
                status.setFinishedTargets(_updatesFinished);
                l.onStageChanged(status);
            }
        }
    }

    /**
     * Pass status about update progress to listeners
     */
    protected void notifyListenersProgressChanged()
    {
        synchronized (_listeners)
        {
            for (LifxAndroidOTAListener l : _listeners)
            {
                Status status = getStatus();
                status.setFinishedTargets(_updatesFinished);
                l.onProgressUpdate(status);
            }
        }
    }

    /*
     * Methods that will be implemented in derived classes for the specific interface
     */
    protected abstract void doStartUpdate(List<Light> serials);

    protected abstract List<Light> doGetTargets();

    protected abstract Status doGetStatus();

    protected abstract void doStopUpdate();

    protected abstract void doFinalizeUpdate(List<Light> serials);
}
