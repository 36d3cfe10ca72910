/*
 * Sends a factory-reset message to one light and passes StateFactoryReset as the expected reply
 * type. requireResponse defaults to true and acknowledge to false, and @JvmOverloads lets Java
 * callers omit the trailing flags. create wraps the Single, so the Flowable emits at most one
 * result.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable
import io.reactivex.Single

class FactoryResetCommand @JvmOverloads constructor(
    val light: Light,
    val acknowledge: Boolean = false,
    val requireResponse: Boolean = true
) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> = factoryReset().toFlowable()

    fun factoryReset(): Single<ObservableResult> =
        light.send(
            Device.SetFactoryResetMessage(),
            Protocol.MessageType.DEVICE_STATE_FACTORY_RESET,
            Device.StateFactoryReset::class.java,
            acknowledge,
            requireResponse
        )

}
