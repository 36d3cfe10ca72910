package com.qualeno.app.scenes.database;

import android.content.Context;
import android.content.ServiceConnection;

import com.qualeno.lifx.service.LifxService;

import java.lang.ref.SoftReference;

/**
 * Runs the scene migration once the LifxService is bound and unbinds the
 * service when the migration is complete.
 */
public class SceneMigrationManager implements MigrationTask_v2_00_to_v2_30.MigrationTaskCompleteListener,
        LifxService.OnBindListener {

    /**
     * The soft reference to the context used for unbinding the service.
     */
    public final SoftReference<Context> contextRef;

    /**
     * The service connection to unbind once the migration is complete.
     */
    public ServiceConnection serviceConnection;

    /**
     * Creates a new SceneMigrationManager with the given context.
     * @param context The context the service is bound with.
     */
    public SceneMigrationManager(Context context) {
        // If the context has been collected by the time the migration completes, the service is
        // not unbound.
        this.contextRef = new SoftReference<>(context);
    }

    /**
     * Each bind starts a new migration task.
     */
    @Override
    public void onServiceBound(LifxService service) {
        // Execute a job to perform the upgrade
        new MigrationTask_v2_00_to_v2_30(service, service.transport, this)
                .execute();
    }

    @Override
    public void onServiceUnbound() {
        // Don't need to do anything on disconnect
    }

    /**
     * serviceConnection must be set before the migration completes; otherwise nothing is unbound.
     */
    @Override
    public final void onMigrationComplete() {
        // Unbind the service because we are done
        if (contextRef.get() != null && serviceConnection != null) {
            contextRef.get().unbindService(serviceConnection);
        }
    }
}
