package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName

/**
 * Filled by Gson. The JSON key shard_host maps to brokerHost. registeredAt stays 0 when absent.
 */
class CloudDeviceInfo {

  @SerializedName("luid")
  lateinit var luid: String

  @SerializedName("shard_host")
  lateinit var brokerHost: String

  @SerializedName("registered_at")
  var registeredAt: Long = 0L

  @SerializedName("serial_number")
  lateinit var serialNumber: String

  // When set, indicates the device's UDP address.
  @SerializedName("udpAddress")
  var udpAddress: String? = null

  // When set, indicates device state.
  @SerializedName("state")
  var state: CloudDeviceState? = null
}
