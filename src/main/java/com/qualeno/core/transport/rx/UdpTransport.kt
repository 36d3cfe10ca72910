package com.qualeno.core.transport.rx

import com.qualeno.core.structle.Message
import com.qualeno.core.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Date

class UdpTransport(val port: Int = 56700, val sendInitialDiscovery: Boolean = true) : ITransport {
    val type: TransportType = TransportType.UDP

    override var isConnected: Boolean = false
        set(value) {
            field = value
            // Both connecting and disconnecting update the timestamp.
            lastConnectionEvent = Date().time
        }
    override var lastConnectionEvent: Long = 0L
    var subscriber: FlowableEmitter<in SourcedMessage>? = null
    var socket: DatagramSocket? = null
    private var publisher: FlowableEmitter<in TargetedMessage>? = null
    private var socketClosesDueToUnsubscription = false

    /**
     * publish().autoConnect() opens one socket on the first subscription, and all subscribers
     * share its receive loop, which blocks a thread of its own: on a pooled thread it would hold
     * back whatever the pool hands that thread next.
     */
    override val messages: Flowable<SourcedMessage> = Flowable.create<SourcedMessage>({
        socketEmitter ->
        subscriber = socketEmitter
        Log.d("UdpTransport starting port $port")
        socketClosesDueToUnsubscription = false
        var errored = false

        if (!socketEmitter.isCancelled) {
            var senderSubscription: Disposable? = null
            try {
                // Created unbound so that wifiBinder and reuseAddress take effect before bind().
                socket = DatagramSocket(null)
                socket?.let {
                    socket ->
                    wifiBinder?.invoke(socket)
                    socket.useCompat {
                        socket.reuseAddress = true
                        socket.bind(InetSocketAddress(port))

                        // a single receive buffer is reused for every packet
                        val buf = ByteArray(1024)
                        val p = DatagramPacket(buf, buf.size)

                        // we need a backchannel to send messages to the UDP listener
                        val senderObservable = Flowable.create<TargetedMessage>({
                            senderSubscriber ->
                            publisher = senderSubscriber.serialize()
                        }, BackpressureStrategy.BUFFER)
                        senderSubscription = senderObservable.onBackpressureLatest()
                                .observeOn(Schedulers.io())
                                .subscribe {
                                    val data = it.message.toData()
                                    try {
                                        // A null address means broadcast, and the destination port
                                        // is always destinationPort whatever local port was bound.
                                        socket.send(DatagramPacket(data, 0, data.size, it.address ?: broadcastAddress, destinationPort))
                                    } catch (e: Exception) {
                                        Log.d("sending via udp failed " + e.message)
                                        // Closing the socket makes the blocking receive() throw,
                                        // which ends the listening loop.
                                        socket.close()
                                        if (! socketEmitter.isCancelled) {
                                            socketEmitter.onError(e)
                                        }
                                    }
                                }

                        if (sendInitialDiscovery) {
                            // send a broadcast light discovery message
                            val message = ReactiveTransportManager.discoveryMessage

                            // we send a single broadcast packet...
                            sendMessage(TargetedMessage(message, broadcastAddress))
                        }

                        socket.useCompat {
                            isConnected = true

                            // and continue listening for more packets
                            while (!socketEmitter.isCancelled) {
                                socket.receive(p)

                                if (p.length < 36) {
                                    // ignore short payloads -- they're not real messages...
                                    continue
                                }

                                val message = Message.createMessage(buf, p.address.hostAddress, Message.SourceType.LAN)
                                if (message != null) {
                                    socketEmitter.onNext(SourcedMessage(type, p.address, message))
                                }
                            }
                            socket.close()
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors after cancellation or a deliberate close are dropped, so the stream
                // completes instead.
                if (!socketEmitter.isCancelled && !socketClosesDueToUnsubscription) {
                    Log.d("disconnected from udp : " + e.message + " port $port")
                    socketEmitter.onError(e)
                    errored = true
                }
            } finally {
                // Runs on every exit, so afterwards sendMessage returns false until a new
                // subscription starts.
                isConnected = false
                senderSubscription?.dispose()
                publisher = null
            }
        }
        Log.d("UdpTransport port ${port} ended ${errored}")
        // A stream may end with either an error or a completion, never both, so completion is
        // skipped once onError was sent.
        if (!errored) {
            socketEmitter.onComplete()
        }
    }, BackpressureStrategy.BUFFER).doOnCancel {
        // Set before closing so that the exception from the blocked receive() is not reported as
        // an error.
        socketClosesDueToUnsubscription = true
        socket?.close()
    }.subscribeOn(Schedulers.newThread()).publish().autoConnect()

    /**
     * Returns false and drops the message when no listener is running, because nothing is queued.
     */
    override fun sendMessage(message: TargetedMessage): Boolean {
        if (publisher == null) {
            Log.d("queue message ${message.message} on null publisher (port $port)")
            return false
        }
        publisher?.onNext(message)
        return true
    }

    companion object : UdpTransportFactory {
        override fun create(port: Int, sendInitialDiscovery: Boolean): ITransport {
            return UdpTransport(port, sendInitialDiscovery)
        }

        /**
         * Where discovery broadcasts go, and the port that every packet is sent to; settings, so
         * that they can point at this machine.
         */
        @JvmStatic
        var broadcastAddress: InetAddress = InetAddress.getByName("255.255.255.255")
        @JvmStatic
        var destinationPort: Int = 56700
        /**
         * Called with the still unbound socket, before bind().
         */
        var wifiBinder: ((DatagramSocket) -> Unit)? = null
    }
}

// closes the socket after the block; a failing close is ignored when the block itself failed
inline fun <R> DatagramSocket.useCompat(block: (DatagramSocket) -> R): R {
    // Prevents the finally block from closing the socket a second time after the catch has already
    // closed it.
    var closed = false
    try {
        return block(this);
    } catch (e: Exception) {
        closed = true
        try {
            this.close();
        } catch (closeException: Exception) {
        }
        throw e
    } finally {
        if (!closed) {
            this.close();
        }
    }
}
