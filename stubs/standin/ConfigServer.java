/*
 * Stand-in for the SDK maker's config server, on 127.0.0.1 and an ephemeral port. It serves the
 * config document it is given for a game id at /api/config, to a request signed as the SDK signs
 * it: the MD5 hex of game id, timestamp and the game's secret key.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigServer {
    private final HttpServer server;
    private final Map<String, String[]> games = new ConcurrentHashMap<>();

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/config", this::handle);
        server.start();
    }

    /** Serves this document to the game with this id, for requests signed with its key. */
    public void putDocument(String gameId, String secretKey, String document) {
        games.put(gameId, new String[] {secretKey, document});
    }

    /** The URL of the config document, for the launch option config_endpoint. */
    public String getEndpoint() {
        return getBaseUrl() + "/api/config";
    }

    /** The server's root, for ObterexSdk.setConfigEndpointBackup. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String[] game = games.get(String.valueOf(query.get("game_id")));
        int status;
        String body;
        if (game == null) {
            status = 404;
            body = "unknown game";
        } else if (!md5(query.get("game_id") + query.get("timestamp") + game[0])
                .equals(query.get("signature"))) {
            status = 403;
            body = "bad signature";
        } else {
            status = 200;
            body = game[1];
        }
        respond(exchange, status, body);
    }

    /** Decodes URL-encoded "key=value" pairs: a query or a form body (null gives none). */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
