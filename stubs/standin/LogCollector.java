/*
 * Stand-in for the SDK maker's BI and RUM log collector, on 127.0.0.1 and an ephemeral port. It
 * takes POSTs of newline-separated events with tag, timestamp, num and signature (the MD5 hex of
 * tag, timestamp and the app's key) in the query, checks the signature and the count, and keeps
 * what it took for the caller to read. Told to fail, it answers 500 and keeps nothing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogCollector {

    /** One request that the collector took. */
    public static class Batch {
        public final String tag;
        public final int num;
        public final List<String> events;

        Batch(String tag, int num, List<String> events) {
            this.tag = tag;
            this.num = num;
            this.events = events;
        }
    }

    private final HttpServer server;
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final List<Batch> batches = new CopyOnWriteArrayList<>();
    private volatile boolean failing = false;

    public LogCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", this::handle);
        server.start();
    }

    /** Takes events of this app tag (with any suffix; the longest tag matching wins) signed with this key. */
    public void addApp(String appTag, String appKey) {
        appKeys.put(appTag, appKey);
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    public List<Batch> getBatches() {
        return new ArrayList<>(batches);
    }

    /** Every event taken so far, in the order taken. */
    public List<String> getEvents() {
        List<String> events = new ArrayList<>();
        for (Batch batch : batches) {
            events.addAll(batch.events);
        }
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = ConfigServer.parseForm(exchange.getRequestURI().getRawQuery());
        String tag = String.valueOf(query.get("tag"));
        String app = null;
        for (String appTag : appKeys.keySet()) {
            if (tag.startsWith(appTag) && (app == null || appTag.length() > app.length())) {
                app = appTag;
            }
        }
        String key = app == null ? null : appKeys.get(app);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> events = body.isEmpty() ? List.of() : Arrays.asList(body.split("\n"));
        if (!"POST".equals(exchange.getRequestMethod())) {
            ConfigServer.respond(exchange, 405, "POST only");
        } else if (key == null || !ConfigServer.md5(tag + query.get("timestamp") + key)
                .equals(query.get("signature"))) {
            ConfigServer.respond(exchange, 403, "bad signature");
        } else if (!String.valueOf(events.size()).equals(query.get("num"))) {
            ConfigServer.respond(exchange, 400, "num does not match the events");
        } else if (failing) {
            ConfigServer.respond(exchange, 500, "failing as told");
        } else {
            batches.add(new Batch(tag, events.size(), events));
            ConfigServer.respond(exchange, 200, "ok");
        }
    }
}
