/*
 * Applies received protocol messages to a Light. handleMessageForLight first drops multi-zone zone
 * reports that come from the cloud for a light that is also reachable over LAN. It then sets the
 * light's id from the message source and dispatches on the message type. Most branches cast the
 * message to its concrete type and store payload fields as DEVICE-sourced properties under string
 * keys, while a few assign fields on the light directly or clear its firmware refresh flags. Group
 * and location names are replaced only by newer timestamps. When a gateway advertises the
 * exclusive OTA service, the optional listener is given the device id through onDeviceRequiresOTA.
 */
package com.qualeno.core.entity

import com.qualeno.core.Client
import com.qualeno.core.extensions.toFirmwareVersion
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.sim.DeviceRect
import com.qualeno.core.sim.TileUpdate
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Protocol.MessageType.*
import com.qualeno.core.structle.Tile
import com.qualeno.core.structle.Wan
import com.qualeno.core.transport.MessageListener

/**
 * This class handles received messages and routes them according to the type of the message.
 */
class MessageHandler(val groupManager: IGroupManager) : MessageListener {
    /**
     * Optional receiver of OTA notifications; while it is null, those notifications are dropped
     * without error.
     */
    var deviceRequiresOTAListener: Client.OnDeviceRequiresOTAListener? = null

    /**
     * The guard lets a message through unless all three hold: it came from the cloud, the light is
     * reachable via LAN, and its type is one of the two multi-zone zone reports. A cloud
     * LIGHT_STATE is therefore still applied even when the light is on the LAN.
     */
    override fun handleMessageForLight(message: Message, light: Light) {
        // Ignore multi-zone messages from the cloud if reachable via LAN
        if (message.sourceType != Message.SourceType.CLOUD ||
            !light.reachability.isReachableViaLAN ||
            (
                message.type != Protocol.MessageType.MULTI_ZONE_STATE_ZONE &&
                    message.type != Protocol.MessageType.MULTI_ZONE_STATE_MULTI_ZONE
                )
        ) {
            // Runs for every message that passes the guard, including types that fall into the
            // empty else branch, before any property is written.
            light.id.setTo(message.source)

            when (message.type) {
                // Any service reply marks the light as a gateway and records its port, whichever
                // service it names.
                DEVICE_STATE_SERVICE -> {
                    val msg = message as com.qualeno.core.structle.Device.StateServiceMessage
                    // set the device to a gateway
                    light.setPropertyValueForKeyFromSource(
                        msg.payload.port,
                        "gateway_port",
                        PropertySource.DEVICE,
                    )
                    light.setPropertyValueForKeyFromSource(true, "is_gateway", PropertySource.DEVICE)

                    // if OTA Service is available from the gateway, notify the listener
                    if (msg.payload.service == com.qualeno.core.structle.Device.Service.OTA_EXCLUSIVE) {
                        // Only the OTA_EXCLUSIVE service triggers the listener, and the id passed
                        // is the sender of this message.
                        onDeviceRequiresOTA(message.source)
                    }
                }
                // Zone count alone; the per-zone colours arrive through the two branches below.
                MULTI_ZONE_STATE_ZONE_COUNT -> {
                    val msg = message as MultiZone.StateZoneCountMessage
                    light.setPropertyValueForKeyFromSource(msg.payload.count, "zone_count", PropertySource.DEVICE)
                }
                MULTI_ZONE_STATE_ZONE -> {
                    val msg = message as MultiZone.StateZoneMessage
                    light.setPropertyValueForKeyFromSource(msg.payload.count, "zone_count", PropertySource.DEVICE)
                    // The zone index is part of the key, so each zone is stored as its own
                    // property, and the value pair repeats the index alongside the colour.
                    light.setPropertyValueForKeyFromSource(
                        Pair(msg.payload.index, HSBKColor(msg.payload.color)),
                        "zone_color${msg.payload.index}",
                        PropertySource.DEVICE,
                    )
                }
                MULTI_ZONE_STATE_EFFECT -> {
                    val msg = message as MultiZone.StateEffectMessage
                    light.setPropertyValueForKeyFromSource(msg.payload.settings, "running_effect_type", PropertySource.DEVICE)
                }
                MULTI_ZONE_STATE_MULTI_ZONE -> {
                    val msg = message as MultiZone.StateMultiZoneMessage
                    light.setPropertyValueForKeyFromSource(msg.payload.count, "zone_count", PropertySource.DEVICE)

                    // One message covers at most eight zones starting at index, capped at the
                    // reported zone count. Example: index 8 with count 12 gives lastZoneIndex 16,
                    // endZone 12, so zones 8 to 11 take colours 0 to 3.
                    val lastZoneIndex = msg.payload.index + 8
                    val endZone = lastZoneIndex.coerceAtMost(msg.payload.count.toInt()).toShort()
                    // ii walks the colour array from 0 while zone walks the device's zone numbers
                    // from index; if index is already at or past count, the loop does not run.
                    var ii = 0
                    for (zone in msg.payload.index until endZone) {
                        light.setPropertyValueForKeyFromSource(
                            Pair(zone.toShort(), HSBKColor(msg.payload.color[ii++])),
                            "zone_color$zone",
                            PropertySource.DEVICE,
                        )
                    }
                }
                // A single light state message writes the same name and power_state keys that the
                // separate label and power replies below also write.
                LIGHT_STATE -> {
                    val msg = message as LightDevice.StateMessage
                    light.setPropertyValueForKeyFromSource(msg.payload.label, "name", PropertySource.DEVICE)
                    light.setPropertyValueForKeyFromSource(HSBKColor(msg.payload.color), "color", PropertySource.DEVICE)
                    light.setPropertyValueForKeyFromSource(PowerState.fromLevel(msg.payload.power), "power_state", PropertySource.DEVICE, 0)
                }
                DEVICE_STATE_LABEL -> {
                    val msg = message as com.qualeno.core.structle.Device.StateLabelMessage
                    light.setPropertyValueForKeyFromSource(msg.payload.label, "name", PropertySource.DEVICE)
                }
                DEVICE_STATE_POWER -> {
                    val msg = message as com.qualeno.core.structle.Device.StatePowerMessage
                    light.setPropertyValueForKeyFromSource(PowerState.fromLevel(msg.payload.level), "power_state", PropertySource.DEVICE, 0)
                }
                DEVICE_STATE_HOST_FIRMWARE -> {
                    val msg = message as com.qualeno.core.structle.Device.StateHostFirmwareMessage
                    light.setPropertyValueForKeyFromSource(msg.payload.toFirmwareVersion(), "host_fw_version", PropertySource.DEVICE)
                    // Cleared only after the host firmware version has been stored from the reply.
                    light.needsUpdatedFirmwareVersion = false
                }
                DEVICE_STATE_WIFI_INFO -> {
                    val msg = message as com.qualeno.core.structle.Device.StateWifiInfoMessage
                    light.setPropertyValueForKeyFromSource(msg.payload.signal, "wifi_signal_strength", PropertySource.DEVICE)
                }
                DEVICE_STATE_WIFI_FIRMWARE -> {
                    val msg = message as com.qualeno.core.structle.Device.StateWifiFirmwareMessage
                    light.setPropertyValueForKeyFromSource(msg.payload.toFirmwareVersion(), "wifi_fw_version", PropertySource.DEVICE)
                    // The flag is cleared only once a wifi firmware reply has been stored.
                    light.needsUpdatedWifiVersion = false
                }
                DEVICE_STATE_VERSION -> {
                    val msg = message as com.qualeno.core.structle.Device.StateVersionMessage
                    val vendor = msg.payload.vendor
                    val product = msg.payload.product
                    val version = msg.payload.version
                    // Any other vendor and product pair is stored, including vendor 1 with a
                    // different product, such as product 3.
                    if (vendor != 1L || product != 2L) {
                        // Devices reporting vendor 1, product 2 keep their stored vendor/product/version
                        light.setPropertyValueForKeyFromSource(vendor, "vendor", PropertySource.DEVICE)
                        light.setPropertyValueForKeyFromSource(product, "product", PropertySource.DEVICE)
                        light.setPropertyValueForKeyFromSource(version, "version", PropertySource.DEVICE)
                    }
                }

                DEVICE_STATE_OWNER -> {
                    val msg = message as com.qualeno.core.structle.Device.StateOwnerMessage
                    val label = msg.payload.label
                    val owner = msg.payload.owner
                    // Unlike group and location, the owner fields are written without comparing
                    // timestamps, so an older reply can replace newer owner data.
                    light.setPropertyValueForKeyFromSource(msg.payload.updatedAt, "account_name_timestamp", PropertySource.DEVICE)
                    light.setPropertyValueForKeyFromSource(label, "account_name", PropertySource.DEVICE)
                    light.setPropertyValueForKeyFromSource(LUID(owner), "account_id", PropertySource.DEVICE)
                }

                DEVICE_STATE_GROUP -> {
                    val msg = message as com.qualeno.core.structle.Device.StateGroupMessage
                    val label = msg.payload.label
                    val group = msg.payload.group
                    val updatedAt: Long = msg.payload.updatedAt
                    // Strictly newer only. With a stored timestamp of 100, a reply stamped 100 is
                    // ignored and one stamped 101 writes all three fields. The timestamp is
                    // written first.
                    if (updatedAt > light.groupNameTimestamp) {
                        light.setPropertyValueForKeyFromSource(updatedAt, "group_name_timestamp", PropertySource.DEVICE)
                        light.setPropertyValueForKeyFromSource(label, "group_name", PropertySource.DEVICE)
                        light.setPropertyValueForKeyFromSource(LUID(group), "group_id", PropertySource.DEVICE)
                    }
                }

                DEVICE_STATE_LOCATION -> {
                    val msg = message as com.qualeno.core.structle.Device.StateLocationMessage
                    val label = msg.payload.label
                    val location = msg.payload.location
                    val updatedAt = msg.payload.updatedAt
                    // Same newer-timestamp rule as the group branch, applied against the light's
                    // location timestamp.
                    if (updatedAt > light.locationNameTimestamp) {
                        light.setPropertyValueForKeyFromSource(updatedAt, "location_name_timestamp", PropertySource.DEVICE)
                        light.setPropertyValueForKeyFromSource(label, "location_name", PropertySource.DEVICE)
                        light.setPropertyValueForKeyFromSource(LUID(location), "location_id", PropertySource.DEVICE)
                    }
                }

                WAN_STATE -> {
                    val msg = message as Wan.StateMessage?
                    val status = msg!!.payload.status
                    light.setPropertyValueForKeyFromSource(status, "wan_status", PropertySource.DEVICE)
                }
                WAN_STATE_AUTH_KEY -> {
                    val msg = message as Wan.StateAuthKeyMessage?
                    val key = msg!!.payload.key
                    // The raw key bytes are stored as a hex string rather than as a byte array.
                    light.setPropertyValueForKeyFromSource(LUID.bytesToHex(key), "wan_auth_key", PropertySource.DEVICE)
                }
                WAN_STATE_HOST -> {
                    val msg = message as Wan.StateHostMessage?
                    val host = msg!!.payload.host
                    light.setPropertyValueForKeyFromSource(host, "wan_host", PropertySource.DEVICE)
                }
                LIGHT_STATE_INFRARED -> {
                    val msg = message as com.qualeno.core.structle.LightDevice.StateInfraredMessage?
                    val brightness = msg!!.payload.brightness
                    light.setPropertyValueForKeyFromSource(brightness, "infrared_brightness", PropertySource.DEVICE)
                }

                // Device info is assigned straight to the light instead of going through
                // setPropertyValueForKeyFromSource with a source.
                DEVICE_STATE_INFO -> light.deviceInfo = (message as com.qualeno.core.structle.Device.StateInfoMessage).payload
                TILE_STATE_DEVICE_CHAIN -> {
                    // This branch casts the payload, not the message, unlike most branches above.
                    val msg = message.payload as Tile.StateDeviceChain
                    // Uses the smaller of the reported count and the list size, so the slice stays
                    // in range. A count of 5 with 16 entries keeps 5; a count of 20 with 16
                    // entries keeps 16.
                    val chainLength = minOf(msg.totalCount.toInt(), msg.tileDevices.size)
                    // Each tile is converted with its position in the chain, and the resulting
                    // list replaces the previous chain entirely.
                    light.deviceChain = msg.tileDevices.slice(0 until chainLength).mapIndexed { i, tileDevice ->
                        MultiZoneDevice().mapValues(i, tileDevice)
                    }

                    // Called after deviceChain is replaced, so the frame buffer check sees the new
                    // chain.
                    light.validateDeviceFrameBuffers()
                }

                TILE_STATE64 -> {
                    val msg = message.payload as Tile.State64
                    val tileIndex = msg.tileIndex
                    // A zero-width rect is skipped, which also keeps the division by width below
                    // from dividing by zero.
                    if (msg.rect.width.toInt() != 0) {
                        // Height is derived from a 64-colour block. A width of 8 gives a height of
                        // 8, and a width of 16 gives a height of 4. The key combines the tile
                        // index and the frame buffer index.
                        light.setPropertyValueForKeyFromSource(
                            TileUpdate(
                                tileIndex = tileIndex.toInt(),
                                length = 1,
                                fbIndex = msg.rect.fbIndex.toInt(),
                                rect = DeviceRect(msg.rect.x.toInt(), msg.rect.y.toInt(), msg.rect.width.toInt(), 64 / msg.rect.width),
                                colors = msg.colors,
                            ),
                            Light.createDeviceChainColorKey(tileIndex.toInt(), msg.rect.fbIndex.toInt()),
                            PropertySource.DEVICE,
                        )
                    }
                }
                TILE_STATE_EFFECT -> {
                    val msg = message as Tile.StateEffectMessage
                    // Tile effects use a separate key from the multi-zone running_effect_type, so
                    // the two never overwrite each other.
                    light.setPropertyValueForKeyFromSource(msg.payload.settings, "running_effect_type_tile", PropertySource.DEVICE)
                }
                else -> {}
            }
        }
    }

    /**
     * Forwards to the listener if one is set; otherwise it does nothing.
     */
    private fun onDeviceRequiresOTA(deviceId: LUID) {
        deviceRequiresOTAListener?.onDeviceRequiresOTA(deviceId)
    }
}
