/*
 * Runs a wrapped command, first powering the target on when its power state is anything other than
 * ON. concatWith starts the wrapped command only after the power-on stream completes, so it does
 * not run if that stream errors. The power-on request always uses the fixed arguments 300, false
 * and false.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.LightTarget
import com.qualeno.core.model.PowerState
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable

class CombineWithPowerOnCommand(
    private val target: LightTarget,
    private val command: ReactiveCommand
) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        if (target.powerState != PowerState.ON) {
            return UpdatePowerStateCommand(target, PowerState.ON, 300, false, false)
                .create()
                .concatWith(command.create())
        } else {
            return command.create()
        }
    }

}
