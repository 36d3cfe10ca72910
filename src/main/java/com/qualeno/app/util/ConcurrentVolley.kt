/*
 * Holds one lazily built Volley RequestQueue for the whole process.
 */
package com.qualeno.app.util

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The app's one Volley request queue, made on first use from any thread.
 */
object ConcurrentVolley {
    private var requestQueue: RequestQueue? = null

    /**
     * Synchronized so two first callers cannot each build a queue; later calls return the stored
     * one.
     */
    @JvmStatic
    @Synchronized
    fun getOrCreateRequestQueue(context: Context): RequestQueue =
            requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
}
