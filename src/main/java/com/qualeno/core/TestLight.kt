/*
 * Light for tests whose outgoing messages pass through a settable delegate, so a test can script
 * each reply. Its entity facade is built from the given device storage (a new TestDeviceManager by
 * default), that storage's group manager, a TestTransportManager wrapping the same storage, and
 * TestCloudServices. Helper methods let a test flip reachability and store product, vendor and
 * firmware properties as client-sourced values.
 */
package com.qualeno.core

import com.qualeno.core.entity.EntityFacade
import com.qualeno.core.entity.FirmwareVersion
import com.qualeno.core.entity.IDeviceStorage
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.entity.Reachability
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.NoTransportAvailableException
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Single

class TestLight(id : LUID, deviceStorage:IDeviceStorage = TestDeviceManager()) : Light(id, EntityFacade(deviceStorage, deviceStorage.groupManager, TestTransportManager(deviceStorage), TestCloudServices())) {
    /**
     * Receives the arguments of send unchanged; set it before calling send, or every send fails
     * with NoTransportAvailableException.
     */
    var sendDelegate: ((Message, Protocol.MessageType, Class<*>, Boolean, Boolean, Boolean) -> Single<ObservableResult>)? = null
    override fun <TR : Any> send(message: Message, resultType: Protocol.MessageType, resultClass: Class<TR>, noResponseRequired: Boolean,
                           noResponseIsError: Boolean, multipleResponsesExpected: Boolean): Single<ObservableResult> {
        // Without a delegate the light behaves as if no transport could reach it
        return sendDelegate?.invoke(message, resultType, resultClass, noResponseRequired, noResponseIsError, multipleResponsesExpected) ?:
                Single.error<ObservableResult>(NoTransportAvailableException())
    }

    fun changeReachability(reachable:Boolean) {
        // Only the first Reachability flag follows the argument; the other two stay false in both
        // cases.
        onReachabilityUpdated(if(reachable) Reachability(true, false, false) else Reachability(false, false,false))
    }

    /**
     * With the defaults, product 20 and vendor 1 are stored, and both firmware versions come from
     * FirmwareVersion(0, 0) whatever values are passed.
     */
    fun setVersion(vendor: Long = 1, product: Long = 20) {
        setPropertyValueForKeyFromSource(product, "product", com.qualeno.core.entity.PropertySource.CLIENT)
        setPropertyValueForKeyFromSource(vendor, "vendor", com.qualeno.core.entity.PropertySource.CLIENT)
        setPropertyValueForKeyFromSource(FirmwareVersion(0, 0), "host_fw_version", PropertySource.CLIENT)
        setPropertyValueForKeyFromSource(FirmwareVersion(0, 0), "wifi_fw_version", PropertySource.CLIENT)
    }
}
