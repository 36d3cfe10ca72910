/*
 * Extends sending with receiving: a Flowable of sourced messages, a connected flag and a Long last
 * connection event.
 */
package com.qualeno.core.transport.rx

import io.reactivex.Flowable

/**
 * An outgoing transport that also exposes incoming messages and connection state.
 */
interface ITransport : IOutgoingTransport {
    val messages: Flowable<SourcedMessage>
    val isConnected: Boolean
    val lastConnectionEvent: Long
}
