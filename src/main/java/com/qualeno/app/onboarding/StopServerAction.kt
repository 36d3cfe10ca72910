/*
 * An Action that calls stop on the IOTAHTTPServer passed to its constructor.
 */
package com.qualeno.app.onboarding

import com.qualeno.ota.IOTAHTTPServer
import io.reactivex.functions.Action

class StopServerAction(private val server: IOTAHTTPServer) : Action {

    override fun run() {
        server.stop()
    }

}
