/*
 * Opens a plain TCP socket when the message stream is first subscribed and reads raw bytes into a
 * fixed buffer. Once enough bytes arrive, it parses them as a message and emits it to subscribers.
 * Outgoing messages take a separate path: sendMessage pushes into an internal emitter, and a
 * batched pipeline writes them to the same socket on the io scheduler. All subscribers share one
 * connection. Cancelling the stream closes the socket, which ends the blocking read and completes
 * the stream rather than failing it. The publisher and connection flags are reset on every exit.
 */
package com.qualeno.core.transport.rx

import com.qualeno.core.entity.LUID
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Wan
import com.qualeno.core.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.TimeUnit

open class InsecureTcpTransport (
        val host: String,
        val port: Int,
        val timeout: Int = 5000) : ITransport {

    /**
     * Every assignment stamps lastConnectionEvent with the current epoch milliseconds, even when
     * the value does not change.
     */
    override var isConnected: Boolean = false
        set(value) {
            field = value
            lastConnectionEvent = Date().time
        }

    override var lastConnectionEvent: Long = 0

    val type: TransportType = TransportType.TCP
    val messageBuffer = ByteArray(1024)
    var subscriber: FlowableEmitter<in SourcedMessage>? = null
    /**
     * Non-null only while a connection's sender pipeline is live; sendMessage returns false
     * whenever it is null.
     */
    private var publisher: FlowableEmitter<in TargetedMessage>? = null
    private var socketClosesDueToUnsubscription = false
    var socket: Socket? = null

    /**
     * No subscribeOn is applied, so this block runs synchronously and blocks the thread that makes
     * the first subscription until the read loop ends.
     */
    override val messages: Flowable<SourcedMessage> = Flowable.create<SourcedMessage>({ s ->
        subscriber = s
        socketClosesDueToUnsubscription = false
        try {
            addr = InetAddress.getByName(host)
        } catch (e: Exception) {
            s.onError(e)
            return@create
        }

        address = InetSocketAddress(addr, port)
        // This flag stays true only on the path that calls onError, so the onComplete at the end
        // is skipped after an error has been emitted.
        var async = true

        var senderSubscription: Disposable? = null

        if(!s.isCancelled) {
            try {
                socket = Socket()
                // The use block closes the socket on every exit, whether the read loop returns
                // normally or throws.
                socket?.use { sock ->
                    sock.reuseAddress = true
                    sock.connect(address, timeout)

                    // buffer(250 ms, 1) emits a list as soon as one message arrives, or an empty
                    // list every 250 ms; flatMap unpacks each list, and writes then run on the io
                    // scheduler.
                    senderSubscription = Flowable.create<TargetedMessage>({ emitter ->
                        publisher = emitter.serialize()
                    }, BackpressureStrategy.BUFFER).onBackpressureLatest().buffer(250L, TimeUnit.MILLISECONDS, 1)
                            .flatMap { x ->
                                Flowable.fromIterable(x)
                            }.observeOn(Schedulers.io()).subscribe { message ->
                                val bs = message.message.toData()
                                try {
                                    message.message.setHeader(LUID.BROADCAST, false)
                                    sock.getOutputStream().write(bs, 0, bs.size)
                                    sock.getOutputStream().flush()
                                } catch (e: Exception) {
                                    Log.d("error sending tcp : " + e.message)
                                }
                            }

                    isConnected = true
                    var offset = 0
                    while (!s.isCancelled) {

                        // Each read appends after the bytes already held, so a message split
                        // across reads is reassembled; reads are capped so offset never passes
                        // 1024.
                        val number = sock.getInputStream().read(messageBuffer, offset, 1024 - offset)

                        // end of stream: the connection was closed
                        if (number == -1) throw IllegalStateException()

                        offset += number

                        // For example, reads of 20 and then 30 bytes leave offset at 20 and then
                        // 50; parsing happens at 50, and offset then returns to 0 for the next
                        // message.
                        if (offset >= 36) {
                            val message = Message.createMessage(ByteBuffer.wrap(messageBuffer, 0, offset).order(ByteOrder.LITTLE_ENDIAN))

                            // Answer a WAN auth key with a WAN state request.
                            when (message.type) {
                                Protocol.MessageType.WAN_STATE_AUTH_KEY ->  {
                                    // The reply goes through sendMessage, so it is queued on the
                                    // same sender pipeline as caller messages.
                                    sendMessage(TargetedMessage(Wan.GetMessage(Wan.Get()).apply {
                                        setHeader(LUID.BROADCAST, false)
                                    }))
                                }
                                else -> {}
                            }

                            s.onNext(SourcedMessage(type, addr, message))

                            offset = 0
                        }
                    }
                }
                async = false
            } catch (e: Exception) {
                // only report error if socket is closed by itself or by external means (not due to unsubscription)
                if (!s.isCancelled &&  !socketClosesDueToUnsubscription) {
                    Log.d("disconnected from tcp : " + e.message)
                    s.onError(e)
                } else
                    async = false
            } finally {
                // Resetting the publisher here makes sendMessage return false once the connection
                // is gone, until a new subscription builds a new sender.
                isConnected = false
                senderSubscription?.dispose()
                publisher = null
            }
        } else
            async = false

        Log.d("InsecureTcpTransport ended")
        if (!async) s.onComplete()
    }, BackpressureStrategy.BUFFER)
    .doOnCancel { socketClosesDueToUnsubscription = true; socket?.close() }
            .publish().autoConnect()

    override fun sendMessage(message: TargetedMessage): Boolean {
        if (publisher == null) {
            Log.d("queue message $message on null publisher")
            return false
        }
        publisher?.onNext(message)
        return true
    }

    /**
     * Both fields are assigned at the start of each subscription, before any code reads them.
     */
    lateinit var addr: InetAddress

    lateinit var address: InetSocketAddress
    private val mSecureRandom = SecureRandom()
}
