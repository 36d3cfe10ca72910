/*
 * Starts an HTTP firmware update on one light by sending an echo request whose payload holds a
 * start command, this host's address, a port and a firmware path, then waits for the echo
 * response. getFileName builds that path from the light's firmware id, vendor and product, and
 * create runs the send once for the single target.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.NetworkUtil

import io.reactivex.Flowable

class TriggerHTTPOTACommand(
        val target: Light,
        val downgrade: Boolean = false,
        val serverPort: Int = 8090,
        val acknowledge: Boolean = false,
        val requireResponse: Boolean = false
) : ReactiveCommand() {

    companion object {
        // Echo payload: NUL-terminated command, local host address, port and firmware file name
        fun createFirmwareDownloadMessage(port: Int, fileName: String): Device.EchoRequestMessage {
            val echoRequest = Device.EchoRequest(("start_ota_upgrade" + '\u0000' +
                    NetworkUtil.getLocalHostAddress() + '\u0000' +
                    port + '\u0000' +
                    fileName + '\u0000'
                    ).toByteArray())
            return Device.EchoRequestMessage(echoRequest)
        }
    }

    /**
     * The file name is computed at call time from the light's current vendor, product and firmware
     * versions.
     */
    private fun triggerOTA(light: Light) = light.send(createFirmwareDownloadMessage(serverPort, getFileName(light)), Protocol.MessageType.DEVICE_ECHO_RESPONSE, Device.EchoResponse::class.java, acknowledge = acknowledge, requireResponse = requireResponse)

    fun getFileName(light: Light): String {
        val targetId = DeviceCapabilities.firmwareId(light.vendorId, light.productId, light.hostFirmwareVersion, light.wifiFirmwareVersion)
        // For example firmware id 5, vendor 1 and product 22 give 5/1_22.bin.
        val name = "$targetId/${light.vendorId}_${light.productId}.bin"
        // The prefix goes in front of the whole path, so a downgrade of the example above asks for
        // old5/1_22.bin.
        return if (downgrade) "old$name" else name
    }

    override fun create(): Flowable<ObservableResult> {
        return triggerOTA(target).toFlowable()
    }
}
