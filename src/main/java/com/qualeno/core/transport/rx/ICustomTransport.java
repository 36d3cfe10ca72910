package com.qualeno.core.transport.rx;

import com.qualeno.core.entity.LUID;

import io.reactivex.Flowable;

/**
 * Adds a device filter and its own incoming message stream to ITransport.
 */
public interface ICustomTransport extends ITransport
{
    boolean handlesDevice(LUID device);

    Flowable<SourcedMessage> getObservableMessages();
}
