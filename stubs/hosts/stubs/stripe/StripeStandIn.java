/*
 * Token ids follow the request counter (a third request, if paid, gives tok_standin_3), and isPaid
 * knows only the tokens issued while paid was true.
 */
package stubs.stripe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for Stripe's API host (billing), which the store's checkout asks for a card token
 * through Stripe's Android library: plain HTTP on 127.0.0.1, POST /v1/tokens. It answers unpaid: the
 * card is declined (402, a card_error) unless a test's own call to setPaid(true) lets it issue
 * tokens; the store backend stand-in asks isPaid(token). Point the app here with the setting
 * stripe_api_base = apiBase().
 */
public final class StripeStandIn implements AutoCloseable {
    public volatile int tokenRequests;
    private volatile boolean paid;
    private final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public StripeStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        server.createContext("/v1/tokens", this::token);
        server.start();
    }

    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** For tests only: whether cards are charged from now on. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isPaid(String token) {
        return token != null && paidTokens.contains(token);
    }

    private void token(HttpExchange exchange) throws IOException {
        tokenRequests++;
        // The body is read and ignored, where Stripe checks the key and card before issuing a
        // token.
        exchange.getRequestBody().readAllBytes();
        String body;
        int status;
        if (paid) {
            String id = "tok_standin_" + tokenRequests;
            paidTokens.add(id);
            status = 200;
            body = "{\"id\":\"" + id + "\",\"object\":\"token\",\"livemode\":false,\"used\":false,\"created\":"
                    + System.currentTimeMillis() / 1000 + ",\"card\":{\"id\":\"card_standin\",\"object\":\"card\",\"last4\":\"4242\"}}";
        } else {
            status = 402;
            body = "{\"error\":{\"type\":\"card_error\",\"code\":\"card_declined\",\"message\":\"Your card was declined.\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
