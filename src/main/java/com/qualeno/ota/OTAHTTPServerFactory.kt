/*
 * Creates OTA HTTP servers, defaulting to port 8090 and no listener.
 */
package com.qualeno.ota

import android.content.Context

interface OTAHTTPServerFactory {
    fun create(context: Context, port: Int = 8090, listener: OTAServerListener? = null): IOTAHTTPServer
}
