package stubs.bulb;

import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wifi;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stands in for a fresh (not yet set up) light's own Wi-Fi access point, as the app reaches it at
 * 172.16.0.1 while the phone is joined to the light's network: the TLS endpoint on TCP port 56700,
 * which presents the light's certificate, src/main/res/raw/cert_lcm.der (the one the app pins),
 * with its private key (KEY below: test data of this stand-in, no secret). The StandInBulb answers
 * the messages, among them the Wi-Fi ones (GetAccessPoints, SetAccessPoint, Get); its UDP messages
 * at that address reach StandInBulbs, where the bulb sits not answering until it has joined.
 *
 * Told to join a network that it sees (network) with the right password, the bulb reports
 * CONNECTING and CONNECTED, closes its access point and answers on the LAN; a wrong password gets
 * FAILED and the access point stays. Point the app here with the setting
 * device_access_point_address = 127.0.0.1 (ReactiveOnboardingProcessor.DEVICE_ADDRESS_KEY).
 */
public final class FreshBulbAccessPoint implements Closeable {
    public static final int DEFAULT_PORT = Integer.getInteger("stubs.bulb.ap.port", 56700);
    /** PKCS#8 EC private key of cert_lcm. */
    private static final String KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCDUQ76CT+gPNCBr4IvRL6xbRe2YFBE3L9iCZ+V6786Nrg==";

    public final StandInBulb bulb;
    /** The access point's name and address, as the phone's Wi-Fi scan shows them. */
    public final String ssid, bssid;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final List<Socket> clients = new ArrayList<>();
    private final SSLServerSocket server;
    private volatile boolean joined;

    /**
     * Adds the bulb to the LAN stand-in, not answering, and opens its access point: ssid from the
     * bulb's serial, bssid its serial with colons (d0:73:d5:...).
     */
    public FreshBulbAccessPoint(StandInBulbs lan, StandInBulb bulb, int port) throws Exception {
        this.bulb = bulb;
        bulb.answering = false;
        lan.add(bulb);
        ssid = "Bulb_" + bulb.serial.substring(6);
        bssid = bulb.serial.replaceAll("(..)(?!$)", "$1:");
        server = (SSLServerSocket) tls().getServerSocketFactory().createServerSocket(port, 5, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[]{"TLSv1.2"});
        Thread thread = new Thread(this::serve, "fresh bulb access point :" + port);
        thread.setDaemon(true);
        thread.start();
    }

    /** A network that the bulb sees, with its password ("" for an open one). */
    public FreshBulbAccessPoint network(String ssid, Wifi.Security security, String password) {
        passwords.put(ssid, password);
        List<Wifi.StateAccessPoints> seen = new ArrayList<>(bulb.accessPoints);
        seen.add(new Wifi.StateAccessPoints(Wifi.Interface.STATION, ssid, security));
        bulb.accessPoints = seen;
        return this;
    }

    /** True once the bulb has joined a network and closed its access point. */
    public boolean joined() {
        return joined;
    }

    @Override
    public synchronized void close() {
        try {
            server.close();
            for (Socket s : clients) s.close();
        } catch (IOException e) {
            // closing
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    clients.add(s);
                }
                Thread thread = new Thread(() -> talk(s), "fresh bulb connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // a closed server ends the loop
            }
        }
    }

    /** Each message: a little-endian size in its first two bytes; one write per answer. */
    private void talk(Socket s) {
        try (s; DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            while (true) {
                byte[] head = in.readNBytes(2);
                if (head.length < 2) return;
                int size = (head[0] & 0xff) | (head[1] & 0xff) << 8;
                byte[] data = new byte[size];
                System.arraycopy(head, 0, data, 0, 2);
                in.readFully(data, 2, size - 2);
                Message m = Message.createMessage(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                if (m == null) continue;
                List<Message> answers = new ArrayList<>(bulb.answer(m));
                boolean joins = false;
                if (m.getPayload() instanceof Wifi.SetAccessPoint set) {
                    String expected = passwords.get(set.getSsid());
                    joins = expected != null && (set.getSecurity() == Wifi.Security.OPEN || expected.equals(set.getPassword()));
                    bulb.wifiStatus = joins ? Wifi.Status.CONNECTED : Wifi.Status.FAILED;
                    if (joins) answers.add(new Wifi.StateMessage(new Wifi.State(Wifi.Status.CONNECTING)));
                    answers.add(new Wifi.StateMessage(new Wifi.State(bulb.wifiStatus)));
                }
                for (Message answer : answers) {
                    out.write(StandInBulbs.encode(bulb, m.getHeader(), answer));
                    out.flush();
                }
                if (joins) {
                    // the bulb leaves access point mode and shows up on the network it joined
                    Thread.sleep(200);
                    // Joining takes only the fixed 200 ms above; no network named in
                    // SetAccessPoint is joined or asked for an address, and the bulb answers on
                    // the LAN at once.
                    joined = true;
                    bulb.answering = true;
                    close();
                    return;
                }
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the app closed the connection
        }
    }

    private static SSLContext tls() throws Exception {
        Certificate cert;
        try (InputStream in = new FileInputStream(new File("src/main/res/raw/cert_lcm.der"))) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("lcm", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))),
                new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, new SecureRandom());
        return context;
    }
}
