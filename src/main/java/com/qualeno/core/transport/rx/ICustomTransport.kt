/*
 * Lets a transport claim devices through handlesDevice, and adds a second incoming stream besides
 * the inherited messages.
 */
package com.qualeno.core.transport.rx

import com.qualeno.core.entity.LUID

import io.reactivex.Flowable

/**
 * Adds a device filter and its own incoming message stream to ITransport.
 */
interface ICustomTransport : ITransport
{
    fun handlesDevice(device: LUID): Boolean

    val observableMessages: Flowable<SourcedMessage>
}
