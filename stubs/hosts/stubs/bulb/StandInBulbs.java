package stubs.bulb;

import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.structle.Structle;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the light bulbs on the local network (binary LAN protocol over UDP): one socket on
 * 127.0.0.1 that answers for each StandInBulb it holds, from the bulbs' state in memory. A message
 * whose target is zero (discovery) reaches every bulb; any other reaches the bulb with that target.
 * Each answer carries the bulb's own target, the request's source and sequence, and goes back to
 * the address and port the request came from. The app sends every packet to one address and port
 * and learns a bulb's address from its answers, so all bulbs share this one socket.
 *
 * Point the app here with UdpTransport's settings: broadcastAddress 127.0.0.1 and destinationPort
 * getPort(). The default port, 26700 (property stubs.bulb.port), is below the ephemeral range and
 * apart from 56700, which the app's own legacy socket binds. StandInBulb.answer and encode know
 * no transport, so another endpoint (a fresh bulb's TLS access point) can answer with them too.
 */
public final class StandInBulbs implements Closeable {
    public static final int DEFAULT_PORT = Integer.getInteger("stubs.bulb.port", 26700);

    private final DatagramSocket socket;
    private final List<StandInBulb> bulbs = new CopyOnWriteArrayList<>();

    private StandInBulbs(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port));
        Thread thread = new Thread(this::serve, "stand-in bulbs :" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the given bulbs on the default port. */
    public static StandInBulbs start(StandInBulb... bulbs) throws IOException {
        return start(DEFAULT_PORT, bulbs);
    }

    /** Starts the given bulbs on a port; 0 takes a free one (see getPort). */
    public static StandInBulbs start(int port, StandInBulb... bulbs) throws IOException {
        StandInBulbs b = new StandInBulbs(port);
        for (StandInBulb bulb : bulbs) b.add(bulb);
        return b;
    }

    /**
     * The first count (1 to 4) of: colour bulb "Desk Lamp" and white bulb "Hall Light" in group
     * "Living Room", strip "Shelf Strip" and tile chain "Wall Tiles" in group "Office", all in
     * location "Home", serials d073d5000001 to d073d5000004.
     */
    public static StandInBulb[] standard(int count) {
        return Arrays.copyOf(new StandInBulb[]{
                new StandInBulb(StandInBulb.Kind.COLOUR, "d073d5000001", "Desk Lamp", "Living Room"),
                new StandInBulb(StandInBulb.Kind.WHITE, "d073d5000002", "Hall Light", "Living Room"),
                new StandInBulb(StandInBulb.Kind.STRIP, "d073d5000003", "Shelf Strip", "Office"),
                new StandInBulb(StandInBulb.Kind.TILES, "d073d5000004", "Wall Tiles", "Office")}, count);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public List<StandInBulb> bulbs() {
        return bulbs;
    }

    /** The bulb with this label or serial, or null. */
    public StandInBulb bulb(String labelOrSerial) {
        for (StandInBulb b : bulbs) if (labelOrSerial.equals(b.label) || labelOrSerial.equals(b.serial)) return b;
        return null;
    }

    public StandInBulb add(StandInBulb bulb) {
        bulb.port = getPort();
        bulbs.add(bulb);
        return bulb;
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
                Message m = Message.createMessage(ByteBuffer.wrap(buf, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN));
                if (m == null) continue;
                byte[] target = Arrays.copyOf(m.getHeader().getTarget(), 6);
                boolean all = Arrays.equals(target, new byte[6]);
                for (StandInBulb b : bulbs) {
                    if (!b.answering || !(all || Arrays.equals(target, b.target))) continue;
                    for (Message answer : b.answer(m)) {
                        byte[] data = encode(b, m.getHeader(), answer);
                        socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // a closed socket ends the loop; a packet that is no message is dropped
                if (!socket.isClosed()) System.err.println("stand-in bulbs: " + e);
            }
        }
    }

    /** An answer of bulb b to a request as bytes: not tagged, addressable, with b's target. */
    static byte[] encode(StandInBulb b, Protocol.Header request, Message answer) {
        Structle payload = answer.getPayload();
        Protocol.Header header = new Protocol.Header(payload.getSize(), Protocol.CURRENT_VERSION, true, false, (byte) 0,
                request.getSource(), Arrays.copyOf(b.target, 8), b.site, false, false, request.getSequence(), 0L,
                answer.getType().toInteger());
        ByteBuffer out = ByteBuffer.allocate(header.getSize() + payload.getSize()).order(ByteOrder.LITTLE_ENDIAN);
        header.put(out);
        payload.put(out);
        return out.array();
    }

    /** Starts count (default 2) standard bulbs on a port (default DEFAULT_PORT) and keeps them running. */
    public static void main(String[] args) throws Exception {
        StandInBulbs bulbs = start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT,
                standard(args.length > 0 ? Integer.parseInt(args[0]) : 2));
        System.out.println("stand-in bulbs on 127.0.0.1:" + bulbs.getPort());
        for (StandInBulb b : bulbs.bulbs()) System.out.println("  " + b);
        Thread.currentThread().join();
    }
}
