/*
 * Extracts the bound service's client from a bind result for use in an Rx map step; a result with
 * no service or no client throws IllegalStateException instead.
 */
package com.qualeno.app.onboarding

import com.qualeno.core.Client
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ServiceBindInfo
import io.reactivex.functions.Function

object BindClientMapper : Function<ServiceBindInfo<out LifxService>, Client> {
    override fun apply(t: ServiceBindInfo<out LifxService>): Client {
        return toClient(t)
    }

    fun toClient(info: ServiceBindInfo<out LifxService>): Client {
        return info.value?.client ?: throw IllegalStateException()
    }
}
