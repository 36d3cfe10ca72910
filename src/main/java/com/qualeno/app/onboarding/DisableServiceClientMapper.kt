/*
 * Turns off the bound service's client and reports the outcome through the Completable emitter
 * given at construction.
 */
package com.qualeno.app.onboarding

import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ServiceBindInfo
import io.reactivex.CompletableEmitter
import io.reactivex.functions.Function

class DisableServiceClientMapper(private val emitter: CompletableEmitter) : Function<ServiceBindInfo<out LifxService>, Unit> {
    override fun apply(t: ServiceBindInfo<out LifxService>) {
        disableServiceClient(t)
    }

    fun disableServiceClient(serviceInfo: ServiceBindInfo<out LifxService>) {
        val client = serviceInfo.value?.client

        if (client != null) {
            // Networking is disabled before disconnecting, and completion is signalled only after
            // both calls return.
            client.setNetworkEnabled(false)
            client.disconnect()
            emitter.onComplete()
        } else {
            // A bind result with no service or no client fails the emitter rather than throwing.
            emitter.onError(IllegalStateException())
        }
    }
}
