/*
 * Simulates a multi-tile light that answers protocol messages sent to its own id or to broadcast.
 * The init block subscribes to the incoming stream and dispatches on message type. Query types are
 * answered from the label, location, group and owner fields and from the SimDevice frame buffers.
 * Set types change those fields or the frame buffers, and every reply goes back through
 * sendAsResponseOf to the sender's address. Writes to frame buffer 0 are animated:
 * interpolateRectangle blends a source snapshot toward a target array on each tick of the shared
 * updateInterval. Writes to any other frame buffer are applied at once through setRectangle.
 */
package com.qualeno.core.sim

import com.qualeno.core.entity.LUID
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Tile
import com.qualeno.core.transport.rx.ITransport
import com.qualeno.core.transport.rx.SourcedMessage
import com.qualeno.core.transport.rx.TargetedMessage
import com.qualeno.core.util.Log
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Message handling starts inside the constructor, so the messages stream is subscribed as soon as
 * the object exists. frameBufferDepth is passed to every SimDevice and also serves as the
 * exclusive upper bound that every tile command checks its fbIndex against.
 */
class SimLight(
    val id: LUID,
    deviceCount: Int,
    deviceWidth: Int,
    deviceHeight: Int,
    val frameBufferDepth: Int,
    val transport: ITransport,
    messages: Flowable<SourcedMessage>
) {
    /**
     * The array position passed as i is the tile index that all tile commands address. devices[0]
     * alone supplies the color and power reported by LIGHT_GET and by the LIGHT_SET_COLOR reply.
     */
    val devices = Array(deviceCount, {i -> SimDevice(i, deviceWidth, deviceHeight, frameBufferDepth)})
    /**
     * Reported in every LightDevice.State reply and replaced by DEVICE_SET_LABEL.
     */
    var label: String = "SimLight"
    /**
     * The location id, label and timestamp are always written together by DEVICE_SET_LOCATION and
     * read together by DEVICE_GET_LOCATION. Until a set arrives, the reply carries the default id,
     * an empty label and a timestamp of 0.
     */
    var location = LUID.DEFAULT_LOCATION_ID
    var locationLabel = ""
    var locationUpdatedAt = 0L
    /**
     * Same triple pattern as location, kept by DEVICE_SET_GROUP and DEVICE_GET_GROUP.
     */
    var group = LUID.DEFAULT_GROUP_ID
    var groupLabel = ""
    var groupUpdatedAt = 0L
    /**
     * Same triple pattern again, kept by DEVICE_SET_OWNER and DEVICE_GET_OWNER.
     */
    var owner = LUID.DEFAULT_USER_ID
    var ownerLabel = ""
    var ownerUpdatedAt = 0L

    /**
     * Holds only the message subscription made in init. The animation subscriptions started inside
     * the handlers are not added here.
     */
    val disposables = CompositeDisposable()

    /**
     * The handler runs on whatever thread the messages stream emits on. Animation ticks write
     * frame buffer 0 from the computation scheduler, so a device's buffers can be touched from
     * both threads.
     */
    init {
        // Only an onNext consumer is passed. In RxJava 2, an exception thrown inside this handler
        // (a failed payload cast, for example) therefore ends the subscription and goes to the
        // global RxJava error handler, and no later messages are handled.
        messages
            .subscribe { sourcedmessage ->
                if (sourcedmessage.message.destination == LUID.BROADCAST
                        || sourcedmessage.message.destination == id) {
                    // Only messages whose destination is BROADCAST or this light's id get this
                    // far. Each branch either answers from the current state or changes it. The
                    // acknowledgement check after the when runs whichever branch was taken,
                    // including the no-reply and unhandled types.
                    when (sourcedmessage.message.type) {
                        (Protocol.MessageType.DEVICE_GET_SERVICE) ->
                            Device.StateServiceMessage(
                                Device.StateService(
                                    Device.Service.UDP,
                                    56700
                                )
                            ).sendAsResponseOf(sourcedmessage)
                        (Protocol.MessageType.DEVICE_GET_WIFI_FIRMWARE) ->
                            Device.StateWifiFirmwareMessage(
                                Device.StateWifiFirmware(0, 0, 0)
                            ).sendAsResponseOf(sourcedmessage)
                        (Protocol.MessageType.DEVICE_GET_HOST_FIRMWARE) ->
                            Device.StateHostFirmwareMessage(
                                Device.StateHostFirmware(0, 0, 0)
                            ).sendAsResponseOf(sourcedmessage)
                        (Protocol.MessageType.DEVICE_GET_LOCATION) ->
                            Device.StateLocationMessage(
                                Device.StateLocation(
                                    location.toBytes(),
                                    locationLabel,
                                    locationUpdatedAt
                                )
                            ).sendAsResponseOf(sourcedmessage)
                        (Protocol.MessageType.DEVICE_GET_GROUP) ->
                            Device.StateGroupMessage(
                                Device.StateGroup(
                                    group.toBytes(),
                                    groupLabel,
                                    groupUpdatedAt
                                )
                            ).sendAsResponseOf(sourcedmessage)
                        (Protocol.MessageType.DEVICE_GET_OWNER) ->
                            Device.StateOwnerMessage(
                                Device.StateOwner(
                                    owner.toBytes(),
                                    ownerLabel,
                                    ownerUpdatedAt
                                )
                            ).sendAsResponseOf(sourcedmessage)
                        (Protocol.MessageType.DEVICE_STATE_SERVICE),
                        (Protocol.MessageType.DEVICE_STATE_WIFI_FIRMWARE),
                        (Protocol.MessageType.DEVICE_STATE_HOST_FIRMWARE),
                        (Protocol.MessageType.DEVICE_STATE_LOCATION),
                        (Protocol.MessageType.DEVICE_STATE_GROUP),
                        (Protocol.MessageType.DEVICE_STATE_OWNER),
                        (Protocol.MessageType.DEVICE_STATE_VERSION),
                        (Protocol.MessageType.DEVICE_STATE_WIFI_INFO),
                        (Protocol.MessageType.LIGHT_STATE),
                        (Protocol.MessageType.LIGHT_GET_INFRARED),
                        (Protocol.MessageType.DEVICE_ACKNOWLEDGEMENT) ->
                        {
                            // no reply to these
                        }
                        (Protocol.MessageType.DEVICE_GET_VERSION) ->
                            Device.StateVersionMessage(
                                Device.StateVersion(1, 55, 0)
                            ).sendAsResponseOf(sourcedmessage)
                        (Protocol.MessageType.DEVICE_GET_WIFI_INFO) ->
                            Device.StateWifiInfoMessage(
                                Device.StateWifiInfo(0.0f, 0, 0, 0)
                            ).sendAsResponseOf(sourcedmessage)
                        (Protocol.MessageType.LIGHT_GET) ->
                            LightDevice.StateMessage(
                                LightDevice.State(
                                    devices[0].frameBuffers[0].colors[0][0].hsbk,
                                    0,
                                    devices[0].protocolPower,
                                    label,
                                    0
                                )
                            ).sendAsResponseOf(sourcedmessage).also{
                                // The LIGHT_GET answer describes the whole light by one pixel, row
                                // 0 column 0 of frame buffer 0 on the first device, together with
                                // that device's protocolPower. The log runs after the reply has
                                // been handed to the transport, because also executes once
                                // sendAsResponseOf returns.
                                Log.d("reading color " + devices[0].frameBuffers[0].colors[0][0])
                            }
                        (Protocol.MessageType.DEVICE_SET_POWER) -> {
                            (sourcedmessage.message.payload as Device.SetPower).also { setPower ->
                                devices.forEach { simDevice ->
                                    simDevice.power = setPower.level
                                }
                                // DEVICE_SET_POWER sets every device's power field at once with no
                                // fade. LIGHT_SET_POWER, in contrast, leaves power alone and
                                // animates protocolPower. The optional reply echoes the requested
                                // level.
                                if (sourcedmessage.message.header.responseRequired) {
                                    Device.StatePowerMessage(Device.StatePower(setPower.level)).sendAsResponseOf(sourcedmessage)
                                }
                            }
                        }
                        (Protocol.MessageType.DEVICE_SET_LABEL) -> {
                            (sourcedmessage.message.payload as Device.SetLabel).also { setLabel ->
                                label = setLabel.label
                                // The label is assigned before the reply is built, so the reply
                                // carries the new value.
                                if (sourcedmessage.message.header.responseRequired) {
                                    Device.StateLabelMessage(Device.StateLabel(label)).sendAsResponseOf(sourcedmessage)
                                }
                            }
                        }
                        Protocol.MessageType.DEVICE_SET_LOCATION -> {
                            (sourcedmessage.message.payload as Device.SetLocation).also { setLocation ->
                                location = LUID(setLocation.location)
                                // The incoming location bytes are wrapped in a new LUID first, and
                                // the reply below converts it back with toBytes. So what is echoed
                                // is the stored value, not the raw payload.
                                locationLabel = setLocation.label
                                locationUpdatedAt = setLocation.updatedAt
                                // The reply is built from the fields just assigned, matching what
                                // a later DEVICE_GET_LOCATION would return.
                                if (sourcedmessage.message.header.responseRequired) {
                                    Device.StateLocationMessage(Device.StateLocation(location.toBytes(), locationLabel, locationUpdatedAt)).sendAsResponseOf(sourcedmessage)
                                }
                            }
                        }
                        // Mirrors the location handler: id, label and timestamp are stored
                        // together, and the optional reply is built from the stored fields.
                        Protocol.MessageType.DEVICE_SET_GROUP -> {
                            (sourcedmessage.message.payload as Device.SetGroup).also { setGroup ->
                                group = LUID(setGroup.group)
                                groupLabel = setGroup.label
                                groupUpdatedAt = setGroup.updatedAt
                                if (sourcedmessage.message.header.responseRequired) {
                                    Device.StateGroupMessage(Device.StateGroup(group.toBytes(), groupLabel, groupUpdatedAt)).sendAsResponseOf(sourcedmessage)
                                }
                            }
                        }
                        // Mirrors the location handler for the owner triple.
                        Protocol.MessageType.DEVICE_SET_OWNER -> {
                            (sourcedmessage.message.payload as Device.SetOwner).also { setOwner ->
                                owner = LUID(setOwner.owner)
                                ownerLabel = setOwner.label
                                ownerUpdatedAt = setOwner.updatedAt
                                if (sourcedmessage.message.header.responseRequired) {
                                    Device.StateOwnerMessage(Device.StateOwner(owner.toBytes(), ownerLabel, ownerUpdatedAt)).sendAsResponseOf(sourcedmessage)
                                }
                            }
                        }
                        // Fades the whole frame buffer 0 of every device toward one color over the
                        // given duration.
                        Protocol.MessageType.LIGHT_SET_COLOR -> {
                            (sourcedmessage.message.payload as LightDevice.SetColor).also { setColor ->
                                val hsbk = HSBKColor(setColor.color)
                                // Milliseconds, the unit that animateDuration expects. A value of
                                // 0 applies the target in a single step.
                                val duration = setColor.duration
                                Log.d("set color $hsbk")
                                // The rectangle spans the device's width and the constructor's
                                // deviceHeight. All devices are built with that same height, so
                                // each covers its full buffer.
                                devices.forEach { simDevice ->
                                    val deviceRect = DeviceRect(0, 0, simDevice.width, deviceHeight)
                                    // The source array is captured from frame buffer 0 now. Each
                                    // tick blends from this captured array rather than from the
                                    // colors written by earlier ticks, so the fade is linear from
                                    // where it started.
                                    interpolateRectangle(
                                            updateInterval,
                                            scheduler,
                                            simDevice,
                                            deviceRect,
                                            duration,
                                            createSrcHsbkColorArray(deviceRect, simDevice, 0),
                                            createTrgArrayWithColor(deviceRect, hsbk)
                                    )
                                            .subscribe()
                                }
                                // The reply is read right after the fades are subscribed. With
                                // duration 0, Observable.just emits during subscribe, so pixel
                                // [0][0] already holds the target color. With a longer duration
                                // the ticks arrive on the computation scheduler, so the reply
                                // shows the starting color or an early blend.
                                if (sourcedmessage.message.header.responseRequired) {
                                    LightDevice.StateMessage(
                                        LightDevice.State(
                                            devices[0].frameBuffers[0].colors[0][0].hsbk,
                                            0,
                                            devices[0].protocolPower,
                                            label,
                                            0
                                        )
                                    ).sendAsResponseOf(sourcedmessage)
                                }
                            }
                        }
                        // Animates protocolPower on every device. The power field itself is not
                        // changed here.
                        Protocol.MessageType.LIGHT_SET_POWER -> {
                            (sourcedmessage.message.payload as LightDevice.SetPower).also { setPower ->
                                val level = setPower.level
                                val duration = setPower.duration
                                // Each device gets its own fade, all driven by the shared
                                // updateInterval.
                                devices.forEach { simDevice ->
                                    val oldPower = simDevice.power
                                    // The Disposable returned by subscribe is stored in
                                    // powerAnimation, so the fade can be reached through the
                                    // device later.
                                    simDevice.powerAnimation = (
                                            updateInterval.animateDuration(duration, scheduler)
                                            .subscribe {
                                                // The branch depends on the power value read before
                                                // the fade starts. Only DEVICE_SET_POWER changes
                                                // that field. For example, with oldPower 0, level
                                                // 65535 and a 1000 ms duration, protocolPower ramps
                                                // from 0 toward 65535 as the factor rises. An
                                                // oldPower other than 0 or 65535 matches no branch,
                                                // and nothing is written.
                                                when (oldPower) {
                                                    // Starting from off, any nonzero level ramps
                                                    // protocolPower by the same formula.
                                                    0 -> {
                                                        // turning on
                                                        when (level) {
                                                            // A request for level 0 while already off leaves
                                                            // protocolPower unchanged for the whole fade.
                                                            0 -> {
                                                                // invalid..skip
                                                            }
                                                            // Both this branch and the else branch scale 65535
                                                            // by the factor, so the ramp always heads toward
                                                            // 65535 whatever nonzero level was asked for.
                                                            65535 -> simDevice.protocolPower = (65535 * it).toInt()
                                                            else -> simDevice.protocolPower = (65535 * it).toInt()
                                                        }
                                                    }
                                                    // Starting from full power, only a request for level
                                                    // 0 changes anything.
                                                    65535 -> {
                                                        // turning off
                                                        when (level) {
                                                            // Ramps down as the factor rises. At factor 0.25
                                                            // this gives (0.75 * 65535).toInt() = 49151. The
                                                            // factor comes from elapsed wall time, so near the
                                                            // end it can pass 1.0 slightly.
                                                            0 -> simDevice.protocolPower = ((1 - it) * 65535).toInt()
                                                            // A full-to-full request leaves protocolPower
                                                            // untouched.
                                                            65535 -> {
                                                                // invalid...skip
                                                            }
                                                            else -> {
                                                                // invalid...skip
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                    )

                                }
                                // The reply echoes the requested level as soon as the fades start,
                                // not the animated protocolPower.
                                if (sourcedmessage.message.header.responseRequired) {
                                    LightDevice.StatePowerMessage(LightDevice.StatePower(level)).sendAsResponseOf(sourcedmessage)
                                }
                            }
                        }
                        (Protocol.MessageType.LIGHT_SET_WAVEFORM) -> {
                            (sourcedmessage.message.payload as LightDevice.SetWaveform).also { setWaveform ->
                                applyWaveform(
                                            updateInterval,
                                            scheduler,
                                            setWaveform.waveform,
                                            HSBKColor(setWaveform.color),
                                            setWaveform.cycles.toLong(),
                                            setWaveform.period
                                    )
                            }
                        }
                        (Protocol.MessageType.LIGHT_SET_WAVEFORM_OPTIONAL) -> {
                            (sourcedmessage.message.payload as LightDevice.SetWaveformOptional).also { setWaveformOptional ->
                                applyWaveform(
                                        updateInterval,
                                        scheduler,
                                        setWaveformOptional.waveform,
                                        HSBKColor(setWaveformOptional.color),
                                        setWaveformOptional.cycles.toLong(),
                                        setWaveformOptional.period,
                                        setWaveformOptional.setHue,
                                        setWaveformOptional.setSaturation,
                                        setWaveformOptional.setBrightness,
                                        setWaveformOptional.setKelvin
                                )
                               }
                        }
                        (Protocol.MessageType.TILE_GET_DEVICE_CHAIN) -> {
                            // The chain reply always holds exactly 16 entries. For example, with 5
                            // devices, entries 0 to 4 describe real tiles, entries 5 to 15 are
                            // default StateDevice values, and the count field is min(5, 16) = 5.
                            Tile.StateDeviceChainMessage(
                                Tile.StateDeviceChain(
                                        0,
                                        Array(16) { i -> devices.getOrNull(i)?.toStateTileDevice() ?: Tile.StateDevice() },
                                        min(devices.size, 16).toShort()
                                )
                            ).sendAsResponseOf(sourcedmessage)
                        }
                        (Protocol.MessageType.TILE_SET_USER_POSITION) -> {
                            (sourcedmessage.message.payload as Tile.SetUserPosition).also { setUserPosition ->
                                devices.getOrNull(setUserPosition.tileIndex.toInt())?.also { simDevice ->
                                    simDevice.userGravityVector = setUserPosition.userGravityVector
                                    // An out-of-range tileIndex makes getOrNull return null, so
                                    // the whole update is skipped. This branch never sends a state
                                    // reply, even when one is requested.
                                    simDevice.userX = setUserPosition.userX
                                    simDevice.userY = setUserPosition.userY
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_SET_STATE64) -> {
                            (sourcedmessage.message.payload as Tile.SetState64).also { setState64 ->

                                if (setState64.rect.fbIndex < frameBufferDepth && setState64.rect.width.toInt() != 0 && 64 % setState64.rect.width.toInt() == 0) {
                                    // The guard above requires an fbIndex below frameBufferDepth
                                    // and a nonzero width that divides 64 exactly. So the height
                                    // 64 / width is a whole number: width 8 gives 8 rows, and
                                    // width 16 gives 4 rows. The loop covers tileIndex up to
                                    // tileIndex + length - 1, and if the guard fails nothing is
                                    // written and no reply is sent.
                                    for (tileIndex in setState64.tileIndex until setState64.tileIndex + setState64.length) {
                                        // Tile indices past the last device are skipped silently,
                                        // so a request that runs off the chain still updates the
                                        // tiles that exist.
                                        if (tileIndex < devices.size) {
                                            val simDevice = devices[tileIndex]
                                            // The rectangle is placed at the payload's x and y,
                                            // and its height is derived from the 64 colors the
                                            // message carries.
                                            val deviceRect = DeviceRect(
                                                    setState64.rect.x.toInt(),
                                                    setState64.rect.y.toInt(),
                                                    setState64.rect.width.toInt(),
                                                    64 / setState64.rect.width.toInt()
                                            )
                                            // Turns the 64-entry color list into rows and columns,
                                            // using the payload's width as the row stride.
                                            val trgArray = trgArrayFromHsbkArray(
                                                    deviceRect,
                                                    setState64.colors,
                                                    setState64.rect
                                            )
                                            // Only frame buffer 0 is animated. Any other buffer in
                                            // range is overwritten at once, because only buffer 0
                                            // is blended by interpolateRectangle.
                                            if (setState64.rect.fbIndex.toInt() == 0) {
                                                // The source array is taken from the same buffer
                                                // before the fade is subscribed.
                                                interpolateRectangle(
                                                        updateInterval,
                                                        scheduler,
                                                        simDevice,
                                                        deviceRect,
                                                        setState64.duration,
                                                        createSrcHsbkColorArray(deviceRect, simDevice, setState64.rect.fbIndex.toInt()),
                                                        trgArray
                                                )
                                                        .subscribe()
                                            } else {
                                                // Writes the target colors into the chosen frame
                                                // buffer with no animation.
                                                simDevice.setRectangle(
                                                        setState64.rect.fbIndex.toInt(),
                                                        deviceRect,
                                                        trgArray
                                                )
                                            }
                                            // One reply per tile, read back straight after the
                                            // write was started. For frame buffer 0 with a nonzero
                                            // duration, it can still show the colors from before
                                            // the fade. For other buffers, it shows the written
                                            // values.
                                            if (sourcedmessage.message.header.responseRequired) {
                                                Tile.State64Message(
                                                        Tile.State64(
                                                                tileIndex.toShort(),
                                                                setState64.rect,
                                                                devices[tileIndex].hsbkArrayFromRect(setState64.rect, 64 / setState64.rect.width.toInt())
                                                        )
                                                ).sendAsResponseOf(sourcedmessage)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_GET_STATE64) -> {
                            (sourcedmessage.message.payload as Tile.GetState64).also { getState64 ->
                                if (getState64.rect.fbIndex < frameBufferDepth && getState64.rect.width.toInt() != 0 && 64 % getState64.rect.width.toInt() == 0) {
                                    // Uses the same guard and tile-range rules as
                                    // TILE_SET_STATE64. One reply is sent per existing tile in the
                                    // range, and none at all if the guard fails.
                                    for (tileIndex in getState64.tileIndex until getState64.tileIndex + getState64.length) {
                                        if (tileIndex < devices.size) {
                                            // The row count passed to hsbkArrayFromRect is 64
                                            // divided by the requested width, matching how the set
                                            // handler sized its rectangle.
                                            Tile.State64Message(
                                                Tile.State64(
                                                    tileIndex.toShort(),
                                                    getState64.rect,
                                                    devices[tileIndex].hsbkArrayFromRect(getState64.rect, 64 / getState64.rect.width.toInt())
                                                )
                                            ).sendAsResponseOf(sourcedmessage)
                                        }
                                    }
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_SET_STATE16) -> {
                            (sourcedmessage.message.payload as Tile.SetState16).also { setState16 ->
                                if (setState16.rect.fbIndex < frameBufferDepth && setState16.rect.width.toInt() != 0 && 16 % setState16.rect.width.toInt() == 0) {
                                    // Same flow as TILE_SET_STATE64 but with 16 colors. The width
                                    // must divide 16, so width 4 gives a 4 by 4 rectangle and
                                    // width 8 gives 8 by 2.
                                    for (tileIndex in setState16.tileIndex until setState16.tileIndex + setState16.length) {
                                        if (tileIndex < devices.size) {
                                            // The device is looked up only after the index check
                                            // above, so the lookup cannot overrun the array.
                                            devices[tileIndex].also { simDevice ->
                                                val deviceRect = DeviceRect(
                                                        setState16.rect.x.toInt(),
                                                        setState16.rect.y.toInt(),
                                                        setState16.rect.width.toInt(),
                                                        16 / setState16.rect.width.toInt()
                                                )
                                                // The row stride for reading the 16 colors is the
                                                // payload's width.
                                                val trgArray = trgArrayFromHsbkArray(
                                                        deviceRect,
                                                        setState16.colors,
                                                        setState16.rect
                                                )
                                                // Frame buffer 0 fades, and other buffers are set
                                                // immediately, as in the 64-color handler.
                                                if (setState16.rect.fbIndex.toInt() == 0) {
                                                    interpolateRectangle(
                                                            updateInterval,
                                                            scheduler,
                                                            simDevice,
                                                            deviceRect,
                                                            setState16.duration,
                                                            createSrcHsbkColorArray(deviceRect, simDevice, setState16.rect.fbIndex.toInt()),
                                                            trgArray
                                                    )
                                                            .subscribe()
                                                } else {
                                                    // Non-zero frame buffers receive the target colors
                                                    // without animation.
                                                    simDevice.setRectangle(
                                                            setState16.rect.fbIndex.toInt(),
                                                            deviceRect,
                                                            trgArray
                                                    )
                                                }
                                                // Each tile's reply reads back 16 / width rows from
                                                // the same rectangle.
                                                if (sourcedmessage.message.header.responseRequired) {
                                                    Tile.State16Message(
                                                            Tile.State16(
                                                                    tileIndex.toShort(),
                                                                    setState16.rect,
                                                                    devices[tileIndex].hsbkArrayFromRect(setState16.rect, 16 / setState16.rect.width.toInt())
                                                            )
                                                    ).sendAsResponseOf(sourcedmessage)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_GET_STATE16) -> {
                            (sourcedmessage.message.payload as Tile.GetState64).also { getState16 ->
                                if (getState16.rect.fbIndex < frameBufferDepth && getState16.rect.width.toInt() != 0 && 16 % getState16.rect.width.toInt() == 0) {
                                    // Uses the same guard and loop as the 16-color set handler,
                                    // answering once per existing tile in the range.
                                    for (tileIndex in getState16.tileIndex until getState16.tileIndex + getState16.length) {
                                        if (tileIndex < devices.size) {
                                            // The rectangle's height is derived again as 16
                                            // divided by the requested width.
                                            Tile.State16Message(
                                                    Tile.State16(
                                                            tileIndex.toShort(),
                                                            getState16.rect,
                                                            devices[tileIndex].hsbkArrayFromRect(getState16.rect, 16 / getState16.rect.width.toInt())
                                                    )
                                            ).sendAsResponseOf(sourcedmessage)
                                        }
                                    }
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_SET_STATE4) -> {
                            (sourcedmessage.message.payload as Tile.SetState4).also { setState4 ->
                                if (setState4.rect.fbIndex < frameBufferDepth && setState4.rect.width.toInt() != 0 && 4 % setState4.rect.width.toInt() == 0) {
                                    // The 4-color variant: width 1, 2 or 4 gives a rectangle of 4,
                                    // 2 or 1 rows.
                                    for (tileIndex in setState4.tileIndex until setState4.tileIndex + setState4.length) {
                                        if (tileIndex < devices.size) {
                                            // Only reached for an index below devices.size.
                                            devices[tileIndex].also { simDevice ->
                                                val deviceRect = DeviceRect(
                                                        setState4.rect.x.toInt(),
                                                        setState4.rect.y.toInt(),
                                                        setState4.rect.width.toInt(),
                                                        4 / setState4.rect.width.toInt()
                                                )
                                                // Reads the four colors row by row, using the
                                                // payload's width as the stride.
                                                val trgArray = trgArrayFromHsbkArray(
                                                        deviceRect,
                                                        setState4.colors,
                                                        setState4.rect
                                                )
                                                // Frame buffer 0 fades, and others are written
                                                // directly.
                                                if (setState4.rect.fbIndex.toInt() == 0) {
                                                    interpolateRectangle(
                                                            updateInterval,
                                                            scheduler,
                                                            simDevice,
                                                            deviceRect,
                                                            setState4.duration,
                                                            createSrcHsbkColorArray(deviceRect, simDevice, setState4.rect.fbIndex.toInt()),
                                                            trgArray
                                                    )
                                                            .subscribe()
                                                } else {
                                                    // Immediate write for non-zero frame buffers.
                                                    simDevice.setRectangle(
                                                            setState4.rect.fbIndex.toInt(),
                                                            deviceRect,
                                                            trgArray
                                                    )
                                                }
                                                // The per-tile reply reads back 4 / width rows.
                                                if (sourcedmessage.message.header.responseRequired) {
                                                    Tile.State4Message(
                                                            Tile.State4(
                                                                    tileIndex.toShort(),
                                                                    setState4.rect,
                                                                    devices[tileIndex].hsbkArrayFromRect(setState4.rect, 4 / setState4.rect.width.toInt())
                                                            )
                                                    ).sendAsResponseOf(sourcedmessage)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_GET_STATE4) -> {
                            (sourcedmessage.message.payload as Tile.GetState64).also { getState4 ->
                                if (getState4.rect.fbIndex < frameBufferDepth && getState4.rect.width.toInt() != 0 && 4 % getState4.rect.width.toInt() == 0) {
                                    // Answers once per existing tile, with the same guard as the
                                    // 4-color set handler.
                                    for (tileIndex in getState4.tileIndex until getState4.tileIndex + getState4.length) {
                                        if (tileIndex < devices.size) {
                                            // The height is 4 divided by the requested width.
                                            Tile.State4Message(
                                                    Tile.State4(
                                                            tileIndex.toShort(),
                                                            getState4.rect,
                                                            devices[tileIndex].hsbkArrayFromRect(getState4.rect, 4 / getState4.rect.width.toInt())
                                                    )
                                            ).sendAsResponseOf(sourcedmessage)
                                        }
                                    }
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_SET_STATE1) -> {
                            (sourcedmessage.message.payload as Tile.SetState16).also { setState1 ->
                                if (setState1.rect.fbIndex < frameBufferDepth && setState1.rect.width.toInt() == 1) {
                                    // The single-pixel variant accepts only a width of exactly 1,
                                    // so the rectangle is 1 by 1 and only the first color of the
                                    // payload is read.
                                    for (tileIndex in setState1.tileIndex until setState1.tileIndex + setState1.length) {
                                        if (tileIndex < devices.size) {
                                            // Only reached for an index inside the device array.
                                            devices[tileIndex].also { simDevice ->
                                                val deviceRect = DeviceRect(
                                                        setState1.rect.x.toInt(),
                                                        setState1.rect.y.toInt(),
                                                        1,
                                                        1
                                                )
                                                // With a 1 by 1 rectangle, the only index read is 0
                                                // * width + 0.
                                                val trgArray = trgArrayFromHsbkArray(
                                                        deviceRect,
                                                        setState1.colors,
                                                        setState1.rect
                                                )
                                                // Frame buffer 0 fades the single pixel, and others
                                                // set it at once.
                                                if (setState1.rect.fbIndex.toInt() == 0) {
                                                    interpolateRectangle(
                                                            updateInterval,
                                                            scheduler,
                                                            simDevice,
                                                            deviceRect,
                                                            setState1.duration,
                                                            createSrcHsbkColorArray(deviceRect, simDevice, setState1.rect.fbIndex.toInt()),
                                                            trgArray
                                                    )
                                                            .subscribe()
                                                } else {
                                                    // Immediate single-pixel write for non-zero frame
                                                    // buffers.
                                                    simDevice.setRectangle(
                                                            setState1.rect.fbIndex.toInt(),
                                                            deviceRect,
                                                            trgArray
                                                    )
                                                }
                                                // The reply reads back one row from the requested
                                                // rectangle.
                                                if (sourcedmessage.message.header.responseRequired) {
                                                    Tile.State1Message(
                                                            Tile.State1(
                                                                    tileIndex.toShort(),
                                                                    setState1.rect,
                                                                    devices[tileIndex].hsbkArrayFromRect(setState1.rect, 1)
                                                            )
                                                    ).sendAsResponseOf(sourcedmessage)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_GET_STATE1) -> {
                            (sourcedmessage.message.payload as Tile.GetState64).also { getState1 ->
                                if (getState1.rect.fbIndex < frameBufferDepth && getState1.rect.width.toInt() == 1) {
                                    // Single-pixel read: one reply per existing tile when the
                                    // width is exactly 1.
                                    for (tileIndex in getState1.tileIndex until getState1.tileIndex + getState1.length) {
                                        if (tileIndex < devices.size) {
                                            // One row is read back for each tile.
                                            Tile.State1Message(
                                                    Tile.State1(
                                                            tileIndex.toShort(),
                                                            getState1.rect,
                                                            devices[tileIndex].hsbkArrayFromRect(getState1.rect, 1)
                                                    )
                                            ).sendAsResponseOf(sourcedmessage)
                                        }
                                    }
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_FILL_FRAME_BUFFER) -> {
                            (sourcedmessage.message.payload as Tile.FillFrameBuffer).also { fillFrameBuffer ->
                                if (fillFrameBuffer.rect.fbIndex < frameBufferDepth) {
                                    // Unlike the state handlers, this one checks only the frame
                                    // buffer index. The rectangle's width and height come straight
                                    // from the payload, and no reply is sent even when one is
                                    // requested.
                                    for (tileIndex in fillFrameBuffer.tileIndex until fillFrameBuffer.tileIndex + fillFrameBuffer.length) {
                                        if (tileIndex < devices.size) {
                                            // Only reached for an index below devices.size.
                                            devices[tileIndex].also { simDevice ->
                                                val deviceRect = DeviceRect(
                                                        fillFrameBuffer.rect.x.toInt(),
                                                        fillFrameBuffer.rect.y.toInt(),
                                                        fillFrameBuffer.rect.width.toInt(),
                                                        fillFrameBuffer.height.toInt()
                                                )
                                                // Every cell of the rectangle gets the same fill
                                                // color.
                                                val trgArray = createTrgArrayWithColor(
                                                        deviceRect,
                                                        HSBKColor(fillFrameBuffer.color)
                                                )
                                                // Filling frame buffer 0 fades from its current
                                                // contents. Source cells that fall outside the
                                                // buffer are read as DEFAULT_COLOR.
                                                if (fillFrameBuffer.rect.fbIndex.toInt() == 0) {
                                                    interpolateRectangle(
                                                            updateInterval,
                                                            scheduler,
                                                            simDevice,
                                                            deviceRect,
                                                            fillFrameBuffer.duration,
                                                            createSrcHsbkColorArray(deviceRect, simDevice, fillFrameBuffer.rect.fbIndex.toInt()),
                                                            trgArray
                                                    )
                                                            .subscribe()
                                                } else {
                                                    // Other frame buffers are filled at once.
                                                    simDevice.setRectangle(
                                                            fillFrameBuffer.rect.fbIndex.toInt(),
                                                            deviceRect,
                                                            trgArray
                                                    )
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                        (Protocol.MessageType.TILE_COPY_FRAME_BUFFER) -> {
                            (sourcedmessage.message.payload as Tile.CopyFrameBuffer).also { copyPayload ->
                                copyFrameBuffer(copyPayload, updateInterval, scheduler)
                            }
                        }
                        else -> {
                            // Unhandled types are only logged. An acknowledgement is still sent
                            // below if the header asks for one.
                            Log.d("not handling ${sourcedmessage.message.type}")
                        }
                    }

                    // Runs after the branch, so when a message asks for both a response and an
                    // acknowledgement, the state reply is handed to the transport first.
                    if (sourcedmessage.message.header.acknowledgementRequired) {
                        Device.AcknowledgementMessage(Device.Acknowledgement()).sendAsResponseOf(sourcedmessage)
                    }
                }
            }.captureIn(disposables)
    }

    /**
     * Copies a width by height rectangle from the source frame buffer at srcX, srcY to the
     * destination buffer at dstX, dstY, on every existing tile in the range. Source cells outside
     * the buffer read as DEFAULT_COLOR. The copied colors are gathered before anything is written,
     * so an overlapping copy within one buffer reads the values from before the copy.
     */
    fun copyFrameBuffer(payload: Tile.CopyFrameBuffer, updateInterval: Observable<Long>, scheduler: Scheduler) {
        // Both indices must be below frameBufferDepth, or the whole request is ignored.
        if (payload.dstFbIndex < frameBufferDepth && payload.srcFbIndex < frameBufferDepth) {
            // Tile indices past the last device are skipped.
            for (tileIndex in payload.tileIndex until payload.tileIndex + payload.length) {
                if (tileIndex < devices.size) {
                    val simDevice = devices[tileIndex]
                    // The source colors are read before the destination is touched.
                    val srcArray = createSrcHsbkColorArray(
                            DeviceRect(payload.srcX.toInt(), payload.srcY.toInt(), payload.width.toInt(), payload.height.toInt()),
                            simDevice,
                            payload.srcFbIndex.toInt()
                    )
                    // The destination rectangle has the same size as the source, placed at dstX,
                    // dstY.
                    val deviceRect = DeviceRect(payload.dstX.toInt(), payload.dstY.toInt(), payload.width.toInt(), payload.height.toInt())
                    // A copy into frame buffer 0 fades from the current destination colors to the
                    // copied ones over duration. Any other destination buffer is overwritten at
                    // once.
                    if (payload.dstFbIndex.toInt() == 0) {
                        interpolateRectangle(
                                updateInterval,
                                scheduler,
                                simDevice,
                                deviceRect,
                                payload.duration,
                                createSrcHsbkColorArray(deviceRect, simDevice, payload.dstFbIndex.toInt()),
                                srcArray
                        )
                                .subscribe()
                    } else {
                        // Immediate copy into a non-zero frame buffer.
                        simDevice.setRectangle(payload.dstFbIndex.toInt(), deviceRect, srcArray)
                    }
                }
            }
        }
    }

    /**
     * Builds a rect.height by rect.width grid from a flat, row-major protocol list, using
     * protocolRect.width as the stride. For example, with width 8, row 2 column 3 reads index 2 *
     * 8 + 3 = 19.
     */
    fun trgArrayFromHsbkArray(
            rect: DeviceRect,
            protocolArray: Array<LightDevice.Hsbk>,
            protocolRect: Tile.BufferRect
    ): Array<Array<HSBKColor>> =
            Array(rect.height, { rowIndex ->
                Array(
                        rect.width,
                        { colIndex ->
                            HSBKColor(protocolArray[rowIndex * protocolRect.width + colIndex])
                        }
                )
            })

    /**
     * Reads a rectangle out of one frame buffer of one device, so it can serve as a fade source or
     * copy source. The row bound is the number of rows in the buffer, and the column bound is the
     * length of row 0. Any cell outside the buffer becomes DEFAULT_COLOR instead of failing. For
     * example, x = 6 and width 4 on an 8-wide buffer gives real colors in the first two columns
     * and DEFAULT_COLOR in the last two. The callers check fbIndex against frameBufferDepth before
     * calling.
     */
    fun createSrcHsbkColorArray(
            rect: DeviceRect,
            device: SimDevice,
            fbIndex: Int
    ): Array<Array<HSBKColor>> =
        Array(rect.height, { rowIndex ->
            Array(rect.width, { colIndex ->
                if (rect.y + rowIndex >= 0
                        && rowIndex + rect.y < device.frameBuffers[fbIndex].colors.size
                        && rect.x + colIndex >= 0
                        && rect.x + colIndex < device.frameBuffers[fbIndex].colors[0].size
                ) {
                    // The in-range case returns the color held in the buffer at the offset
                    // position.
                    device.frameBuffers[fbIndex].colors[rect.y + rowIndex][rect.x + colIndex]
                } else {
                    // This padding lets a rectangle extend past the buffer edge without an index
                    // error.
                    HSBKColor.DEFAULT_COLOR
                }
            })
        })

    /**
     * Only the SAW waveform is acted on. A null waveform, or any other one, is just logged. The
     * four flags choose which color channels the ramp changes, and the channels left unset keep
     * their starting values.
     */
    fun applyWaveform(
        updateInterval: Observable<Long>,
        scheduler: Scheduler,
        waveform: LightDevice.Waveform?,
        color: HSBKColor,
        cycles: Long,
        period: Long,
        setHue: Boolean = true,
        setSaturation: Boolean = true,
        setBrightness: Boolean = true,
        setKelvin: Boolean = true
    ) {
        when (waveform) {
            LightDevice.Waveform.SAW -> {
                // Every device ramps its whole frame buffer 0 toward the same color.
                devices.forEach { simDevice ->
                    val deviceRect = DeviceRect(0, 0, simDevice.width, simDevice.height)
                    // The source is captured once, before any cycle runs. So each cycle restarts
                    // from the same starting colors and ramps to the target again, giving the
                    // sawtooth shape.
                    val srcArray = createSrcHsbkColorArray(deviceRect, simDevice, 0)
                    val trgArray = createTrgArrayWithColor(deviceRect, color)
                    // Starts from an empty stream so that zero cycles produce nothing and the loop
                    // can append each cycle in turn.
                    var cycle: Observable<Float> = Observable.empty()
                    // concatWith subscribes to each cycle only after the previous one completes.
                    // For example, 3 cycles with a 1000 ms period give three 1000 ms ramps in
                    // sequence.
                    for (i in 0 until cycles) {
                        cycle = cycle.concatWith(
                                interpolateRectangle(
                                        updateInterval,
                                        scheduler,
                                        simDevice,
                                        deviceRect,
                                        period,
                                        srcArray,
                                        trgArray,
                                        setHue,
                                        setSaturation,
                                        setBrightness,
                                        setKelvin
                                )
                        )
                    }
                    // The subscription is not kept, so the ramps run to completion unless the
                    // stream errors.
                    cycle.subscribe()
                }
            }
            else -> {
                // Waveforms other than SAW leave the frame buffers unchanged.
                Log.d("waveform $waveform unsupported")
            }
        }
    }

    /**
     * Every cell refers to the same color instance.
     */
    fun createTrgArrayWithColor(
            rect: DeviceRect,
            color: HSBKColor
    ): Array<Array<HSBKColor>> =
            Array(rect.height, { Array(rect.width, { color }) })

    /**
     * Returns a cold stream: nothing is written until a caller subscribes. Each emitted factor
     * from animateDuration writes a full blended rectangle into frame buffer 0, from the source
     * array toward the target array. Subscribing also runs RectangleAnimationSetter with the
     * device and rectangle before the first tick.
     */
    fun interpolateRectangle(
            updateInterval: Observable<Long>,
            scheduler: Scheduler,
            device: SimDevice,
            rect: DeviceRect,
            duration: Long,
            srcRect: Array<Array<HSBKColor>>,
            trgRect: Array<Array<HSBKColor>>,
            setHue: Boolean = true,
            setSaturation: Boolean = true,
            setBrightness: Boolean = true,
            setKelvin: Boolean = true
    ): Observable<Float> =
            updateInterval.animateDuration(duration, scheduler)
                    .doOnSubscribe(RectangleAnimationSetter(device, rect))
                    .doOnNext { factor ->
                        // write the blended colors for this animation step into the visible frame buffer
                        device.setRectangle(0, rect, Array(rect.height) { y ->
                            Array(rect.width) { x ->
                                interpolateColor(
                                        srcRect[y][x],
                                        trgRect[y][x],
                                        factor,
                                        setHue,
                                        setSaturation,
                                        setBrightness,
                                        setKelvin
                                )
                            }
                        })
                    }

    /**
     * Turns a message into a reply to the given request. It sets this light's id and the request's
     * source, copies the request's sequence so the requester can match the reply, and returns the
     * same message for chaining.
     */
    fun Message.setResponseHeader(requestHeader: Protocol.Header): Message {
        setHeader(id, false, false, requestHeader.source)
        header.sequence = requestHeader.sequence
        return this
    }

    /**
     * Sends the reply to the address the request arrived from, not to the request's header, so
     * unicast and broadcast requests alike are answered directly.
     */
    fun Message.sendAsResponseOf(sourcedMessage: SourcedMessage) {
        transport.sendMessage(
                TargetedMessage(
                        setResponseHeader(sourcedMessage.message.header),
                        sourcedMessage.address
                )
        )
    }

    /**
     * Converts a tick stream into factors that measure progress in time, not in ticks. The tick
     * budget is the duration in microseconds divided by updateFrequency, rounded up, plus one:
     * 1000 ms gives 1,000,000 / 100 = 10000, so at most 10001 ticks are taken. Each factor is the
     * milliseconds elapsed since subscribe divided by the duration, so it tracks wall time and can
     * end a little below or above 1.0.
     */
    fun Observable<Long>.animateDuration(durationMillis: Long, scheduler: Scheduler): Observable<Float> {
        val durationUpdates =
            Math.ceil(TimeUnit.MILLISECONDS.toMicros(durationMillis).toDouble() / updateFrequency).toLong()
        // This initial value is replaced in doOnSubscribe, so the clock starts when the animation
        // is subscribed rather than when it is built.
        var startTime: Long = scheduler.now(TimeUnit.MILLISECONDS)
        return (if (durationMillis == 0L) {
            // A zero duration emits a single factor of 1.0, which jumps straight to the target and
            // avoids dividing by zero.
            Observable.just(1.0f)
        } else {
            // take counts ticks seen from the shared interval after subscribing, so it limits how
            // long the animation runs.
            take(durationUpdates + 1L)
                .map { (scheduler.now(TimeUnit.MILLISECONDS) - startTime) / durationMillis.toFloat() }
        }).doOnSubscribe { startTime = scheduler.now(TimeUnit.MILLISECONDS) }
    }

    /**
     * State shared by every SimLight: one scheduler, one tick rate and one shared interval drive
     * all animations.
     */
    companion object {
        // microseconds between each light update
        var updateFrequency: Long = 100
            private set

        /**
         * Used both to run the interval and as the clock that animateDuration reads, so the
         * factors and ticks come from one time source.
         */
        val scheduler = Schedulers.computation()

        /**
         * share() lets all animations read one interval. In RxJava 2 it starts with the first
         * subscriber and stops when the last one leaves, and a later subscriber starts it again
         * with a fresh count.
         */
        val updateInterval: Observable<Long> =
            Observable.interval(0L, SimLight.updateFrequency, TimeUnit.MICROSECONDS, SimLight.scheduler).share()

        /**
         * Blends two colors linearly per channel by factor, where 0 gives the source and 1 gives
         * the target. A channel whose flag is false keeps its source value.
         */
        fun interpolateColor(
                srcColor: HSBKColor,
                trgColor: HSBKColor,
                factor: Float,
                setHue: Boolean = true,
                setSaturation: Boolean = true,
                setBrightness: Boolean = true,
                setKelvin: Boolean = true
        ): HSBKColor {
            // Hue always moves forward around the wheel. If the target is below the source, 360 is
            // added before blending, and the result is wrapped with % 360. For example, source 350
            // and target 10 at factor 0.5 gives (350 + 20 * 0.5) % 360 = 0, while source 10 and
            // target 350 travels 340 degrees and gives 180.
            val hue = if (setHue) {
                ((srcColor.hue + (((if (trgColor.hue >= srcColor.hue) trgColor.hue else 360 + trgColor.hue) - srcColor.hue) * factor)) % 360).toFloat()
            } else {
                // Hue is held at its source value when the caller excludes it.
                srcColor.hue
            }
            // Plain linear blend: source 0.2 and target 1.0 at factor 0.5 give 0.6.
            val saturation = if (setSaturation) {
                (srcColor.saturation + (trgColor.saturation - srcColor.saturation) * factor).toFloat()
            } else {
                // Saturation is held at its source value when excluded.
                srcColor.saturation
            }
            // Brightness uses the same linear blend as saturation.
            val brightness = if (setBrightness) {
                (srcColor.brightness + (trgColor.brightness - srcColor.brightness) * factor).toFloat()
            } else {
                // Brightness is held at its source value when excluded.
                srcColor.brightness
            }
            val kelvin = if (setKelvin) {
                // The kelvin step is truncated to an Int. For example, 2500 to 9000 at factor 0.5
                // adds 3250, giving 5750.
                srcColor.kelvin + ((trgColor.kelvin - srcColor.kelvin) * factor).toInt()
            } else {
                // Kelvin is held at its source value when excluded.
                srcColor.kelvin
            }
            // A NaN in hue, saturation or brightness throws here. Inside interpolateRectangle this
            // becomes an error on that animation's stream, which ends it. Kelvin is an Int and is
            // not checked.
            if (saturation.isNaN() || hue.isNaN() || brightness.isNaN()) {
                throw IllegalStateException()
            }
            // A new color is returned, and the source and target are left unchanged.
            return HSBKColor(hue, saturation, brightness, kelvin)
        }
    }
}
