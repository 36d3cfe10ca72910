/*
 * Builds the remote config URL and queues a Gson request for a RemoteConfig through a shared
 * Volley queue; the single instance is reached through instance.
 */
package com.qualeno.app.list.remotecontent

import android.content.Context
import android.preference.PreferenceManager
import com.android.volley.Response
import com.qualeno.app.util.ConcurrentVolley
import com.qualeno.app.util.GsonRequest
import com.qualeno.lifx.R

class RemoteContentManager private constructor() {
    fun downloadConfigFile(context: Context) {
        // A non-empty URL stored under CONFIG_URL_KEY overrides the configUrl resource, and either
        // is used as a format string with content_id as its argument.
        val formattedUrl =
            String.format(PreferenceManager.getDefaultSharedPreferences(context).getString(CONFIG_URL_KEY, null)
                .takeUnless { it.isNullOrEmpty() } ?: context.getString(R.string.configUrl), context.getString(R.string.content_id))
        // The current time makes each request URL differ; the suffix starts with "?", so it
        // becomes the query string.
        val realUrl = formattedUrl + getQueryTimeSuffix()
        val request = GsonRequest(realUrl, RemoteConfig::class.java, null,
            Response.Listener<RemoteConfig> { response ->
            }, Response.ErrorListener { })

        ConcurrentVolley.getOrCreateRequestQueue(context.applicationContext).add(request)
    }

    companion object {
        /** Setting (default preferences) with another config URL format in place of configUrl. */
        const val CONFIG_URL_KEY = "remote_config_url"
        val instance: RemoteContentManager by lazy { Holder.instance }
        private const val remoteThemesName = "remote_themes"
        fun getQueryTimeSuffix() = "?querytime=" + System.currentTimeMillis().toString()

        /**
         * Holder defers building the instance until it is first read.
         */
        private object Holder {
            val instance = RemoteContentManager()
        }
    }
}
