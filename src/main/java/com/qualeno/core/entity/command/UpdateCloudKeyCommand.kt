package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Wan
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.ByteUtil

import io.reactivex.Flowable

/**
 * Command used to update the cloud key of a
 * [Light]
 *
 * @constructor
 * @param light - [Light] to update
 * @param cloudKey - Cloud key to update
 * @param acknowledge - Flag indicating if acknowledgement is required
 * @param requireResponse - Flag indicating a [StateMessage] is required in response to the set message
 * submitted
 * */
internal class UpdateCloudKeyCommand(val light: Light,
                            val cloudKey: String,
                            val acknowledge: Boolean = true,
                            val requireResponse: Boolean = false) : ReactiveCommand() {

    /**
     * Create command
     *
     * @return [Flowable]
     */
    override fun create(): Flowable<ObservableResult> {

        // The cloud key arrives as a String and goes through ByteUtil.convertHexStringToByteArray.
        // The message carries the bytes that call returns, not the text.
        val message = Wan.SetAuthKeyMessage(Wan.SetAuthKey(ByteUtil.convertHexStringToByteArray(cloudKey)))

        // The reply is matched on WAN_STATE_AUTH_KEY with StateAuthKey as its class.
        // Acknowledgement defaults to true.
        return light.send(message, Protocol.MessageType.WAN_STATE_AUTH_KEY, Wan.StateAuthKey::class.java, acknowledge,
                requireResponse).toFlowable()
    }

    /**
     * Prints details of the command.
     *
     * @return [String]
     */
    override fun toString(): String {
        return kotlin.String.format("Setting %s - DeviceID: %s, %s: %s", "Cloud Key", light.id, "Cloud Key", "$cloudKey")
    }
}
