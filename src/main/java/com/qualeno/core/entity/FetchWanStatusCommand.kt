/*
 * Queries a light's WAN state, auth key and host with three separate Get requests and merges the
 * replies into one Flowable through parallelize.
 */
package com.qualeno.core.entity

import com.qualeno.core.entity.command.ReactiveCommand
import com.qualeno.core.extensions.parallelize
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Wan
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable
import io.reactivex.Single

internal class FetchWanStatusCommand(val light: Light) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // All three Singles are built before parallelize combines them, so one command yields
        // three results.
        return listOf(sendWanStateRequest(), sendWanAuthKeyRequest(), sendWanHostRequest()).parallelize()
    }

    internal fun sendWanStateRequest(): Single<ObservableResult> {
        // Each request names the reply type and class it expects, here WAN_STATE with Wan.State,
        // and passes the same false and true flags as the other two requests.
        return light.send(Wan.GetMessage(Wan.Get()), Protocol.MessageType.WAN_STATE, Wan.State::class.java, false, true)
    }

    internal fun sendWanAuthKeyRequest(): Single<ObservableResult> {
        return light.send(Wan.GetAuthKeyMessage(Wan.GetAuthKey()), Protocol.MessageType.WAN_STATE_AUTH_KEY, Wan.StateAuthKey::class.java, false, true)
    }

    internal fun sendWanHostRequest(): Single<ObservableResult> {
        return light.send(Wan.GetHostMessage(Wan.GetHost()), Protocol.MessageType.WAN_STATE_HOST, Wan.StateHost::class.java, false, true)
    }
}
