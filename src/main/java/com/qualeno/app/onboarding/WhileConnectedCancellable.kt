/*
 * Unregisters the Wi-Fi connection receiver when the subscription holding this Cancellable is
 * disposed.
 */
package com.qualeno.app.onboarding

import com.qualeno.app.util.WifiConnectionReceiver
import io.reactivex.functions.Cancellable

class WhileConnectedCancellable(private val receiver: WifiConnectionReceiver) : Cancellable {

    override fun cancel() {
        receiver.unregister()
    }

}
