package com.qualeno.core.transport.rx

import com.qualeno.core.auth.CloudConfigurationStore
import com.qualeno.core.entity.LUID
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Wan
import com.qualeno.core.util.ByteUtil
import com.qualeno.core.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.TimeUnit

import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

// class to deal with a tcp connection to bulbs
class TcpTransport(
    // host to connect to
    val host: String,
    // port to connect to
    val port: Int,
    val certificate: Array<X509Certificate>?,
    val keyManagers: Array<KeyManager>,
    val configStore: CloudConfigurationStore?,
    // if the client wants to set a timeout for the service, set it below

    val timeout: Int = 5000
): ITransport {
    // set the transport type
    val type = TransportType.TCP

    // buffer for storing incoming messages
    val messageBuffer: ByteArray = ByteArray(1024)

    // socket for sending and receiving our bulb messages
    var socket: Socket? = null

    // ip address for the host
    lateinit var addr: InetAddress

    // socket address for the host
    lateinit var address: InetSocketAddress

    // secure random seed generator for SSL Context Trust Manager
    private val mSecureRandom = SecureRandom()

    val sslSocketFactory: SSLSocketFactory
    init {
        val sc = SSLContext.getInstance("TLS")

        sc.init(keyManagers, if(certificate != null) arrayOf<TrustManager>(LifxBulbTrustManager(certificate)) else null, mSecureRandom)
        sslSocketFactory = sc.socketFactory
    }

    // connection status for this tcp tranport
    private var connected = false

    // timestamp of the last connection state change on the transport
    private var lastConnectionEventAt: Long = 0

    // set transport connection to the specified value
    fun setConnected(c: Boolean) {
        connected = c;
        setLastConnectionEvent(Date().time)
    }

    // get transport last connection state change timestamp
    override val lastConnectionEvent: Long
        get() = this.lastConnectionEventAt

    // set last connection to a specified epoch
    fun setLastConnectionEvent(t: Long) {
        lastConnectionEventAt = t
    }

    // test if we are conncted
    override val isConnected: Boolean
        get() = connected

    private var socketClosesDueToUnsubscription = false

    var subscriber: FlowableEmitter<in SourcedMessage>? = null

    override val messages: Flowable<SourcedMessage> = Flowable.create(FlowableOnSubscribe<SourcedMessage> { subscriber ->
        this.subscriber = subscriber
        socketClosesDueToUnsubscription = false
        Log.d("TcpTransport starting")
        var hasTrappedException = false
        // setup the address for the host.
        val adr  = DnsResolver.resolve(host)
        if(adr == null)
        {
            if(!subscriber.isCancelled) subscriber.onError(Exception("could not resolve $host"))
        }
        else
        {
            addr = adr;
            // setup the socket address using host/port
            address = InetSocketAddress(addr, port);
            if (!subscriber.isCancelled) {
                var pubDisp: Disposable? = null
                try {
                    // allocate a new socket
                    socket = Socket()
                    socket?.useCompat { s: Socket ->
                        // set socket specification regarding reuse address
                        s.reuseAddress = true;

                        // connect this new socket to the host/port
                        s.connect(address, timeout)

                        // wrap a SSL socket around our normal socket
                        val sock = (sslSocketFactory.createSocket(s, addr.hostAddress, port, true) as SSLSocket).apply {
                            useClientMode = true

                            // start the handhsake etc
                            session
                        }
                        pubDisp = Flowable.create(FlowableOnSubscribe<TargetedMessage> { publisher = it.serialize() }, BackpressureStrategy.BUFFER)
                                .onBackpressureLatest() // buffer message 250ms before sending them all off
                                .buffer(250, TimeUnit.MILLISECONDS, 1).flatMap({ t -> Flowable.fromIterable(t) }).observeOn(Schedulers.io())
                                .subscribe({ t ->
                                    val buff = t.message.toData()
                                    try {
                                        sock.outputStream.write(buff, 0, buff.size)
                                        sock.outputStream.flush()
                                    } catch (e: Exception) {
                                        Log.d("error sending tcp : ${e.message}")
                                        s.close() // ensure socket is closed on send error
                                    }
                                })
                        if (configStore != null) {
                            // authenticate the connection with the stored token
                            val credentials = configStore.retrieveCredentials()
                            val msg = Wan.SetAuthKeyMessage(Wan.SetAuthKey(ByteUtil.convertHexStringToByteArray(credentials?.token)))
                            msg.setHeader(LUID.BROADCAST, false)
                            sendMessage(TargetedMessage(msg))
                        }
                        sock.useCompat {
                            setConnected(true)
                            val len = 1024 - 0
                            var index = 0
                            while (!subscriber.isCancelled) {
                                // read from the socket
                                val readLen = sock.inputStream.read(messageBuffer, index, len - index)
                                index += readLen
                                // A read may hold several messages, or part of one; each starts
                                // with its size (2 bytes, little endian, at least a header).
                                while (index >= 36) {
                                    val size = maxOf((messageBuffer[0].toInt() and 0xFF) or ((messageBuffer[1].toInt() and 0xFF) shl 8), 36)
                                    if (index < size) break
                                    // message was large enough --> create it
                                    val t = Message.createMessage(messageBuffer, addr.hostAddress, Message.SourceType.CLOUD)
                                    if (t != null) {
                                        // AUTO Handle Authentication on cloud connection and check for now device is on wan

                                        when(t.type) {
                                            Protocol.MessageType.WAN_STATE_AUTH_KEY -> {
                                                val msg = Wan.GetMessage(Wan.Get())
                                                msg.setHeader(LUID.BROADCAST, false)
                                                sendMessage(TargetedMessage(msg))
                                            }
                                            Protocol.MessageType.WAN_STATE -> {
                                                when((t as? Wan.StateMessage)?.payload?.status) {
                                                    Wan.Status.CONNECTED -> {
                                                        if((t as Wan.StateMessage).source.serialNumber == "000000000000") {
                                                            // ensure we are requesting devices from cloud transport sending a discovery
                                                            sendMessage(TargetedMessage(ReactiveTransportManager.discoveryMessage))
                                                        }
                                                    }
                                                    else -> {}
                                                }
                                            }
                                            else -> {}
                                        }
                                        subscriber.onNext(SourcedMessage(type, addr, t))
                                    } else {
                                        Log.w("message buffer coulnd't create message : ")
                                    }
                                    // the bytes after this message start the next one
                                    System.arraycopy(messageBuffer, size, messageBuffer, 0, index - size)
                                    index -= size
                                }
                            }
                            sock.close()
                            s.close()
                        }
                    }
                } catch (e: Exception) {
                    if(!subscriber.isCancelled && !socketClosesDueToUnsubscription) {
                        Log.d("disconnected from tcp : ${e.message}")
                        subscriber.onError(e)
                        hasTrappedException = true
                    }
                } finally {
                    pubDisp?.dispose()
                    publisher = null
                    setConnected(false)
                }
            }
            Log.d("TcpTransport ended")
            if(!hasTrappedException) subscriber.onComplete()
        }
    }, BackpressureStrategy.BUFFER)
            .doOnCancel(Action {
                socketClosesDueToUnsubscription = true; socket?.close()
            }).subscribeOn(Schedulers.newThread()).publish().autoConnect()


    private var publisher: FlowableEmitter<in TargetedMessage>? = null
    // Queue the send request
    override fun sendMessage(message: TargetedMessage): Boolean
    {
        if(publisher == null)
            Log.d("queue message $message on null publisher")
        else {
            publisher?.onNext(message)
            return true
        }
        return false
    }
}

// runs the block with this socket and closes the socket afterwards, also when the block fails
inline fun <R> Socket.useCompat(block: (Socket) -> R): R {
    var closed = false
    try {
        return block(this)
    } catch (e: Exception) {
        closed = true
        try {
            close()
        } catch (closeException: Exception) {
        }
        throw e
    } finally {
        if (!closed) {
            close()
        }
    }
}
