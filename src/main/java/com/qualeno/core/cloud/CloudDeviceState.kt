/*
 * Gson model of a device's reported state. Fields missing from the JSON keep these defaults: not
 * connected, power "unknown", and zero brightness and last-seen time. The lateinit fields stay
 * unset.
 */
package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName

class CloudDeviceState {

  fun isConnected() = mConnected

  /**
   * Lets callers check label before reading it, since reading an unset lateinit property throws.
   */
  fun labelIsInit() = this::label.isInitialized

  @SerializedName("connected")
  var mConnected = false

  @SerializedName("power")
  var power = "unknown"

  @SerializedName("zones")
  var zones: CloudZones? = null

  @SerializedName("brightness")
  var brightness: Float = 0f

  @SerializedName("color")
  lateinit var color: CloudDeviceColor

  @SerializedName("last_seen_at")
  var lastSeenAt: Long = 0L

  @SerializedName("firmware")
  lateinit var firmware: CloudFirmwareCollection

  @SerializedName("label")
  lateinit var label: String

  @SerializedName("location")
  lateinit var location: CloudGroup

  @SerializedName("group")
  lateinit var group: CloudGroup

  @SerializedName("owner")
  lateinit var owner: CloudGroup

  @SerializedName("device")
  lateinit var productInfo: CloudProductInfo
}
