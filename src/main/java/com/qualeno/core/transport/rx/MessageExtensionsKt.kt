/*
 * Provides Rx helpers that match incoming SourcedMessage streams against a sent Message and that
 * send a Message over a resolved transport. awaitResponse and awaitAcknowledgement filter the
 * stream on header source, header sequence, message type and source target, and take the first
 * match or fail on timeout. observeResponse uses the message's header flags to choose which of
 * these to wait on, and wraps the outcome in ObservableResult. sendMessage asks a resolver for the
 * transport and address, then reports success, a failed send or no available transport as
 * Completable events.
 */
package com.qualeno.core.transport.rx

import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Create a [Single] which emits the first received response message that matches the given
 * [message].
 *
 * @param message The message to match against.
 * @param resultType The type of response message expected.
 * @param resultClass The class used to cast the response message body into the correct type.
 * @param timeoutMs The timeout length in milliseconds.
 */
fun <T> Flowable<SourcedMessage>.awaitResponse(
    message: Message,
    resultType: Protocol.MessageType,
    resultClass: Class<T>,
    timeoutMs: Long
): Single<T> {
    // All four fields must match, and the target is compared with contentEquals, so equal contents
    // are enough even in a different array. A payload that is not a resultClass makes cast throw,
    // which becomes an error of the Single. If the stream completes without a match, firstOrError
    // fails. If no match arrives within timeoutMs, timeout fails.
    return this.filter {
        it.message.header.source == message.header.source &&
                it.message.header.sequence == message.header.sequence &&
                it.message.type == resultType
                && it.message.source.target.contentEquals(message.source.target)
    }
        .map { resultClass.cast(it.message.payload) }
        .firstOrError()
        .timeout(timeoutMs, TimeUnit.MILLISECONDS)
}

/**
 * Create a [Single] which emits the first received acknowledgment message that matches the given
 * [message].
 *
 * @param message The message to match against.
 * @param timeoutMs The timeout length in milliseconds.
 */
fun Flowable<SourcedMessage>.awaitAcknowledgement(message: Message, timeoutMs: Long): Single<SourcedMessage> {
    // Same matching as awaitResponse, except that the type is fixed to DEVICE_ACKNOWLEDGEMENT and
    // the whole SourcedMessage is emitted without a cast.
    return this.filter {
        it.message.header.source == message.header.source &&
                it.message.header.sequence == message.header.sequence &&
                it.message.type == Protocol.MessageType.DEVICE_ACKNOWLEDGEMENT
                && it.message.source.target.contentEquals(message.source.target)
    }
        .firstOrError()
        .timeout(timeoutMs, TimeUnit.MILLISECONDS)
}

/**
 * Create a [Single] which emits the response, acknowledgment message, or lack thereof depending
 * on acknowledgement requirements.
 *
 * @param messages The Flowable to listen for response and/or acknowledgements.
 * @param resultType The type of response message expected.
 * @param resultClass The class used to cast the response message body into the correct type.
 * @param supportsAcknowledgement Whether acknowledgements are awaited when required.
 * @param timeOutMs The timeout length in milliseconds.
 */
fun <TR> Message.observeResponse(
    messages: Flowable<SourcedMessage>,
    resultType: Protocol.MessageType,
    resultClass: Class<TR>,
    supportsAcknowledgement: Boolean,
    timeOutMs: Long
): Single<ObservableResult> {
    // Nothing is awaited until the returned Single is subscribed, because the inner waits start
    // inside create.
    return Single.create { subscriber ->
        when {
            // This branch is checked first. A message needing both a response and an
            // acknowledgement therefore waits only for the response, whatever
            // supportsAcknowledgement is.
            header.responseRequired -> messages.awaitResponse(
                this,
                resultType,
                resultClass,
                timeOutMs
            )
                .subscribe({ result ->
                    subscriber.onSuccess(ObservableResult(ObservableResult.statusSuccess, result))
                }, { error ->
                    subscriber.onError(error)
                })

            // When acknowledgementRequired is true but supportsAcknowledgement is false, this
            // branch is skipped and the else branch succeeds at once.
            header.acknowledgementRequired && supportsAcknowledgement -> {
                messages.awaitAcknowledgement(this, timeOutMs)
                    .subscribe({ _ ->
                        subscriber.onSuccess(ObservableResult(ObservableResult.statusAcknowledged))
                    }, { error ->
                        subscriber.onError(error)
                    })
            }

            else -> {
                // The message needs neither a response nor an awaited acknowledgement, so it
                // succeeds immediately with a null result.
                subscriber.onSuccess(ObservableResult(ObservableResult.statusSuccess))
            }
        }
    }
}

/**
 * Create a [Completable] which determines the most significant transport and then
 * sends the [Message] across it.
 *
 * @param forceOnCloud Whether or not to force the message send over the cloud transport.
 * @param transportAndAddressResolver Resolves the transport and address to send over.
 */
fun Message.sendMessage(
    forceOnCloud: Boolean = false,
    transportAndAddressResolver: ITransportAndAddressResolver
): Completable {
    // Both forceOnCloud and the message destination go to the resolver. A null result from the
    // resolver becomes NoTransportAvailableException.
    return Completable.create { subscriber ->
        transportAndAddressResolver.mostSignificantTransportAndAddress(
            forceOnCloud,
            this.destination
        )?.let { transportAndAddress ->
            val (outgoing, address) = transportAndAddress
            // The outgoing transport's Boolean decides the outcome: false becomes
            // SentMessageFailedException. With RateLimitOutgoingTransport, true only means that
            // the message was queued.
            if (outgoing.sendMessage(TargetedMessage(this, address))) {
                subscriber.onComplete()
            } else {
                subscriber.onError(SentMessageFailedException())
            }
        } ?: subscriber.onError(NoTransportAvailableException())
    }
}
