/*
 * Registers one or more lights with a location and a group in the background. It binds to
 * LifxService with a RegisterServiceConnection that receives this task, a lock and the arguments,
 * then waits up to five seconds. It then walks the lights, registering only reachable ones, one
 * after another. Group ids are reused by name, and the location id from the first success carries
 * over to later lights. The first successful result goes to the host fragment, while error
 * messages pass through publishProgress and appear as toasts instead of dialog text.
 */
package com.qualeno.app.onboarding.tasks;

import android.app.Fragment;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.app.util.ProgressDialog.ProgressTask;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Light.LightRegistrationResult;
import com.qualeno.core.entity.Light.LightRegistrationResult.ResultType;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.LifxService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class RegisterTask
	extends ProgressTask
{
	public static interface OnRegistrationCompleteListener
	{
		public void onRegistrationComplete(LightRegistrationResult result);
	}

	/**
	 * Package-visible, unlike the other argument keys.
	 */
	static final String deviceIdsKey = RegisterTask.class.getName() + ".device_ids";

	private static final String className = RegisterTask.class.getName();
	private static final String deviceNameKey = className + ".device_name";
	private static final String locationIdKey = className + ".location_id";
	private static final String locationNameKey = className + ".location_name";
	private static final String groupIdKey = className + ".group_id";
	private static final String groupNameKey = className + ".group_name";
	/**
	 * buildArguments always stores false here; when it is true, failure toasts are suppressed.
	 */
	private static final String silentKey = className + ".silent";

	/**
	 * lights and client are not set in this class's code; they are read after the wait, and a null
	 * lights list leaves the result null.
	 */
	Collection<Light> lights;
	Client client;
	private Context context;
	private boolean silent;
	/**
	 * Used as a sentinel: a progress value equal to this string becomes a toast, not dialog text.
	 */
	private String errorMessage;

	public static Bundle createArguments(LUID deviceId, LUID locationId, String locationName, LUID groupId, String groupName, String deviceName)
	{
		return buildArguments(Collections.singleton(deviceId), locationId, locationName, groupId, groupName, deviceName);
	}

	public static Bundle createArguments(Collection<LUID> deviceIds, LUID locationId, String locationName)
	{
		// The multi-device form leaves the group and device name null, so each light keeps its own
		// name and group name.
		return buildArguments(deviceIds, locationId, locationName, null, null, null);
	}

	private static Bundle buildArguments(Collection<LUID> deviceIds, LUID locationId, String locationName, LUID groupId, String groupName, String deviceName)
	{
		Bundle args = new Bundle();
		args.putStringArrayList(deviceIdsKey, LUID.toStrings(deviceIds));
		args.putString(locationIdKey, locationId == null ? null : locationId.toString());
		args.putString(locationNameKey, locationName);
		args.putString(groupIdKey, groupId == null ? null : groupId.toString());
		args.putString(groupNameKey, groupName);
		args.putString(deviceNameKey, deviceName);
		args.putBoolean(silentKey, false);
		return args;
	}

	@Override
	protected final Object doInBackground(Bundle args)
	{
		return register(args);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		LightRegistrationResult registrationResult = (LightRegistrationResult) result;

		super.onPostExecute(registrationResult);

		final ProgressDialog progressDialog = getProgressDialog(300);
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			Fragment target = progressDialog.getHostFragment();
			if (target instanceof OnRegistrationCompleteListener)
				((OnRegistrationCompleteListener) target).onRegistrationComplete(registrationResult);
		}
	}

	@Override
	protected void onProgressUpdate(Object[] progressUpdates)
	{
		// Goes through onProgress so the error-message filter applies.
		onProgress(progressUpdates);
	}

	private LightRegistrationResult register(Bundle args)
	{
		silent = args.getBoolean(silentKey);

		final Object connectionResultLock = new Object();
		Context applicationContext = context == null ? hostContext.getApplicationContext() : context;
		// Loaded before the first publishProgress call so that onProgress has a string to compare
		// against.
		errorMessage = applicationContext.getString(R.string.error_onboard_register);

		setProgressMessage(R.string.onboard_customise_applying);

		// The connection stays bound while the lights register and is unbound after the loop.
		final ServiceConnection lifxServiceConnection = LifxService.connect(applicationContext, new RegisterServiceConnection(this, connectionResultLock, args));

		synchronized (connectionResultLock)
		{
			try
			{
				// Waits at most 5000 ms, or until the lock is notified.
				connectionResultLock.wait(5000);
			}
			catch (InterruptedException e)
			{
				// continue with whatever has been loaded so far
			}
		}

		LightRegistrationResult result = null;

		// Group name to group id. It is filled from each successful registration, so later
		// lights with that group name reuse that group id.
		final Map<String, LUID> groupIds = new ArrayMap<>();
		if (lights != null)
		{
			LUID locationId = getLuid(args, locationIdKey);
			String locationName = args.getString(locationNameKey);
			LUID groupId = getLuid(args, groupIdKey);
			String groupName = args.getString(groupNameKey);

			// better location and group names
			if (locationId == null && (locationName == null || locationName.length() == 0))
				locationName = applicationContext.getString(R.string.default_location_name);
			if (groupId != null && (groupName == null || groupName.length() == 0))
				groupName = applicationContext.getString(R.string.default_group_name);

			int count = 0;
			final int N = lights.size();
			for (Light light : lights)
			{
				count += 1;
				if (light.getReachability().isReachable())
				{
					// Per-light progress appears only when there is more than one light; for
					// example, the second of 3 lights reads count 2 of N 3.
					if (N > 1)
					{
						final String name = light.getId().getDisplaySerial();
						String message = applicationContext.getString(R.string.onboard_customise_applying_multiple, name, count, N);
						publishProgress(message);
					}
					String deviceName = args.getString(deviceNameKey);
					if (deviceName == null)
						deviceName = light.getName();

					// The group name comes from the arguments first, then from the light, then
					// from the default, so it is never null below.
					String lightGroupName;
					if (groupName != null)
						lightGroupName = groupName;
					else
					{
						lightGroupName = light.getGroupName();
						if (lightGroupName == null)
							lightGroupName = applicationContext.getString(R.string.default_group_name);
					}

					// With no fixed group id, a group name that already succeeded in this run
					// reuses the id returned for it. For example, the second "Kitchen" light gets
					// the first one's group id.
					LUID groupId1 = groupId;
					if (groupId == null && lightGroupName != null)
						groupId1 = groupIds.get(lightGroupName);

					// await blocks on each light, so the registrations run one at a time.
					LightRegistrationResult registrationResult = light.register(client, locationId, locationName, groupId1, lightGroupName, deviceName).await();
					// Any result other than SUCCESS_DEVICE_ASSOCIATED is reported as an error and
					// treated as a failure.
					if (registrationResult.getResultType() != ResultType.SUCCESS_DEVICE_ASSOCIATED)
					{
						publishProgress(errorMessage);
						registrationResult = null;
					}
					if (registrationResult != null)
						groupIds.put(lightGroupName, registrationResult.getGroupID());
					// The first success fixes locationId for the remaining lights, and that first
					// result is the one returned.
					if (result == null && registrationResult != null)
					{
						locationId = registrationResult.getLocationID();
						result = registrationResult;
					}

					// Cancellation is checked only after a reachable light has been registered.
					if (isCancelled())
						break;
				}
				else
					publishProgress(errorMessage);
			}
		}

		applicationContext.unbindService(lifxServiceConnection);
		return result;
	}

	@Override
	protected final void onProgress(Object... progressValues)
	{
		// Only a first value equal to errorMessage becomes a toast, and only when not silent and a
		// host context exists. Every other value goes to the dialog.
		if (progressValues.length < 0 || !errorMessage.equals(progressValues[0]))
			super.onProgress(progressValues);
		else if (!silent)
			if (hostContext != null)
				Toast.makeText(hostContext, errorMessage, Toast.LENGTH_SHORT).show();
	}

	private static LUID getLuid(Bundle dictionary, String key)
	{
		final String val = dictionary.getString(key);
		// An absent key gives null instead of a LUID.
		return val == null ? null : new LUID(val);
	}
}
