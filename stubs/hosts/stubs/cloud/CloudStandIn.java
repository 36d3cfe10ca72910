package stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.util.ByteUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * Stands in for the cloud service: the REST API at cloud_endpoint (accounts, devices, schedules,
 * scenes, themes, promotions, logs, tags) over HTTPS on 127.0.0.1, keeping everything posted in
 * memory per account and refusing a wrong password or bearer token; on the same port the public
 * HTTP API of the widgets (http_api_endpoint: v1/lights, v1/scenes) and the colour link service
 * (color_permalink_url), which act on the account's stand-in bulbs over the LAN protocol; and the
 * TLS message broker at
 * broker_host:broker_port ({@link Broker}). The TLS key pair is made with the JDK's keytool when
 * first needed, never stored in the tree; {@link #setUpHost()} makes this JVM (the host of the app)
 * trust it, as a device trusts the real service's certificate authority.
 */
public final class CloudStandIn implements AutoCloseable {
    public static final class Account {
        public final String email, password, uuid = UUID.randomUUID().toString();
        public final long createdAt = System.currentTimeMillis() / 1000;
        public final Map<String, JsonObject> scenes = new LinkedHashMap<>(), schedules = new LinkedHashMap<>();
        public final Map<String, Long> devices = new LinkedHashMap<>();
        public final Map<String, String> deviceTokens = new LinkedHashMap<>();
        public final List<JsonElement> logs = new ArrayList<>();
        public JsonArray palette = new JsonArray();
        public boolean passwordResetSent;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static final String PASSWORD = "standin";
    private static SSLContext tls;
    private static boolean urlFactorySet;

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Account> tokens = new ConcurrentHashMap<>();
    public final JsonArray curatedThemes = new JsonArray(), promotions = new JsonArray();
    private final HttpsServer server;
    private final Broker broker;
    private final Gson gson = new Gson();

    /** REST on an ephemeral port, the broker on brokerPort (0 for an ephemeral one). */
    public CloudStandIn(int brokerPort) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        broker = new Broker(this, tls(), brokerPort);
        curatedThemes.add(theme("Relaxing", 1, 30, 0.6f, 200, 0.5f));
        curatedThemes.add(theme("Energising", 2, 210, 1f, 120, 0.8f));
        promotions.add(parse("{\"uuid\":\"" + UUID.randomUUID() + "\",\"label\":\"News\",\"created_at\":0,\"updated_at\":0,"
                + "\"items\":[{\"uuid\":\"" + UUID.randomUUID() + "\",\"label\":\"Welcome\",\"new\":true,"
                + "\"message\":{\"title\":\"Welcome\",\"description\":\"Your lights are in the cloud.\",\"options\":[{\"label\":\"OK\",\"silent\":true}]}}]}"));
    }

    /** The value of the cloud_endpoint setting that points the app here. */
    public String endpoint() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public String brokerHost() {
        return "127.0.0.1";
    }

    public int brokerPort() {
        return broker.port();
    }

    /** Relays broker messages for the account's registered bulbs to a bulb answering on this UDP address. */
    public void relayTo(InetSocketAddress bulb) {
        broker.bulbs.add(bulb);
    }

    public Account account(String email) {
        return accounts.get(email);
    }

    @Override
    public void close() {
        server.stop(0);
        broker.close();
    }

    /**
     * Makes this JVM answer as an Android device would: it trusts the stand-in's certificate, and
     * URL connections go through OkHttp, as Android's platform HttpURLConnection does (which, unlike
     * the JDK's, throws FileNotFoundException from getInputStream for every error status).
     */
    public static synchronized void setUpHost() throws Exception {
        File store = keyStore();
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(store));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), new SecureRandom());
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        if (!urlFactorySet) {
            urlFactorySet = true;
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient.Builder()
                    .sslSocketFactory(context.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]).build()));
        }
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keyStore()), PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, new SecureRandom());
        }
        return tls;
    }

    /** A fresh self-signed key pair for 127.0.0.1, made once per JVM with keytool. */
    private static synchronized File keyStore() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "cloud-standin-" + ProcessHandle.current().pid() + ".p12");
        if (!file.exists()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            file.deleteOnExit();
        }
        return file;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    private JsonObject theme(String title, int order, float hue1, float brightness1, float hue2, float brightness2) {
        JsonObject theme = new JsonObject();
        theme.addProperty("uuid", UUID.randomUUID().toString());
        theme.addProperty("title", title);
        theme.addProperty("analytics_title", title.toLowerCase());
        theme.addProperty("order", order);
        JsonArray colors = new JsonArray();
        colors.add(parse(String.format("{\"hue\":%s,\"saturation\":1.0,\"brightness\":%s,\"kelvin\":3500}", hue1, brightness1)));
        colors.add(parse(String.format("{\"hue\":%s,\"saturation\":0.8,\"brightness\":%s,\"kelvin\":3500}", hue2, brightness2)));
        theme.add("colors", colors);
        return theme;
    }

    private static JsonElement parse(String json) {
        return json == null || json.isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(json);
    }

    /** A request that is refused with a status and the "error" text that the app reads. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            String method = exchange.getRequestHeaders().getFirst("X-Http-Method-Override");
            if (method == null) method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            JsonElement request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = route(method, path, request, exchange.getRequestHeaders().getFirst("Authorization"));
            if (body == null) status = 204;
        } catch (Refused e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            body = error;
        } catch (RuntimeException e) {
            status = 400;
            body = parse("{\"error\":\"malformed request\"}");
        }
        byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // one request per connection: the JDK's HttpsServer can stall a kept-alive one
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, String path, JsonElement request, String authorization) throws Refused {
        String[] part = path.split("/");
        switch (method + " " + path) {
            case "POST id/v1/sign_in": {
                String email = field(request, "email"), password = field(request, "password");
                Account account = accounts.get(email);
                if (account == null || !account.password.equals(password)) {
                    throw new Refused(HttpURLConnection.HTTP_UNAUTHORIZED, "Invalid email or password");
                }
                return credentials(account);
            }
            case "POST id/v1/sign_up": {
                String email = field(request, "email"), password = field(request, "password");
                if (!request.getAsJsonObject().has("tos_accepted") || !request.getAsJsonObject().get("tos_accepted").getAsBoolean()) {
                    throw new Refused(HttpURLConnection.HTTP_BAD_REQUEST, "The terms of service must be accepted");
                }
                Account account = new Account(email, password);
                if (accounts.putIfAbsent(email, account) != null) {
                    throw new Refused(HttpURLConnection.HTTP_CONFLICT, "An account with this email already exists");
                }
                return credentials(account);
            }
            case "POST id/v1/forgot_password": {
                Account account = accounts.get(field(request, "email"));
                if (account != null) account.passwordResetSent = true;
                return new JsonObject();
            }
            case "GET themes/v1/curated":
                return curatedThemes;
        }
        Account account = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (account == null) throw new Refused(HttpURLConnection.HTTP_UNAUTHORIZED, "Invalid access token");
        synchronized (account) {
            switch (method + " " + path) {
                case "GET devices/v2": {
                    JsonArray devices = new JsonArray();
                    account.devices.forEach((serial, registeredAt) -> {
                        JsonObject device = new JsonObject();
                        device.addProperty("luid", "02" + serial + "0000004c4946585632");
                        device.addProperty("serial_number", serial);
                        device.addProperty("shard_host", brokerHost());
                        device.addProperty("registered_at", registeredAt);
                        devices.add(device);
                    });
                    return devices;
                }
                case "POST devices/v2": {
                    JsonArray details = new JsonArray();
                    for (JsonElement entry : request.getAsJsonArray()) {
                        String serial = field(entry, "serial_number");
                        JsonObject detail = new JsonObject();
                        detail.addProperty("serial_number", serial);
                        detail.addProperty("token", account.deviceTokens.computeIfAbsent(serial, s -> newToken()));
                        detail.addProperty("shard_host", brokerHost());
                        detail.addProperty("created_at", System.currentTimeMillis() / 1000);
                        details.add(detail);
                    }
                    return details;
                }
                case "PUT devices/v2/register":
                    for (JsonElement serial : request.getAsJsonObject().getAsJsonArray("serial_numbers")) {
                        if (!account.deviceTokens.containsKey(serial.getAsString())) {
                            throw new Refused(HttpURLConnection.HTTP_BAD_REQUEST, "No token was issued for " + serial.getAsString());
                        }
                        account.devices.put(serial.getAsString().toLowerCase(), System.currentTimeMillis() / 1000);
                    }
                    return new JsonObject();
                case "DELETE devices/v2":
                    for (JsonElement serial : request.getAsJsonObject().getAsJsonArray("serial_numbers")) {
                        account.devices.remove(serial.getAsString());
                        account.deviceTokens.remove(serial.getAsString());
                    }
                    return new JsonObject();
                case "GET schedules/v2":
                    return array(account.schedules);
                case "POST schedules/v1":
                    return store(account.schedules, request.getAsJsonObject(), null, account);
                case "POST schedules/v1/bulk": {
                    JsonArray created = new JsonArray();
                    for (JsonElement schedule : request.getAsJsonObject().getAsJsonArray("schedules")) {
                        created.add(store(account.schedules, schedule.getAsJsonObject(), null, account));
                    }
                    JsonObject result = new JsonObject();
                    result.add("schedules", created);
                    return result;
                }
                case "DELETE schedule_tags/v1/matching": {
                    List<JsonElement> tags = list(request, "tags"), selectors = list(request, "selectors");
                    JsonArray deleted = new JsonArray();
                    account.schedules.values().removeIf(schedule -> {
                        boolean match = selectors.contains(schedule.getAsJsonObject("params").get("selector"))
                                && list(schedule, "tags").stream().anyMatch(tags::contains);
                        if (match) deleted.add(schedule);
                        return match;
                    });
                    return deleted;
                }
                case "GET scenes/v2":
                    return array(account.scenes);
                case "POST scenes/v2":
                    return store(account.scenes, request.getAsJsonObject(), null, account);
                case "GET themes/v1": {
                    JsonObject content = new JsonObject();
                    content.add("curated", curatedThemes);
                    content.add("custom", new JsonArray());
                    content.add("palette", account.palette);
                    return content;
                }
                case "PUT themes/v1/palette":
                    account.palette = request.getAsJsonObject().getAsJsonArray("colors");
                    return account.palette;
                case "DELETE themes/v1/palette":
                    account.palette = new JsonArray();
                    return null;
                case "GET promotions/v1":
                    return promotions;
                case "POST log/v1":
                    account.logs.add(request);
                    return new JsonObject();
                case "GET tags/v1":
                    return new JsonArray();
            }
            if (part.length == 3 && (path.startsWith("schedules/v1/") || path.startsWith("scenes/v2/"))) {
                Map<String, JsonObject> items = path.startsWith("scenes") ? account.scenes : account.schedules;
                if (!items.containsKey(part[2])) throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "Not found: " + part[2]);
                switch (method) {
                    case "PATCH": {
                        JsonArray updated = new JsonArray();
                        updated.add(store(items, request.getAsJsonObject(), part[2], account));
                        return updated;
                    }
                    case "PUT":
                        return store(items, request.getAsJsonObject(), part[2], account);
                    case "DELETE":
                        items.remove(part[2]);
                        return items == account.scenes ? null : new JsonArray();
                }
            }
        }
        Object answer = httpApi(method, path, request, account);
        if (answer != null) return answer;
        throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "No such resource: " + method + " " + path);
    }

    /** The public HTTP API and colour links; null for any other path. */
    private Object httpApi(String method, String path, JsonElement request, Account account) throws Refused {
        List<String> serials;
        synchronized (account) {
            serials = new ArrayList<>(account.devices.keySet());
        }
        Matcher state = Pattern.compile("v1/lights/(.+)/state").matcher(path);
        Matcher scene = Pattern.compile("v1/scenes/scene_id:(.+)/activate").matcher(path);
        JsonArray results = new JsonArray();
        if (method.equals("GET") && path.equals("v1/lights/all")) {
            for (String serial : serials) results.add(light(serial));
            return results;
        } else if (method.equals("GET") && path.equals("v1/scenes")) {
            synchronized (account) {
                return array(account.scenes);
            }
        } else if (method.equals("POST") && path.equals("color_permalinks/v1")) {
            JsonObject link = new JsonObject();
            link.addProperty("url", endpoint() + "/c/" + UUID.randomUUID());
            return link;
        } else if (method.equals("PUT") && state.matches()) {
            int power = field(request, "power").equals("on") ? 65535 : 0;
            for (String serial : serials) {
                JsonObject light = light(serial);
                for (String selector : state.group(1).split(",")) {
                    if (selector.equals("all") || selector.equals("id:" + serial)
                            || selector.equals("group_id:" + light.getAsJsonObject("group").get("id").getAsString())
                            || selector.equals("location_id:" + light.getAsJsonObject("location").get("id").getAsString())) {
                        ask(serial, 0, new LightDevice.SetPowerMessage(new LightDevice.SetPower(power, duration(request))));
                        results.add(result(serial));
                        break;
                    }
                }
            }
        } else if (method.equals("PUT") && scene.matches()) {
            JsonObject stored;
            synchronized (account) {
                stored = account.scenes.get(scene.group(1));
            }
            if (stored == null) throw new Refused(HttpURLConnection.HTTP_NOT_FOUND, "Not found: " + scene.group(1));
            for (JsonElement element : stored.getAsJsonArray("devices")) {
                JsonObject device = element.getAsJsonObject();
                String serial = device.get("serial_number").getAsString();
                if (!serials.contains(serial)) continue;
                if (device.has("color")) {
                    JsonObject color = device.getAsJsonObject("color");
                    ask(serial, 0, new LightDevice.SetColorMessage(new LightDevice.SetColor((short) 0, new LightDevice.Hsbk(
                            color.get("hue").getAsFloat() / 360f, color.get("saturation").getAsFloat(),
                            device.get("brightness").getAsFloat(), color.get("kelvin").getAsInt()), duration(request))));
                }
                ask(serial, 0, new LightDevice.SetPowerMessage(new LightDevice.SetPower(device.get("power").getAsString().equals("on") ? 65535 : 0, duration(request))));
                results.add(result(serial));
            }
        } else {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    private static long duration(JsonElement request) {
        JsonElement seconds = request.getAsJsonObject().get("duration");
        return seconds == null ? 0 : (long) (seconds.getAsFloat() * 1000);
    }

    private static JsonObject result(String serial) {
        JsonObject result = new JsonObject();
        result.addProperty("id", serial);
        // Every light gets status "ok" here, even one whose bulb never answers, while the public
        // HTTP API reports an unreachable light as offline or timed out in its result.
        result.addProperty("status", "ok");
        return result;
    }

    /** A light as the HTTP API lists it, from what its stand-in bulb answers; not connected when none does. */
    private JsonObject light(String serial) {
        List<Message> answers = ask(serial, 3, new LightDevice.GetMessage(new LightDevice.Get()),
                new Device.GetGroupMessage(new Device.GetGroup()), new Device.GetLocationMessage(new Device.GetLocation()));
        LightDevice.State state = new LightDevice.State();
        Device.StateGroup group = new Device.StateGroup();
        Device.StateLocation location = new Device.StateLocation();
        for (Message answer : answers) {
            if (answer instanceof LightDevice.StateMessage m) state = m.getPayload();
            if (answer instanceof Device.StateGroupMessage m) group = m.getPayload();
            if (answer instanceof Device.StateLocationMessage m) location = m.getPayload();
        }
        JsonObject light = new JsonObject();
        light.addProperty("id", serial);
        light.addProperty("label", answers.isEmpty() ? serial : state.getLabel());
        light.addProperty("connected", !answers.isEmpty());
        light.addProperty("power", state.getPower() == 0 ? "off" : "on");
        light.addProperty("brightness", state.getColor().getScaledBrightness());
        light.add("color", parse(String.format(Locale.ROOT, "{\"hue\":%f,\"saturation\":%f,\"kelvin\":%d}",
                state.getColor().getScaledHue() * 360, state.getColor().getScaledSaturation(), state.getColor().getKelvin())));
        light.add("group", parse(String.format("{\"id\":\"%s\",\"name\":\"%s\"}", ByteUtil.convertByteArrayToHexString(group.getGroup()), group.getLabel())));
        light.add("location", parse(String.format("{\"id\":\"%s\",\"name\":\"%s\"}", ByteUtil.convertByteArrayToHexString(location.getLocation()), location.getLabel())));
        return light;
    }

    /**
     * Sends the messages to the bulb with this serial at each address the broker relays to, and
     * returns up to count answers, each coming within half a second of the one before.
     */
    private List<Message> ask(String serial, int count, Message... messages) {
        List<Message> answers = new ArrayList<>();
        byte[] target = Arrays.copyOf(ByteUtil.convertHexStringToByteArray(serial), 8);
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(500);
            for (InetSocketAddress bulb : broker.bulbs) {
                for (Message message : messages) {
                    byte[] data = message.setHeader(target, new byte[6], false, 0, false).toData();
                    udp.send(new DatagramPacket(data, data.length, bulb));
                }
            }
            byte[] buffer = new byte[1024];
            for (int i = 0; i < count; i++) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                answers.add(Message.createMessage(ByteBuffer.wrap(buffer, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN)));
            }
        } catch (SocketTimeoutException e) {
            // no (further) answer: the bulb is not reachable
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return answers;
    }

    /** Checks a credentials field as the sign-in and sign-up forms do: present and not empty. */
    private static String field(JsonElement request, String name) throws Refused {
        JsonElement value = request.isJsonObject() ? request.getAsJsonObject().get(name) : null;
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
            throw new Refused(HttpURLConnection.HTTP_BAD_REQUEST, "The " + name.replace('_', ' ') + " is required");
        }
        return value.getAsString();
    }

    private static List<JsonElement> list(JsonElement object, String name) {
        List<JsonElement> list = new ArrayList<>();
        JsonElement value = object.getAsJsonObject().get(name);
        if (value != null && value.isJsonArray()) value.getAsJsonArray().forEach(list::add);
        return list;
    }

    private static JsonArray array(Map<String, JsonObject> items) {
        JsonArray array = new JsonArray();
        items.values().forEach(array::add);
        return array;
    }

    /** Saves a scene or schedule under its uuid (a new one when it has none), owned by the account. */
    private static JsonObject store(Map<String, JsonObject> items, JsonObject item, String uuid, Account account) {
        long now = System.currentTimeMillis() / 1000;
        if (uuid == null) {
            JsonElement given = item.get("uuid");
            uuid = given == null || given.isJsonNull() || given.getAsString().matches("[0-]*") ? UUID.randomUUID().toString() : given.getAsString();
        }
        JsonObject old = items.get(uuid);
        item.addProperty("uuid", uuid);
        item.addProperty("created_at", old != null ? old.get("created_at").getAsLong() : now);
        item.addProperty("updated_at", now);
        if (items == account.scenes) item.add("account", parse("{\"uuid\":\"" + account.uuid + "\"}"));
        items.put(uuid, item);
        return item;
    }

    private JsonElement credentials(Account account) {
        String token = newToken();
        tokens.put(token, account);
        TokenCredentials credentials = new TokenCredentials();
        credentials.setToken(token);
        credentials.setEmail(account.email);
        credentials.setUuid(account.uuid);
        credentials.setCreatedAt(account.createdAt);
        credentials.setUpdatedAt(account.createdAt);
        return gson.toJsonTree(credentials);
    }

    /** 32 random bytes in hex: the broker takes the same token as the bulbs' auth key. */
    static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
