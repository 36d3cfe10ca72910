/*
 * In-memory transport for tests: a test pushes SourcedMessages into processor to simulate incoming
 * traffic, and accepted outgoing TargetedMessages collect in sentMessages. The companion object
 * serves as a UDP transport factory that ignores port and polling flag and returns a new instance.
 * Because messages is shared through refCount, isConnected turns true on the first subscription
 * and false when the last subscriber cancels.
 */
package com.qualeno.core

import com.qualeno.core.transport.rx.ITransport
import com.qualeno.core.transport.rx.SourcedMessage
import com.qualeno.core.transport.rx.TargetedMessage
import com.qualeno.core.transport.rx.UdpTransportFactory

import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor

import java.util.Date

class TestTransport : ITransport {
    companion object : UdpTransportFactory {
        override fun create(port: Int, pollMulticastReachability: Boolean): ITransport = TestTransport()
    }

    override var lastConnectionEvent = 0L

    val processor = PublishProcessor.create<SourcedMessage>()
    val sentMessages = mutableListOf<TargetedMessage>()

    // The transport counts as connected while anyone is subscribed to the messages
    override val messages = processor.doOnSubscribe { isConnected = true }
            .doOnCancel { isConnected = false }
            .publish().refCount()

    override var isConnected: Boolean = false
        set(value) {
            field = value
            // Every assignment, even one repeating the current value, stamps lastConnectionEvent
            // with the current time in milliseconds.
            lastConnectionEvent = Date().time
        }

    override fun sendMessage(message: TargetedMessage): Boolean {
        // With no subscriber the message is not recorded and false tells the caller it was not
        // sent.
        if (isConnected) {
            sentMessages.add(message)
        }
        return isConnected
    }
}
