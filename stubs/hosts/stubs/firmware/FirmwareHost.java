package stubs.firmware;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the host of the firmware manifest and firmware files that FirmwareManifest and
 * FirmwareFileHelper download: plain HTTP on 127.0.0.1, serving
 * - /firmware/manifest: two lines, the address of the manifest data and its SHA256withRSA signature
 *   in Base64, made with this stand-in's key (manifest_key.pem beside this file: test data, no
 *   secret), whose certificate the app holds as assets/firmware/manifest_cert.pem;
 * - /firmware/manifest.json: the data: the app's bundled assets/firmware/firmware.manifest with one
 *   release for one product (firmware id FIRMWARE_ID, which also gains PROTOCOL_HTTP_UPGRADE);
 * - /firmware/FIRMWARE_ID/VERSION.zip: that release: a zip of the image "vendor_product.bin" (see
 *   image), whose CRC32 the manifest names.
 * Point the app here with the setting firmware_manifest_url = manifestUrl(). badSignature and
 * badFile make it sign the data wrongly or serve a zip other than the one the manifest names.
 */
public final class FirmwareHost implements Closeable {
    public static final String FIRMWARE_ID = "LCM3";

    public final long vendor, product, version, build;
    /** The SHA256withRSA signature of other data than the served one. */
    public volatile boolean badSignature;
    /** A zip whose CRC32 differs from the manifest's checksum. */
    public volatile boolean badFile;
    public volatile int dataRequests, fileRequests;
    private final HttpServer server;
    private final byte[] zip;

    /** Offers firmware version (major in the high 16 bits), built at build (ns), for the product. */
    public FirmwareHost(long vendor, long product, long version, long build) throws IOException {
        this.vendor = vendor;
        this.product = product;
        this.version = version;
        this.build = build;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry(vendor + "_" + product + ".bin"));
            z.write(image(version, build));
        }
        zip = bytes.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String manifestUrl() {
        return base() + "/firmware/manifest";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String versionName() {
        return (version >> 16) + "." + (version & 0xffff);
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (path.equals("/firmware/manifest")) {
                byte[] signed = badSignature ? (data() + " ").getBytes(StandardCharsets.UTF_8) : data().getBytes(StandardCharsets.UTF_8);
                body = (base() + "/firmware/manifest.json\n" + Base64.getEncoder().encodeToString(sign(signed)) + "\n").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/firmware/manifest.json")) {
                dataRequests++;
                body = data().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/firmware/" + FIRMWARE_ID + "/" + versionName() + ".zip")) {
                fileRequests++;
                body = zip.clone();
                if (badFile) body[body.length - 1] ^= 1;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /** The bundled manifest with the release of FIRMWARE_ID for the product. */
    private String data() throws IOException {
        JsonObject m = new JsonParser().parse(Files.readString(Path.of("src/main/assets/firmware/firmware.manifest"))).getAsJsonObject();
        JsonObject p = m.getAsJsonObject("vendors").getAsJsonObject(String.valueOf(vendor)).getAsJsonObject("products").getAsJsonObject(String.valueOf(product));
        p.addProperty("firmware", FIRMWARE_ID);
        JsonObject http = new JsonObject();
        http.addProperty("capability", "PROTOCOL_HTTP_UPGRADE");
        http.addProperty("cohesion", "AND");
        p.getAsJsonArray("capabilities").add(http);
        JsonObject side = new JsonObject();
        side.addProperty("timestamp", build);
        side.addProperty("version", versionName());
        JsonObject release = new JsonObject();
        release.add("host", side);
        release.add("wifi", side);
        CRC32 crc = new CRC32();
        crc.update(zip);
        release.addProperty("checksum", Long.toHexString(crc.getValue()));
        release.addProperty("url", base() + "/firmware/" + FIRMWARE_ID + "/" + versionName() + ".zip");
        JsonObject firmware = new JsonObject();
        firmware.add("latest", release);
        m.getAsJsonObject("firmwares").add(FIRMWARE_ID, firmware);
        return m.toString();
    }

    private static byte[] sign(byte[] data) throws Exception {
        String pem = Files.readString(Path.of("stubs/hosts/stubs/firmware/manifest_key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /**
     * A firmware image as a stand-in bulb takes it: the line "firmware VERSION BUILD", filler, and
     * the CRC32 of all that in the last four bytes.
     */
    public static byte[] image(long version, long build) {
        byte[] head = ("firmware " + version + " " + build + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] b = Arrays.copyOf(head, head.length + 4096 + 4);
        CRC32 crc = new CRC32();
        crc.update(b, 0, b.length - 4);
        ByteBuffer.wrap(b, b.length - 4, 4).putInt((int) crc.getValue());
        return b;
    }

    /** {version, build} of a whole image, or null for an image that fails its check. */
    public static long[] check(byte[] b) {
        if (b.length < 8) return null;
        CRC32 crc = new CRC32();
        crc.update(b, 0, b.length - 4);
        if (ByteBuffer.wrap(b, b.length - 4, 4).getInt() != (int) crc.getValue()) return null;
        String[] head = new String(b, 0, Math.min(b.length, 64), StandardCharsets.US_ASCII).split("[ \n]");
        return head[0].equals("firmware") ? new long[]{Long.parseLong(head[1]), Long.parseLong(head[2])} : null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
