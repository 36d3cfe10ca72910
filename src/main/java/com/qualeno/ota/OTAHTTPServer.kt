/*
 * Serves OTA firmware files over HTTP, reading from the otav2 folder under the app's files dir and
 * falling back to the bundled "qca4010" assets. Each successful serve tells listeners and
 * increments pendingDownloads, and clientFinishedDownload decrements it when a client is done.
 * stop() shuts the server down at once only when no download is pending. Otherwise it sets
 * desiresStopped, and the pendingDownloads setter stops the server when the count reaches zero.
 */
package com.qualeno.ota

import android.content.Context
import com.qualeno.core.util.Log
import com.qualeno.core.util.NetworkUtil
import java.io.File
import java.io.IOException
import java.io.InputStream

class OTAHTTPServer(val context: Context, port: Int = 8090, listener: OTAServerListener? = null) : NanoHTTPD(NetworkUtil.serverAddress, port), IOTAHTTPServer, NanoClientStatusNotifier {
    /**
     * Stays true until start() succeeds, and stop() sets it again.
     */
    var desiresStopped = true
    val listeners : MutableList<OTAServerListener> = when (listener) {
        null -> ArrayList<OTAServerListener>()
        else -> arrayListOf<OTAServerListener>(listener)
    }

    companion object : OTAHTTPServerFactory {
        override fun create(context: Context, port: Int, listener: OTAServerListener?): IOTAHTTPServer {
            return OTAHTTPServer(context, port, listener)
        }
    }

    init {
        // Registers this instance as the client status notifier, which delivers
        // clientFinishedDownload.
        clientStatusNotifier = this
    }

    /**
     * The setter calls super.stop directly, so desiresStopped is not changed. Both updates go
     * through synchronized(this).
     */
    var pendingDownloads = 0
        set(value) {
            field = value

            if (value == 0 && desiresStopped) {
                Log.v("Stopping server because no download is pending")
                super.stop()
            }
        }

    override fun serve(session: IHTTPSession) : Response {
        Log.d("OTA HTTP Server.serve() : " + session.uri)
        try {
            var inStream: InputStream? = null
            val baseDir = File(context.filesDir.path + "/otav2").canonicalFile
            val path = context.filesDir.path + "/otav2" + session.uri
            var file = File(path).canonicalFile
            // Canonical paths resolve ".." and symlinks, so a uri that escapes otav2 is rejected.
            // The separator suffix stops a sibling folder such as "otav2x" from matching the
            // prefix.
            if (file != baseDir && !file.path.startsWith(baseDir.path + File.separator)) {
                throw IOException("Path outside of otav2 dir : " + session.uri)
            }
            if(!file.exists()) {
                // Fall back to the firmware files bundled with the app
                Log.w("Couldn't find " + session.uri + " in otav2 dir, looking in qca4010 folder")
                // If the asset is missing, open throws IOException and the request gets the 404
                // branch.
                inStream = context.getAssets().open("qca4010" + session.uri)
            } else {
                inStream = file.inputStream()
            }
            val length = inStream!!.available().toLong()
            var response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", inStream, length)
            Log.d("Served file! Length : " + length)
            // Iterating over a copy lets listeners change the list during the callback.
            for(listener in listeners.toList()) {
                listener.serveStarted(session.headers["remote-addr"] ?: "")
            }
            // Counted only once a response exists, and matched by the decrement in
            // clientFinishedDownload.
            synchronized(this) { pendingDownloads += 1 }
            return response
        } catch(e: IOException) {
            // A failed serve is reported as an unsuccessful finish and never incremented the
            // count, so nothing is decremented.
            for(listener in listeners.toList()) {
                listener.serveFinished(false)
            }
            Log.d("Failed to serve file on path : " + session.uri)
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", null)
        }
    }

    override fun clientFinishedDownload(finished: Boolean) {
        Log.d("clientFinishedDownload with " + finished)
        for(listener in listeners.toList()) {
            listener.serveFinished(finished)
        }

        synchronized(this) { pendingDownloads -= 1 }
    }

    @Throws(IOException::class)
    override fun start() {
        Log.v("Starting server")
        super.start()
        // Set only after super.start returns, so a start that throws leaves desiresStopped true.
        desiresStopped = false
    }

    override fun stop() {
        // With downloads pending, only the flag is set, and the pendingDownloads setter stops the
        // server later.
        if (pendingDownloads == 0) {
            Log.v("Stopping server");
            super.stop()
        }
        desiresStopped = true
    }
}
