package stubs.cloud;

import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.util.ByteUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stands in for the cloud's TLS message broker at broker_host:broker_port. A client
 * authenticates with Wan.SetAuthKey carrying its access token; the broker answers StateAuthKey,
 * then Wan.State CONNECTED to a Wan.Get. Every other LAN protocol message is relayed over UDP to
 * the stand-in bulbs when it targets a bulb registered to the client's account (or is a
 * broadcast), and only the replies from bulbs registered to that account are passed back.
 */
final class Broker implements AutoCloseable {
    final List<InetSocketAddress> bulbs = new CopyOnWriteArrayList<>();
    private final CloudStandIn cloud;
    private final SSLServerSocket server;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    Broker(CloudStandIn cloud, SSLContext tls, int port) throws IOException {
        this.cloud = cloud;
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.add(socket);
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.close();
            for (Socket socket : connections) socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "cloud-broker");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        AtomicReference<CloudStandIn.Account> account = new AtomicReference<>();
        try (socket; DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            daemon(() -> {
                byte[] buffer = new byte[1024];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        if (registered(account.get(), packet.getData())) {
                            send(out, Arrays.copyOf(packet.getData(), packet.getLength()));
                        }
                    } catch (IOException e) {
                        // socket closed with the connection
                    }
                }
            });
            while (true) {
                byte[] data = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                data[0] = (byte) data.length;
                data[1] = (byte) (data.length >> 8);
                in.readFully(data, 2, data.length - 2);
                Message message = Message.createMessage(data, socket.getInetAddress().getHostAddress(), Message.SourceType.CLIENT);
                Protocol.MessageType type = message == null ? null : message.getType();
                if (type == Protocol.MessageType.WAN_SET_AUTH_KEY) {
                    byte[] key = ((Wan.SetAuthKeyMessage) message).getPayload().getKey();
                    account.set(cloud.tokens.get(ByteUtil.convertByteArrayToHexString(key).toLowerCase()));
                    if (account.get() == null) {
                        send(out, fromBroker(new Wan.StateMessage(new Wan.State(Wan.Status.ERROR_UNAUTHORIZED))));
                        return;
                    }
                    send(out, fromBroker(new Wan.StateAuthKeyMessage(new Wan.StateAuthKey(key))));
                } else if (account.get() == null) {
                    send(out, fromBroker(new Wan.StateMessage(new Wan.State(Wan.Status.ERROR_UNAUTHORIZED))));
                    return;
                } else if (type == Protocol.MessageType.WAN_GET) {
                    send(out, fromBroker(new Wan.StateMessage(new Wan.State(Wan.Status.CONNECTED))));
                } else if (isBroadcast(data) || registered(account.get(), data)) {
                    for (InetSocketAddress bulb : bulbs) udp.send(new DatagramPacket(data, data.length, bulb));
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(socket);
        }
    }

    /** The serial number of the bulb a message is for or from: the first six bytes of its target. */
    private static String serial(byte[] data) {
        return ByteUtil.convertByteArrayToHexString(Arrays.copyOfRange(data, 8, 14)).toLowerCase();
    }

    private static boolean isBroadcast(byte[] data) {
        return serial(data).equals("000000000000");
    }

    private static boolean registered(CloudStandIn.Account account, byte[] data) {
        if (account == null) return false;
        synchronized (account) {
            return account.devices.containsKey(serial(data));
        }
    }

    private static byte[] fromBroker(Message message) {
        return message.setHeader(new byte[8], new byte[6], false, 0, false).toData();
    }

    /** One write per message, so that each arrives in a TLS record of its own. */
    private static void send(OutputStream out, byte[] data) throws IOException {
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }
}
