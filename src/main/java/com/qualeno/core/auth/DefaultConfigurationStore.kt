/*
 * Keeps cloud configuration and per-user data in memory for the lifetime of one object. The
 * endpoint and broker host come from the constructor. Credentials and the device, scene, schedule
 * and theme strings start as null, and each store call replaces them. Nothing is written
 * elsewhere, so a new instance begins empty.
 */
package com.qualeno.core.auth

class DefaultConfigurationStore(private val endpoint: String, private val brokerHost: String) :
  CloudConfigurationStore {

  private var mCredentials: TokenCredentials? = null
  private var mDevices: String? = null
  private var mScenes: String? = null
  private var mSchedules: String? = null
  private var mThemes: String? = null

  override fun getEndpoint() = endpoint

  override fun getBrokerHost() = brokerHost

  /**
   * The port is not a constructor argument, and this store always reports the companion's default.
   */
  override fun getBrokerPort() = defaultBrokerPort

  override fun storeCredentials(credentials: TokenCredentials): Boolean {
    // Every store and delete in this class succeeds unconditionally, so the returned Boolean is
    // always true.
    mCredentials = credentials; return true
  }

  override fun deleteCredentials(): Boolean {
    mCredentials = null; return true
  }

  override fun retrieveCredentials() = mCredentials

  override fun retrieveUserDevices() = mDevices

  override fun storeUserDevices(userDevices: String): Boolean {
    mDevices = userDevices
    return true
  }

  override fun retrieveUserScenes(): String? = mScenes

  override fun retrieveUserSchedules(): String? = mSchedules

  override fun retrieveUserThemes(): String? = mThemes

  /**
   * Unlike the other setters, this one accepts null, which clears the stored themes.
   */
  override fun storeUserThemes(mThemes: String?): Boolean {
    this.mThemes = mThemes
    return true
  }

  override fun storeUserScenes(scenes: String): Boolean {
    mScenes = scenes
    return true
  }

  override fun storeUserSchedules(schedules: String): Boolean {
    mSchedules = schedules
    return true
  }

  override fun getUserAgent() = "Java Http Client"

  override fun getKeyStorePath() = KEY_STORE_PATH

  companion object {
    private val KEY_STORE_PATH = "./key_store"

    /**
     * These are key names for configuration entries, and nothing in this class reads them.
     */
    val cloudTypeKey = "cloud_type"
    val cloudEndpointKey = "cloud_endpoint"
    val brokerHostKey = "broker_host"
    val brokerPortKey = "broker_port"
    val httpAPIEndpointKey = "http_api_endpoint"
    val nestEndpointKey = "nest_endpoint"

    val defaultCloudEndpoint = "https://cloud.service.example"
    val defaultBrokerHost = "v2.broker.service.example"
    val defaultBrokerPort = 56700
    val defaultHttpApiEndpoint = "https://api.service.example"
    val defaultNestEndpoint = "https://nest-control.service.example/webview/v1"
  }
}
