/*
 * Fetches remote promotion content for the signed-in user and hands it to waiting listeners. A
 * request registers the listener, then runs a GET on a new thread if credentials are stored. The
 * response is parsed into RemoteModule objects with Gson and applied on the main looper. There the
 * cached list is replaced, and every queued listener is notified once and then dropped.
 */
package com.qualeno.core.cloud

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.qualeno.core.cloud.remotecontent.RemoteModule
import com.qualeno.core.util.Log
import com.qualeno.core.util.thread.Handler
import com.qualeno.core.util.thread.Looper

class CloudContentManager(val mRequestManager: com.qualeno.core.cloud.CloudRequestManager) :
  ICloudContentManager {

  interface CloudContentListener {
    fun cloudContentUpdated()
  }

  val listeners = mutableListOf<CloudContentListener>()

  /**
   * Empty until the first successful fetch, and the no-argument getRemoteContent() only returns
   * this cache without requesting anything.
   */
  private var remoteContent: List<RemoteModule> = listOf<RemoteModule>()

  override fun getRemoteContent(): List<RemoteModule> = remoteContent


  fun setRemoteContent(remoteContent: List<RemoteModule>) {
    this.remoteContent = remoteContent
  }

  override fun getRemoteContent(listener: com.qualeno.core.cloud.CloudContentManager.CloudContentListener) {
    // The listener is queued even when there are no credentials, so it waits for a later
    // successful fetch.
    listeners.add(listener)
    if (mRequestManager.getCloudConfiguration().retrieveCredentials() != null) {
      val token = mRequestManager.getCloudConfiguration().retrieveCredentials().token
      Thread {
        mRequestManager.makeRequest("GET", "promotions/v1", null, token,
                                    object : CloudRequestManager.ResponseHandler() {
                                      override fun onParse(responseObject: String) {
                                        Log.d("Scene Response: %s", responseObject)
                                        try {
                                          val remoteModulesArray = Gson().fromJson(
                                            responseObject, Array<com.qualeno.core.cloud.remotecontent.RemoteModule>::class.java)

                                          // Caching, notifying and clearing run in one posted
                                          // block, so every listener queued before it runs is
                                          // called once.
                                          Handler(Looper.getMainLooper()).post {
                                            setRemoteContent(remoteModulesArray.toList())
                                            listeners.forEach {
                                              it.cloudContentUpdated()
                                            }
                                            listeners.clear()
                                          }
                                        } catch (e: JsonParseException) {
                                          // When parsing fails, nothing is posted: the cache stays
                                          // unchanged and queued listeners keep waiting.
                                          e.printStackTrace()
                                        }
                                      }

                                      override fun onComplete(o: Any?, e: CloudError?) {
                                      }
                                    })
      }.start()
    }
  }
}
