/*
 * Unregisters the Wi-Fi connection receiver when the Rx subscription this Cancellable is attached
 * to is cancelled.
 */
package com.qualeno.app.onboarding

import com.qualeno.app.util.WifiConnectionReceiver
import io.reactivex.functions.Cancellable

class ConnectToNetworkCancellable(private val receiver: WifiConnectionReceiver) : Cancellable {
    override fun cancel() {
        receiver.unregister()
    }
}
