/*
 * Changes the power state of every reachable light in a target and merges the per-light send
 * results into one Flowable. For each light, the new state is first recorded locally as a
 * client-sourced property and flagged for cloud notification, and then a power message is sent.
 * Lights that support the light-level power message get one carrying the transition duration and
 * expecting a LIGHT_STATE_POWER reply. Other lights get the device-level message, which is the
 * only branch that passes the acknowledge and requireResponse flags.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.extensions.parallelize
import com.qualeno.core.model.PowerState
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe

class UpdatePowerStateCommand
@JvmOverloads
constructor
        (val target: LightTarget, val powerState: PowerState,
         var duration: Long = 0, val acknowledge: Boolean = false, val requireResponse: Boolean = false)
    : ReactiveCommand(){

    private fun updatePowerState(light: Light): Single<ObservableResult> {

        if (light.color.brightness == 0f && powerState == PowerState.ON) {
            // need to set brightness
            UpdateBrightnessCommand(light, 0f).execute()
        }

        var duration = this.duration

        // device does not support the LIFXv1 light power message, so fall back to the device power message
        if (!light.hasSupport(DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_POWER)) {
            // A negative duration selects the device-level power message below, which carries no
            // transition duration. Only a local copy is changed, so the new value applies to
            // this light alone.
            duration = -1
        }

        // A non-negative duration picks the light-level message. A negative one, whether forced
        // above or passed in by the caller, picks the device-level one. For example, duration 500
        // on a supporting light sends SetPower with 500, while an unsupported light gets
        // Device.SetPower with no duration.
        val single: Single<ObservableResult> = if (duration >= 0) {
            // Single.create runs its body only on subscription, so the local state and cloud flag
            // change just before flatMap passes the message to light.send.
            Single.create(SingleOnSubscribe<Message> {
                light.setPropertyValueForKeyFromSource(powerState, "power_state", PropertySource.CLIENT, duration)
                light.cloudNeedsChangeNotification = true
                it.onSuccess(LightDevice.SetPowerMessage(LightDevice.SetPower(powerState.toLevel(), duration)))
            }).flatMap { light.send(it, Protocol.MessageType.LIGHT_STATE_POWER, LightDevice.StatePower::class.java) }
        } else {
            Single.create(SingleOnSubscribe<Message> {
                // The negative duration is still handed to the property update in this branch.
                light.setPropertyValueForKeyFromSource(powerState, "power_state", PropertySource.CLIENT, duration)
                light.cloudNeedsChangeNotification = true
                it.onSuccess(Device.SetPowerMessage(Device.SetPower(powerState.toLevel())))
            }).flatMap { light.send(it, Protocol.MessageType.DEVICE_STATE_POWER, Device.StatePower::class.java, acknowledge, requireResponse) }
        }

        return single
    }

    override fun create(): Flowable<ObservableResult> {

        // Unreachable lights are dropped without producing a result, so they receive no message
        // and their local state is left as it was.
        val singleList = target.lights
                .filter { it.reachability.isReachable }
                .map { updatePowerState(it) }
                .toList()

        return singleList.parallelize()
    }
}
