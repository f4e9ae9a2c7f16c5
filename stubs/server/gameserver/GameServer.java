// Stand-in for the game server, not a rebuild of it: on 127.0.0.1 it answers only what the app
// asks of its server, /play and the app's social login. In place of Google's or Discord's sign-in,
// a login started at /api/auth/oauth/<provider>?app=<challenge> counts as signed in at once.
// Start: java stubs/server/gameserver/GameServer.java <port>
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameServer {
    // Signed-in challenges and the code that each was given.
    private final Map<String, String> signedIn = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Game server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Listens on 127.0.0.1 at the port given, 0 for a free one. */
    public static HttpServer start(int port) throws IOException {
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/play", exchange -> send(exchange, 200, "text/html",
                "<!doctype html><title>Game</title><h1>The game</h1>"
                        + "<p><a href=\"/api/auth/oauth/google\">Sign in with Google</a></p>"));
        server.createContext("/api/auth/oauth/", game::oauth);
        server.start();
        return server;
    }

    private void oauth(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        switch (path.substring("/api/auth/oauth/".length())) {
            case "google":
            case "discord":
                String challenge = query.get("app");
                if (challenge == null) {
                    send(exchange, 400, "text/plain", "This stand-in signs in the app only: app= is missing.");
                    return;
                }
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String code = base64Url(bytes);
                signedIn.put(challenge, code);
                exchange.getResponseHeaders().set("Location", "lorrator://auth?code=" + code);
                send(exchange, 302, "text/plain", "Signed in.");
                return;
            case "app-ready":
                String challenged = query.get("challenge");
                boolean ready = challenged != null && signedIn.containsKey(challenged);
                send(exchange, 200, "application/json", "{\"ready\": " + ready + "}");
                return;
            case "app-finish":
                finish(exchange, query);
                return;
            default:
                send(exchange, 404, "text/plain", "Not found.");
        }
    }

    private void finish(HttpExchange exchange, Map<String, String> query) throws IOException {
        String verifier = query.get("verifier");
        String code = query.get("code");
        String why = query.containsKey("social") ? query.get("social") : "unknown or used login";
        if (verifier != null) {
            String challenge = base64Url(sha256(verifier));
            String given = signedIn.get(challenge);
            if (given != null && (code == null || code.equals(given)) && signedIn.remove(challenge, given)) {
                byte[] session = new byte[24];
                random.nextBytes(session);
                exchange.getResponseHeaders().add("Set-Cookie",
                        "session=" + base64Url(session) + "; Path=/; HttpOnly");
                send(exchange, 200, "text/html", "<!doctype html><p>Signed in. <a href=\"/play\">Play</a></p>");
                return;
            }
        }
        send(exchange, 400, "text/plain", "The login did not finish: " + why);
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
