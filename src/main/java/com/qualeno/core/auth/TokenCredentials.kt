/*
 * Gson model of the credentials returned by the cloud, mapping JSON keys onto properties. Its
 * lateinit fields throw on read if their key was missing.
 */
package com.qualeno.core.auth

import com.google.gson.annotations.SerializedName

class TokenCredentials {
  @SerializedName("lifx_access_token")
  lateinit var token: String

  @SerializedName("email")
  lateinit var email: String

  @SerializedName("uuid")
  @get:JvmName("getUUID")
  lateinit var uuid: String

  @SerializedName("updated_at")
  var updatedAt: Long? = null

  @SerializedName("created_at")
  var createdAt: Long? = null

  @SerializedName("newer_tos_available")
  var newerTOSAvailable: Boolean? = null
}
