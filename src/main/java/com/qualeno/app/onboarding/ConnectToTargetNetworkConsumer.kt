/*
 * Runs when the target-network connection step is subscribed to and writes a fixed step name
 * through the processor's log; the received Disposable is not stored.
 */
package com.qualeno.app.onboarding

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class ConnectToTargetNetworkConsumer(private val ssid: String,
                                     private val processor: ReactiveOnboardingProcessor,
                                     private val target: OnboardingTarget)
    : Consumer<Disposable> {

    override fun accept(t: Disposable) {
        onConnecting(t)
    }

    fun onConnecting(disposable: Disposable) {
        processor.log("connectToTargetNetwork")
    }

}
