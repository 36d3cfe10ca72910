/*
 * Relays over-the-air firmware update broadcasts to in-process receivers and records each start,
 * finish and per-light upgrade as an analytics event. For each incoming intent it first collects
 * the mesh and Wi-Fi firmware extras into one event map. It then rebroadcasts the unchanged intent
 * through LocalBroadcastManager and picks the event by the intent's action.
 */
package com.qualeno.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.app.LifxApplication;
import com.qualeno.core.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OTABroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Analytics analytics = LifxApplication.getAnalytics(context);

		// These firmware fields are read for every action. getStringExtra gives null for a missing
		// extra and HashMap keeps null values, so all four keys are present even when the sender
		// omitted them.
		Map<String,Object> eventMap = new HashMap<String,Object>();
		eventMap.put("fromMeshFirmware", intent.getStringExtra("fromMeshFirmware"));
		eventMap.put("toMeshFirmware", intent.getStringExtra("toMeshFirmware"));
		eventMap.put("fromWifiFirmware", intent.getStringExtra("fromWifiFirmware"));
		eventMap.put("toWifiFirmware", intent.getStringExtra("toWifiFirmware"));

		// The intent is forwarded locally before any action check, so in-app listeners get every
		// broadcast, including actions that match no case below.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		switch(intent.getAction())
		{
			case "com.qualeno.ota.LIFX_OTA_START":
				Log.d("Received OTA START!");
				analytics.track("OTA Start", eventMap);
				break;
			case "com.qualeno.ota.LIFX_OTA_FINISH":
				Log.d("Received OTA FINISH!");
				// Finish is tracked with no properties; the firmware map built above is not sent.
				analytics.track("OTA Finish");
				break;
			case "com.qualeno.ota.LIFX_OTA_LIGHT_UPGRADE":
				Log.d("Received OTA LIGHT UPGRADE!");
				// Adds product, vendor, checksum, size and base address extras on top of the
				// firmware fields; the extras are read with an "Id" suffix but stored under "ID"
				// keys.
				eventMap.put("fromMeshProductID", intent.getStringExtra("fromMeshProductId"));
				eventMap.put("toMeshProductID", intent.getStringExtra("toMeshProductId"));
				eventMap.put("fromWifiProductID", intent.getStringExtra("fromWifiProductId"));
				eventMap.put("toWifiProductID", intent.getStringExtra("toWifiProductId"));
				eventMap.put("fromMeshVendorID", intent.getStringExtra("fromMeshVendorId"));
				eventMap.put("toMeshVendorID", intent.getStringExtra("toMeshVendorId"));
				eventMap.put("fromWifiVendorID", intent.getStringExtra("fromWifiVendorId"));
				eventMap.put("toWifiVendorID", intent.getStringExtra("toWifiVendorId"));
				eventMap.put("fromMeshCRC32", intent.getStringExtra("fromMeshCRC32"));
				eventMap.put("toMeshCRC32", intent.getStringExtra("toMeshCRC32"));
				eventMap.put("fromWifiCRC32", intent.getStringExtra("fromWifiCRC32"));
				eventMap.put("toWifiCRC32", intent.getStringExtra("toWifiCRC32"));
				eventMap.put("fromMeshSize", intent.getStringExtra("fromMeshSize"));
				eventMap.put("toMeshSize", intent.getStringExtra("toMeshSize"));
				eventMap.put("fromWifiSize", intent.getStringExtra("fromWifiSize"));
				eventMap.put("toWifiSize", intent.getStringExtra("toWifiSize"));
				eventMap.put("fromMeshBaseAddr", intent.getStringExtra("fromMeshBaseAddr"));
				eventMap.put("toMeshBaseAddr", intent.getStringExtra("toMeshBaseAddr"));
				eventMap.put("fromWifiBaseAddr", intent.getStringExtra("fromWifiBaseAddr"));
				eventMap.put("toWifiBaseAddr", intent.getStringExtra("toWifiBaseAddr"));

				analytics.track("OTA Light Upgrade", eventMap);
				break;
		}
	}
}
