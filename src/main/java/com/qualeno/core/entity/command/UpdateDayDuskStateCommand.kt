/*
 * Runs up to three color and power steps on one target in strict order: the active color, then an
 * optional transition to a following color, then power on if the reachable lights are not ON. Each
 * step is an UpdateColorCommand or UpdatePowerStateCommand Flowable, with Flowable.empty standing
 * in for skipped steps. Flowable.concat subscribes each step only after the previous one
 * completes, so the transition always starts from the active color.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.LightTarget
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable

class UpdateDayDuskStateCommand(val target: LightTarget,
                                val activeColor: HSBKColor,
                                val activeTransition: Pair<HSBKColor, Int>?,
                                val applyTransition: Boolean,
                                val duration: Long = 0,
                                val acknowledge: Boolean = false,
                                val requireResponse: Boolean = false) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        return updateLight()
    }

    private fun updateLight(): Flowable<ObservableResult> {
        val payloads = arrayListOf<Flowable<ObservableResult>>()

        payloads.add(UpdateColorCommand(target = target,
                color = activeColor,
                duration = duration,
                acknowledge = acknowledge,
                requireResponse = requireResponse).create())

        if (applyTransition) {
            // The Int in the pair is multiplied by 60000 to give the duration, so 30 gives
            // 1,800,000; a null activeTransition contributes nothing.
            payloads.add(activeTransition?.let {
                UpdateColorCommand(target = target,
                        color = it.first,
                        duration = it.second * 60000L,
                        acknowledge = acknowledge,
                        requireResponse = requireResponse).create()
            } ?: Flowable.empty())
        } else {
            payloads.add(Flowable.empty())
        }

        // Power on comes last and reuses the same duration as the active color step.
        if (UpdateDayDuskStateCommandKt.getPowerStateOfReachable(target) != PowerState.ON) {
            payloads.add(UpdatePowerStateCommand(target = target,
                    powerState = PowerState.ON,
                    duration = duration,
                    acknowledge = acknowledge,
                    requireResponse = requireResponse).create())
        } else {
            payloads.add(Flowable.empty())
        }

        return Flowable.concat(payloads)
    }
}
