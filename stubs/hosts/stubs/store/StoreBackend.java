/*
 * One HttpServer on a free loopback port serves both paths. Orders are recorded before the token
 * is checked, so a declined order still appears in orders, and inventoryRequests counts every
 * request to /store.json, whatever its method.
 */
package stubs.store;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.stripe.StripeStandIn;

/**
 * Stands in for the store backend of StoreActivity: plain HTTP on 127.0.0.1, serving
 * - GET /store.json: the inventory, {"version": inventoryVersion} (1, the app's);
 * - POST /stripe: an order (JSON) with the card token from Stripe; it is placed only when the
 *   billing stand-in charged that token, otherwise it is answered with an error.
 * Point the app here with the setting store_backend_url = url().
 */
public final class StoreBackend implements AutoCloseable {
    public volatile int inventoryVersion = 1;
    public volatile int inventoryRequests;
    /** The orders posted, placed or not. */
    public final List<JsonObject> orders = new CopyOnWriteArrayList<>();
    private final StripeStandIn billing;
    private final HttpServer server;

    public StoreBackend(StripeStandIn billing) throws IOException {
        this.billing = billing;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        server.createContext("/store.json", exchange -> {
            inventoryRequests++;
            answer(exchange, "{\"version\":" + inventoryVersion + "}");
        });
        server.createContext("/stripe", this::order);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void order(HttpExchange exchange) throws IOException {
        JsonObject order = new JsonParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        orders.add(order);
        boolean paid = order.has("token") && billing.isPaid(order.get("token").getAsString());
        answer(exchange, paid ? "{\"error\":false,\"message\":\"Order placed\"}" : "{\"error\":true,\"message\":\"Payment declined\"}");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
