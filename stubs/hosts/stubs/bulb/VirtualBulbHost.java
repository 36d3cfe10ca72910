package stubs.bulb;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for the virtual bulb server (virtualbulb.example:56750), through which a virtual light
 * joins the app over TCP: a server on 127.0.0.1 with one colour StandInBulb labelled "Virtual LIFX
 * Bulb". When the app connects, the light announces itself with its state; every request that
 * follows is answered from the bulb's state in memory, one frame per write. Point the app here with
 * the settings virtual_bulb_host and virtual_bulb_port (VirtualBulbService).
 */
public final class VirtualBulbHost implements Closeable {
    public final StandInBulb bulb = new StandInBulb(StandInBulb.Kind.COLOUR, "d073d50000aa", "Virtual LIFX Bulb", "Virtual");
    private final ServerSocket server;

    public VirtualBulbHost() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, "virtual bulb host :" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "virtual bulb");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // a closed server ends the loop
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Message announce = new LightDevice.GetMessage();
            announce.setHeader(LUID.BROADCAST, false);
            answer(out, announce);
            while (true) {
                byte[] frame = new byte[Short.reverseBytes(in.readShort()) & 0xffff];
                frame[0] = (byte) frame.length;
                frame[1] = (byte) (frame.length >> 8);
                in.readFully(frame, 2, frame.length - 2);
                Message m = Message.createMessage(ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN));
                if (m != null && bulb.answering) answer(out, m);
            }
        } catch (IOException | RuntimeException e) {
            // the app closed the connection
        }
    }

    private void answer(OutputStream out, Message request) throws IOException {
        for (Message answer : bulb.answer(request)) {
            out.write(StandInBulbs.encode(bulb, request.getHeader(), answer));
            out.flush();
            try {
                // the app reads one frame per read
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
