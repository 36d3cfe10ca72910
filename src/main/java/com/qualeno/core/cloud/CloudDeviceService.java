/*
 * Fetches the user's cloud devices over HTTP, parses the JSON list with Gson, and passes the
 * result both to a per-call callback and to registered listeners. A successful getDevices parses
 * the response and posts the list to a handler bound to the main looper. It then calls the
 * callback directly, so listeners receive the list later, from the main looper. The listener list
 * is guarded by the service's own monitor, which add, remove and the handler's dispatch loop all
 * lock. Cached states come from the configuration store, not the network, and go through the same
 * parser.
 */
package com.qualeno.core.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;
import com.qualeno.core.util.thread.Message;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CloudDeviceService
{

	public CloudDeviceService(CloudConfigurationStore cloudConfigStore, CloudRequestManager.InvalidAuthTokenListener invalidAuthTokenListener)
	{
		this.mCloudConfigurationStore = cloudConfigStore;
		this.requestManager = new CloudRequestManager(cloudConfigStore, invalidAuthTokenListener);
	}

	public synchronized void addListener(CloudDeviceStateListener listener)
	{
		mListeners.add(listener);
	}

	public synchronized void removeListener(CloudDeviceStateListener listener)
	{
		mListeners.remove(listener);
	}

	public void getDevices(String userAuthToken, final CloudDeviceStateCallback callback)
	{
		requestManager.makeRequest("GET", "devices/v2", null, userAuthToken,new CloudRequestCallback()
		{
			@Override
			public void onSuccess(String response)
			{
				List<CloudDeviceInfo> deviceStates = parseDeviceStates(response);
				mHandler.obtainMessage(CLOUD_DEVICE_STATES_RECEIVED, deviceStates).sendToTarget();
				callback.onSuccess(deviceStates);
			}

			@Override
			public void onError(int statusCode, String errorResponseBody)
			{
				callback.onError(statusCode, errorResponseBody);
			}
		});
	}

	public List<CloudDeviceInfo> getCachedDeviceStates()
	{
		// When nothing is stored, an empty list is returned. A stored string is parsed exactly
		// like a network response.
		String jsonString = mCloudConfigurationStore.retrieveUserDevices();
		if(jsonString != null)
		{
			return parseDeviceStates(jsonString);
		}
		else
			return new ArrayList<>();
	}

	final List<CloudDeviceInfo> parseDeviceStates(String jsonResponse)
	{
		Log.d("%s", jsonResponse);

		// The anonymous TypeToken subclass keeps the List element type that erasure would drop, so
		// Gson builds CloudDeviceInfo objects rather than generic maps.
		Type collectionType = new TypeToken<List<CloudDeviceInfo>>() {}.getType();
		Gson gson = new Gson();
		return gson.fromJson(jsonResponse, collectionType);
	}

	final ArrayList<CloudDeviceStateListener> mListeners = new ArrayList<CloudDeviceStateListener>();
	final CloudConfigurationStore mCloudConfigurationStore;
	private final CloudRequestManager requestManager;
	final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message message)
		{
			switch(message.what)
			{
				case CLOUD_DEVICE_STATES_RECEIVED:
					// This uses the same lock as addListener and removeListener, so the list
					// cannot change while it is iterated; a change during iteration would throw
					// ConcurrentModificationException.
					synchronized(CloudDeviceService.this)
					{
						for (CloudDeviceStateListener listener : mListeners)
							listener.onDeviceStatesReceived((List<CloudDeviceInfo>)message.obj);
					}
					break;
			}
		}
	};

	/**
	 * This is the only message code the handler acts on; messages with any other code are ignored.
	 */
	private static final int CLOUD_DEVICE_STATES_RECEIVED = 1;

	/**
	 * A device record that Gson fills by field, with each field's JSON name given by its
	 * SerializedName annotation.
	 */
	public class CloudDeviceState
	{
		public CloudProductInfo getProductInfo()
		{
			return mProductInfo;
		}

		public String getLabel()
		{
			return mLabel;
		}

		public Boolean isConnected()
		{
			// A missing or null "connected" value reads as false, while the other getters return
			// null for absent fields.
			return mConnected == null ? false : mConnected;
		}

		public Float getBrightness()
		{
			return mBrightness;
		}

		public CloudDeviceColor getColor()
		{
			return mColor;
		}

		public String getPower()
		{
			return mPower;
		}

		public CloudGroup getGroup()
		{
			return mGroup;
		}

		public CloudGroup getLocation()
		{
			return mLocation;
		}

		public CloudGroup getOwner()
		{
			return mOwner;
		}

		public CloudFirmwareCollection getFirmware()
		{
			return mFirmware;
		}

		public Long getLastSeenAt()
		{
			return mLastSeenAt;
		}

		@SerializedName("last_seen_at")
		private Long mLastSeenAt;

		@SerializedName("device")
		private CloudProductInfo mProductInfo;

		@SerializedName("firmware")
		private CloudFirmwareCollection mFirmware;

		@SerializedName("label")
		private String mLabel;

		@SerializedName("connected")
		private Boolean mConnected;

		@SerializedName("brightness")
		private Float mBrightness;

		@SerializedName("color")
		private CloudDeviceColor mColor;

		@SerializedName("power")
		private String mPower;

		@SerializedName("group")
		private CloudGroup mGroup;

		@SerializedName("location")
		private CloudGroup mLocation;

		@SerializedName("owner")
		private CloudGroup mOwner;
	}
}
