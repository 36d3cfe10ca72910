/*
 * Moves scenes from the old local scene database into the client's scene store on a background
 * thread. It loads the old geofences keyed by old scene id. Then, for each old scene outside the
 * default location, it builds a new scene from the stored light states, saves it through the
 * client and blocks until the update receiver reports the outcome. After a success it finds the
 * saved scene by content, copies its geofence to the new id and deletes the old scene. The
 * receiver is registered before this work and unregistered afterwards.
 */
package com.qualeno.app.scenes.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.qualeno.app.scenes.Scene_Version_2_00;
import com.qualeno.app.scenes.geofence.GeofenceManager;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.entity.scenes.SceneManager;
import com.qualeno.core.model.PowerState;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One-off migration from the v2.00 scene implementation
 */
public class MigrationTask_v2_00_to_v2_30 extends AsyncTask implements EntityUpdateReceiver.OnEntityUpdatedListener {
	private final Client client;
	private final SQLiteOpenHelper dbHelper;
	private final SceneManager_Version_2_00 sceneManager;
	private final LifxService service;
	private final GeofenceManager geofenceManager;
	private final EntityUpdateReceiver updateReceiver = new EntityUpdateReceiver(this);
	private final MigrationTaskCompleteListener completeListener;
	private boolean createSucceeded;
	/**
	 * Reset by the worker before each save and set by onEntityUpdated; createResponded is written
	 * under lock and ends the wait loop.
	 */
	private boolean createResponded;
	private final Object lock = new Object();

	MigrationTask_v2_00_to_v2_30(LifxService service, Client client, MigrationTaskCompleteListener completeListener) {
		this.service = service;
		this.sceneManager = new SceneManager_Version_2_00(service);
		this.client = client;
		this.dbHelper = new Schema(service.getApplicationContext());
		this.geofenceManager = GeofenceManager.getInstance(service);
		this.completeListener = completeListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Registered before doInBackground starts, so no save response can arrive while the
		// listener is missing.
		updateReceiver.register(service);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs after every old scene has been handled, and completeListener is called even when
		// some saves failed.
		updateReceiver.unregister(service);
		super.onPostExecute(result);
		completeListener.onMigrationComplete();
	}

	@Override
	protected Object doInBackground(Object[] params) {

		// Read geofences from the old database
		final GeofenceCursor geofenceCursor = sceneManager.queryGeofences();
		// Keyed by the geofence row's _id, which is later looked up by old scene id; if two rows
		// share an id, the last one is kept.
		final Map<Long, GeofenceMigrationData> geofences = new HashMap<>();
		if (geofenceCursor.moveToFirst()) {
			do {
				final GeofenceMigrationData data = new GeofenceMigrationData();
				data.latitude = geofenceCursor.getDouble(geofenceCursor.latitudeColumn);
				data.longitude = geofenceCursor.getDouble(geofenceCursor.longitudeColumn);
				data.sceneId = geofenceCursor.getLong(geofenceCursor.idColumn);
				data.inGeofence = (geofenceCursor.getInt(geofenceCursor.inGeofenceColumn) != 0);
				geofences.put(data.sceneId, data);
			} while (geofenceCursor.moveToNext());
		}

		// Migrate the old scenes of every location except the default one
		final List<Location> allLocations = client.getLocations();
		for (final Location location : allLocations) {
			// Scenes of the default location are skipped, so they are neither copied nor deleted.
			if (location.getID().equals(LUID.DEFAULT_LOCATION_ID)) {
				continue;
			}

			for (final Scene_Version_2_00 oldVersionScene : sceneManager.getScenes(location.getID())) {
				// Create a new scene
				final Scene newScene = SceneManager.obtainScene(client.getAccountID());

				// Transform entities
				final List<Scene.SceneEntity> sceneEntities = readSceneEntities(oldVersionScene);

				// Copy light states
				newScene.setSceneValues(oldVersionScene.name, sceneEntities);

				// Save the new scene
				createSucceeded = false;
				// Both flags are reset before the save, so a response left over from the previous
				// scene cannot release this wait.
				createResponded = false;
				client.saveScene(newScene);

				// Wait for create response
				try {
					synchronized (lock) {
						while (!createResponded) {
							// The loop repeats after a spurious wakeup and exits only once
							// createResponded is true; an interrupt ends the wait, and the code
							// then checks createSucceeded as it stands.
							lock.wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (createSucceeded) {

					// The update callback reports only a result type and no id, so the new scene
					// is found by matching its name and light states; with no match, the old scene
					// is kept.
					final LUID newSceneID = findExistingSceneId(client, newScene);

					if (newSceneID != null) {
						// Copy the geofence
						final GeofenceMigrationData geofenceData = geofences.get(oldVersionScene.sceneId);

						if (geofenceData != null) {
							// The old enabled flag is passed along, so a disabled geofence stays
							// disabled under the new id.
							geofenceManager.putGeofence(service, newSceneID, geofenceData.latitude, geofenceData.longitude, geofenceData.inGeofence, oldVersionScene.geofenceEnabled);
						}

						// Remove the old scene
						sceneManager.deleteScene(client, oldVersionScene.sceneId);
					}
				}
			}

		}
		return null;
	}

	private List<Scene.SceneEntity> readSceneEntities(Scene_Version_2_00 oldVersionScene) {
		// Read light state values for this scene
		final List<Scene.SceneEntity> sceneEntities = new ArrayList<>();

		// Each call opens its own readable database, and the finally block closes it and the
		// cursor even on error.
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		LightStateCursor sceneLightCursor = null;
		try {
			// A SQLException stops reading and returns the entities read so far, so a scene can
			// migrate with only some of its lights.
			sceneLightCursor = SceneManager_Version_2_00.queryLightStates(database, oldVersionScene.sceneId);

			// The cursor starts before the first row, so moveToNext visits every row, and an empty
			// result gives an empty list.
			while (sceneLightCursor.moveToNext()) {
				// Read values from the database
				final Scene.SceneEntity entity = new Scene.SceneEntity();
				final boolean power = sceneLightCursor.getInt(sceneLightCursor.powerColumn) != 0;
				entity.powerState = PowerState.fromBoolean(power);
				entity.target = new LUID(sceneLightCursor.getString(sceneLightCursor.lightColumn));
				entity.color = sceneLightCursor.readColor();

				// And add to list
				sceneEntities.add(entity);
			}
		} catch (SQLException e) {
			// Return what was read so far
		} finally {
			if (sceneLightCursor != null) {
				sceneLightCursor.close();
			}
			database.close();
		}
		return sceneEntities;
	}

	/**
	 * Examine the client's scenes and find one that looks the same as the argument scene
	 */
	private static LUID findExistingSceneId(Client client, Scene newScene) {
		// Returns the first matching scene in the client's order; when nothing matches, the result
		// is null.
		for (Scene existingScene : client.getScenes()) {
			// The name must be non-null and equal and the entity counts must match before the
			// per-light comparison runs.
			boolean isSameScene = ((existingScene != null && newScene != null &&
					existingScene.getName() != null && newScene.getName() != null && existingScene.getName().equals(newScene.getName()) &&
					existingScene.getSceneEntities().size() == newScene.getSceneEntities().size()));

			if (isSameScene) {
				// Check every other field too
				final Map<LUID, Scene.SceneEntity> sceneEntityByLightId = new HashMap<>();
				// Existing entities are indexed by target light, so order does not matter:
				// existing {A red on, B blue off} matches new {B blue off, A red on}.
				for (Scene.SceneEntity lightState : existingScene.getSceneEntities()) {
					sceneEntityByLightId.put(lightState.target, lightState);
				}

				for (Scene.SceneEntity newLightState : newScene.getSceneEntities()) {
					Scene.SceneEntity existingLightState = sceneEntityByLightId.get(newLightState.target);
					// Colors only need to be approximately equal, so small differences in stored
					// values still match, while power state must be identical.
					final boolean lightStateMatch = (existingLightState != null && newLightState != null &&
							existingLightState.color.equalsApproximate(newLightState.color) &&
							existingLightState.target.equals(newLightState.target) &&
							existingLightState.powerState == newLightState.powerState);

					if (!lightStateMatch) {
						// Break out
						isSameScene = false;
						break;
					}
				}
			}

			if (isSameScene) {
				return existingScene.getID();
			}


		}

		return null;
	}

	@Override
	public final void onEntityUpdated(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType action) {
		switch (action) {
			case CREATE_SUCCESS:
				// Written before the synchronized block, so the lock release publishes it and the
				// worker sees it once its wait returns.
				createSucceeded = true;
				synchronized (lock) {
					createResponded = true;
					lock.notify();
				}
				break;
			case CREATE_FAILED:
				createSucceeded = false;
				synchronized (lock) {
					createResponded = true;
					lock.notify();
				}
		}
	}

	@Override
	public final void onEntitiesUpdated(Collection<LUID> entityIds) {
		// not interesting
	}

	@Override
	public final void onEntityUpdateFinished(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType action) {
		// not interesting
	}


	/**
	 * Geofence values of one old scene, copied from the old table and looked up by old scene id.
	 */
	private static class GeofenceMigrationData {
		double latitude;
		double longitude;
		long sceneId;
		boolean inGeofence;
	}


	public static interface MigrationTaskCompleteListener {
		void onMigrationComplete();
	}

}
