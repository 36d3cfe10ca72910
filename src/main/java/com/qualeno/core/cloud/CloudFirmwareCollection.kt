/*
 * Gson model grouping a device's host and wifi firmware entries.
 */
package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName

class CloudFirmwareCollection {

  @SerializedName("host")
  lateinit var host: CloudFirmware

  @SerializedName("wifi")
  lateinit var wifi: CloudFirmware
}
