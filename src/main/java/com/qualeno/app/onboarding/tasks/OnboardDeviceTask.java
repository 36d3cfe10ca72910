/*
 * Sends a fresh device, the chosen access point and its password to OnboardingService, and turns
 * the service's state broadcasts into progress text. It blocks until completion, an error or two
 * minutes. On success it saves the password, gets a client from LifxService and polls briefly for
 * the new Light. onPostExecute then gives the listener either the light or the error. The receiver
 * writes deviceId and error under the same lock the background thread waits on.
 */
package com.qualeno.app.onboarding.tasks;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.app.onboarding.WifiPasswordDialog;
import com.qualeno.app.util.ProgressDialog;
import com.qualeno.app.util.ProgressDialog.ProgressTask;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.R;
import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.FreshDevice;
import com.qualeno.lifx.onboarding.OnboardingException;
import com.qualeno.lifx.onboarding.OnboardingException.SetAccessPointTimeoutException;
import com.qualeno.lifx.onboarding.OnboardingService;
import com.qualeno.lifx.onboarding.OnboardingState;
import com.qualeno.lifx.service.ClientResult;
import com.qualeno.lifx.service.LifxService;

public class OnboardDeviceTask
	extends ProgressTask
{
	public static interface OnDeviceOnboardedListener
	{
		void onDeviceOnboarded(Light light);

		void onOnboardingFailed(OnboardingException exception);
	}

	private static final String className = OnboardDeviceTask.class.getName();
	private static final String deviceKey = className + ".device";
	private static final String accessPointKey = className + ".access_point";
	private static final String passwordKey = className + ".password";

	/**
	 * Set by the receiver when onboard_complete arrives; reset to null at the start of each run.
	 */
	LUID deviceId;
	/**
	 * Set by the receiver's error broadcast, by an interrupt or by a timeout.
	 */
	OnboardingException error = null;

	public static Bundle createArguments(FreshDevice device, AccessPoint accessPoint, String password)
	{
		Bundle args = new Bundle();
		args.putParcelable(deviceKey, device);
		args.putParcelable(accessPointKey, accessPoint);
		args.putString(passwordKey, password);
		return args;
	}

	@Override
	protected final Object doInBackground(Bundle args)
	{
		return onboardDevice(args);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		final Light light = (Light) result;
		super.onPostExecute(light);

		final ProgressDialog progressDialog = getProgressDialog(300);
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			Fragment target = progressDialog.getHostFragment();
			if (target instanceof OnDeviceOnboardedListener)
			{
				if (light != null)
					((OnDeviceOnboardedListener) target).onDeviceOnboarded(light);
				else
				{
					((OnDeviceOnboardedListener) target).onOnboardingFailed(error);
					// Cleared once it has been handed to the listener.
					error = null;
				}
			}
		}
	}

	private Light onboardDevice(final Bundle args)
	{
		final Context appContext = hostContext;
		final AccessPoint accessPoint = args.getParcelable(accessPointKey);

		// The first progress message, shown before any state broadcast arrives.
		String message = appContext.getString(R.string.onboard_connect_wifi_message_sent, accessPoint.getName());
		publishProgress(message);

		final Object connectionResultLock = new Object();
		final BroadcastReceiver responseReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String action = intent.getAction();
				if (action != null) switch (action)
				{
				case "com.qualeno.lifx.onboarding.OnboardingService.state":
					// The default message for states that are not listed below.
					int stringId = R.string.onboard_connect_wifi_message_sent;
					String status = intent.getStringExtra("com.qualeno.lifx.onboarding.OnboardingService.state");
					// valueOf needs the exact enum constant name in the extra.
					OnboardingState state = OnboardingState.valueOf(status);
					switch (state)
					{
					case AccessPointMessageAcknowledged:
						stringId = R.string.onboard_connect_wifi_message_received;
						break;
					case AccessPointMessageDeviceConnected:
						stringId = R.string.onboard_connected_wifi_message_received;
						break;
					case Validating:
						stringId = R.string.onboard_connect_wifi_reconnected;
						break;
					case Completed:
						// Completed publishes nothing; the wait ends on the separate
						// onboard_complete broadcast.
						stringId = 0;
						break;
					case AccessPointMessageDeviceConnecting:
						stringId = R.string.onboard_connecting_wifi_message_received;
						break;
					case DeviceConnected:
					case ReconnectingWifi:
						stringId = R.string.onboard_connect_wifi_reconnecting;
						break;
					default:
						break;
					}
					if (stringId != 0)
						publishProgress(context.getString(stringId, accessPoint.getName()));
					break;
				case "com.qualeno.lifx.onboarding.OnboardingService.onboard_complete":
					// The field is written and notify called under the wait's lock, so the waiting
					// thread sees deviceId when it wakes.
					synchronized (connectionResultLock)
					{
						deviceId = new LUID(intent.getStringExtra("com.qualeno.lifx.onboarding.OnboardingService.device"));
						connectionResultLock.notify();
					}
					break;
				case "com.qualeno.lifx.onboarding.OnboardingService.error":
					synchronized (connectionResultLock)
					{
						// The error object arrives as a Serializable extra and is handed to the
						// listener later.
						error = (OnboardingException) intent.getSerializableExtra("com.qualeno.lifx.onboarding.OnboardingService.error");
						connectionResultLock.notify();
					}
					break;
				}
			}
		};

		final String password = args.getString(passwordKey);
		try
		{
			// Reset before anything is registered so that an id from an earlier run is not
			// mistaken for success.
			deviceId = null;

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.error");
			filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.state");
			filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.onboard_complete");
			LocalBroadcastManager.getInstance(appContext).registerReceiver(responseReceiver, filter);

			Intent service = new Intent(appContext, OnboardingService.class)
				.setAction("com.qualeno.lifx.onboarding.OnboardingService.onboard")
				.putExtra("com.qualeno.lifx.onboarding.OnboardingService.device", args.<Parcelable>getParcelable(deviceKey))
				.putExtra("com.qualeno.lifx.onboarding.OnboardingService.access_point", accessPoint)
				.putExtra("com.qualeno.lifx.onboarding.OnboardingService.password", password);
			appContext.startService(service);

			synchronized (connectionResultLock)
			{
				// Waits at most 120000 ms, or until the complete or error broadcast calls notify.
				connectionResultLock.wait(1000 * 60 * 2);
			}
		}
		catch (InterruptedException exception)
		{
			error = new OnboardingException(exception);
		}
		finally
		{
			LocalBroadcastManager.getInstance(appContext).unregisterReceiver(responseReceiver);
		}

		// Neither a device id nor an error by the end of the wait counts as a
		// SetAccessPointTimeoutException.
		if (deviceId == null && error == null)
			error = new SetAccessPointTimeoutException();

		if (error == null)
		{
			// The password is saved only after onboarding succeeded.
			WifiPasswordDialog.savePassword(appContext, accessPoint, password);
			// await blocks this background thread until the client is ready.
			final ClientResult clientResult = LifxService.requestClient(appContext).await();
			Light light = clientResult.getClient().getLight(deviceId);
			// The client may not know the light yet. It is polled every 200 ms for up to 5000 ms,
			// so at most 25 more lookups follow the first.
			for (long timeRemaining = 1000 * 5; light == null && timeRemaining > 0; timeRemaining -= 200)
				try
				{
					Thread.sleep(200);
					light = clientResult.getClient().getLight(deviceId);
				}
				catch (InterruptedException exception)
				{
					// On interrupt, the method makes one last lookup and returns it, which may be
					// null.
					return clientResult.getClient().getLight(deviceId);
				}
			// If the light never appeared, this returns null while error is still null, so the
			// failure callback receives null.
			return light;
		}
		else
			return null;

	}

}
