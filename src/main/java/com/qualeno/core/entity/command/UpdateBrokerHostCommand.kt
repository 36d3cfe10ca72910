package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Wan
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

/**
 * Command used to update the broker host of a [Light]
 *
 * @constructor
 * @param light - [Light] to update
 * @param brokerHost - Host to update to
 * @param acknowledge - Flag indicating if acknowledgement is required
 * @param requireResponse - Flag indicating a [StateMessage] is required in response to the set message
 * submitted
 *
 * @property light - [Light] to update
 * @property brokerHost - Host to update to
 * @property acknowledge - Flag indicating if acknowledgement is required
 * @property requireResponse - Flag indicating a [StateMessage] is required in response to the set message
 * submitted
 */
internal class UpdateBrokerHostCommand(val light: Light,
                              val brokerHost: String,
                              val acknowledge: Boolean = true,
                              val requireResponse: Boolean = false) : ReactiveCommand() {

    /**
     * Create command
     *
     * @return [Flowable] of type [ObservableResult]
     */
    override fun create(): Flowable<ObservableResult> {

        // The host string goes into the message exactly as given.
        val message = Wan.SetHostMessage(Wan.SetHost(brokerHost, false))

        // The reply is expected as a StateHostMessage of type WAN_STATE_HOST. Unlike the
        // brightness command, acknowledgement defaults to true here.
        return light.send(message, Protocol.MessageType.WAN_STATE_HOST, Wan.StateHostMessage::class.java, acknowledge,
                requireResponse).toFlowable()
    }

    /**
     * Prints details of the command
     *
     * @return [String]
     */
    override fun toString(): String {
        return kotlin.String.format("Setting %s - DeviceID: %s, %s: %s", "Shard Host", light.id, "Cloud Key", "$brokerHost")
    }
}
