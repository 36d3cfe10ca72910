package com.qualeno.core.entity.command

import com.qualeno.core.cloud.CloudDeviceRegistrationService
import com.qualeno.core.cloud.CloudError
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.extensions.ignoreError
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.Log

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

/**
 * Command used to unregister a [Light] from cloud services
 *
 * @constructor
 * @param light - [Light] to be unregistered
 *
 * @property light - [Light] to be unregistered
 */
internal class UnregisterLightCommand(val light: Light) : ReactiveCommand() {

    /**
     * Unregister the [Light]
     *
     * @return [Flowable]
     */
    override fun create(): Flowable<ObservableResult> {

        Log.d("Unregistering %s", light.id)

        // The cloud deletion must finish before the local reset starts. If it fails, the error
        // ends the stream, so the light is neither reset nor removed locally.
        return deleteRegisteredDevice()
                .toFlowable<ObservableResult>()
                .concatWith(deleteLocalLight())
    }

    /**
     * Reset the [Light]'s owner, location, group, WAN and cloud key settings and
     * delete it from local storage
     *
     * @return [Flowable]
     */
    private fun deleteLocalLight(): Flowable<ObservableResult> {

        // These five resets run one after another. ignoreError wraps only this chain, and the
        // storage deletion is added after it.
        return UpdateOwnerCommand(light, LUID.NULL, "", System.currentTimeMillis()).create()
                .concatWith(UpdateLocationCommand(light, LUID.NULL, "", true, false).create())
                .concatWith(UpdateGroupCommand(light, LUID.NULL, "", true, false).create())
                .concatWith(UpdateWanSetCommand(light, false).create())
                .concatWith(UpdateCloudKeyCommand(light, "", true, false).create())
                .let { it.ignoreError() }
                .concatWith(deleteFromDeviceStorage().toFlowable())
    }

    /**
     * Delete the [Light] from device storage
     *
     * @return [Completable]
     */
    private fun deleteFromDeviceStorage() = Completable.create {
        // This removal runs each time the Completable is subscribed, and it completes right after
        // the call returns.
        light.facade.deviceManager.removeLight(light.id)
        it.onComplete()
    }

    /**
     * Delete the [Light] from the LIFX cloud
     *
     * @return [Completable]
     */
    private fun deleteRegisteredDevice() = Completable.create {

        // The request runs on the io scheduler, and its callback result is delivered on
        // ReactiveCommand.scheduler.
        light.facade.cloudServices.cloudDeviceRegistrationService.deleteRegisteredDevice(light.id,
                light.facade.cloudServices.authenticationKey, object : CloudDeviceRegistrationService.DeviceDeletedResponseHandler {
            override fun onComplete(e: CloudError?) {

                if (e == null) {
                    // The return keeps a successful result from also calling onError.
                    return it.onComplete()
                }

                // A non-null CloudError fails the Completable, wrapped as CloudErrorException.
                it.onError(CloudErrorException(e))
            }

        })
    }.subscribeOn(Schedulers.io()).observeOn(ReactiveCommand.scheduler)

}
