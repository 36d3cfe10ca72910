package com.qualeno.core.transport.rx;

import io.reactivex.Flowable;

/**
 * An outgoing transport that also exposes incoming messages and connection state.
 */
public interface ITransport extends IOutgoingTransport {
    Flowable<SourcedMessage> getMessages();
    boolean isConnected();
    long getLastConnectionEvent();
}
