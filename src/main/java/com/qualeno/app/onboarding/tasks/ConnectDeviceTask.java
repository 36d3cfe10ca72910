/*
 * Runs in the background to ask OnboardingService to connect to a fresh device. It then blocks
 * until a reply broadcast arrives or two minutes pass. createArguments packs the device,
 * doInBackground calls connectDevice, and onPostExecute dismisses the progress dialog and tells
 * the host fragment whether access points came back. The device, error and accessPoints fields are
 * shared between the background run, the receiver and onPostExecute.
 */
package com.qualeno.app.onboarding.tasks;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.app.util.ProgressDialog;
import com.qualeno.app.util.ProgressDialog.ProgressTask;
import com.qualeno.lifx.R;
import com.qualeno.lifx.onboarding.AccessPoint;
import com.qualeno.lifx.onboarding.FreshDevice;
import com.qualeno.lifx.onboarding.OnboardingException;
import com.qualeno.lifx.onboarding.OnboardingException.NoWifiNetworksAvailableException;
import com.qualeno.lifx.onboarding.OnboardingService;

import java.util.List;

public class ConnectDeviceTask
	extends ProgressTask
{
	public static interface OnDeviceConnectedListener
	{
		void onDeviceConnectFailed(FreshDevice device);
		void onDeviceConnected(FreshDevice device, List<AccessPoint> accessPoints);
	}

	/**
	 * The class-name prefix keeps this Bundle key apart from other tasks' keys.
	 */
	private static final String deviceExtraKey = ConnectDeviceTask.class.getName() + ".device";

	private FreshDevice device = null;
	OnboardingException error = null;
	/**
	 * Read after the wait ends; a null value at the end means failure.
	 */
	List<AccessPoint> accessPoints = null;

	public static Bundle createArguments(FreshDevice device)
	{
		Bundle args = new Bundle();
		args.putParcelable(deviceExtraKey, device);
		return args;
	}

	@Override
	protected final Object doInBackground(Bundle args)
	{
		return connectDevice(args);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// A null result selects the failure callback, and a non-null list selects the connected
		// callback.
		final List<AccessPoint> accessPoints = (List<AccessPoint>) result;
		super.onPostExecute(accessPoints);

		// Without a progress dialog, no listener is reached and the result is dropped.
		final ProgressDialog progressDialog = getProgressDialog(300);
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			Fragment target = progressDialog.getHostFragment();
			if (target instanceof OnDeviceConnectedListener)
			{
				if (accessPoints == null)
					((OnDeviceConnectedListener) target).onDeviceConnectFailed(device);
				else
					((OnDeviceConnectedListener) target).onDeviceConnected(device, accessPoints);
			}
		}

	}

	private List<AccessPoint> connectDevice(final Bundle args)
	{
		// Kept in a field so that onPostExecute can pass the device to either callback.
		device = args.getParcelable(deviceExtraKey);

		final Context appContext = hostContext;
		// With no host context or no device, the method returns null straight away, and
		// onPostExecute reports that as a failed connection.
		if (appContext != null && device != null)
		{
			String message = appContext.getString(R.string.onboard_choose_bulb_connecting, device.name);
			publishProgress(message);

			final Object connectionResultLock = new Object();
			// The receiver gets this task and the lock that the wait below uses.
			final BroadcastReceiver responseReceiver = new ConnectDeviceReceiver(this, connectionResultLock);
			try
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.error");
				filter.addAction("com.qualeno.lifx.onboarding.OnboardingService.wifi_complete");

				// Registering before starting the service means a quick reply cannot arrive before
				// anyone is listening.
				LocalBroadcastManager.getInstance(appContext).registerReceiver(responseReceiver, filter);

				Intent service = new Intent(appContext, OnboardingService.class)
					.setAction("com.qualeno.lifx.onboarding.OnboardingService.connect")
					.putExtra("com.qualeno.lifx.onboarding.OnboardingService.device", device);
				appContext.startService(service);

				synchronized (connectionResultLock)
				{
					// Waits at most 1000 * 60 * 2 = 120000 ms. A timeout looks the same as a
					// notify, so if nothing set accessPoints the result stays null.
					connectionResultLock.wait(1000 * 60 * 2);
				}

				// A reply with zero networks counts as a failure with
				// NoWifiNetworksAvailableException, not as success.
				if (accessPoints != null && accessPoints.isEmpty())
				{
					error = new NoWifiNetworksAvailableException();
					accessPoints = null;
				}
			}
			catch (InterruptedException exception)
			{
				error = new OnboardingException(exception);
			}
			finally
			{
				// The finally block unregisters on every path, including an interrupt.
				try
				{
					LocalBroadcastManager.getInstance(appContext).unregisterReceiver(responseReceiver);
				}
				catch (IllegalArgumentException exception)
				{
					// probably already unregistered
				}
			}
			// A non-null list overrides any error recorded during the wait.
			if (accessPoints != null)
				error = null;
			return accessPoints;
		}
		return null;
	}
}
