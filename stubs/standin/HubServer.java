/*
 * Stand-in for the EvraRen hub API and its statistics and crash collectors (the SDK maker's
 * servers). It listens on 127.0.0.1 on an ephemeral port, answers in the hub's shape
 * {"error":1000,"result":...}, keeps every request it received, and can be told to fail a path.
 * Each path has a small handler in HANDLERS; add a path with one more entry there.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubServer {

    /** One request as the server received it. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Headers headers;
        public final String body;
        /** The body's bytes as sent. */
        public final byte[] raw;

        Received(String method, String path, String query, Headers headers, byte[] raw) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
        }

        /** The body as JSON (an empty object when there is none). */
        public JSONObject json() throws Exception {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    /** Works out a path's "result" from the request and what the server holds. */
    public interface Handler {
        Object handle(HubServer server, Received request) throws Exception;
    }

    /** A handler throws this to refuse a request: the hub answers 200 with the code in "error". */
    public static class Refused extends Exception {
        final int code;

        public Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The hub paths, each with its handler. */
    public static final Map<String, Handler> HANDLERS = new HashMap<>();

    static {
        // The statistics and crash collectors keep each log they receive and answer the count.
        Handler collector = (server, request) -> {
            JSONArray logs = request.json().optJSONArray("logs");
            List<JSONObject> kept = server.logs(request.path);
            for (int i = 0; logs != null && i < logs.length(); i++) {
                kept.add(logs.getJSONObject(i));
            }
            return new JSONObject().put("received", logs == null ? 0 : logs.length());
        };
        HANDLERS.put("/statistics/v1/3/logs/client", collector);
        HANDLERS.put("/statistics/v1/3/logs/crash", collector);
    }

    // ---- Purchase: the grey-market products the server holds, and Alipay (a payment service, not
    // rebuilt): its receipt always answers unpaid. ----
    /** The grey-market products, each {"market_product_id", "market_product_name", "amount_cn", ...}. */
    public final List<JSONObject> products = new CopyOnWriteArrayList<>();

    /** Paths that answer a plain HTML page rather than JSON. */
    public static final Map<String, Handler> PAGES = new HashMap<>();

    static {
        HANDLERS.put("/purchase/v1/greymarket/products", (server, request) -> new JSONArray(server.products));
        HANDLERS.put("/purchase/v1/alipay/receipt", (server, request) -> false);
        // The purchase page names the order, product and fee and goes on to the result page, which
        // goes on to the callback that closes the dialog.
        PAGES.put("/purchase/v1/alipay/purchase", (server, request) -> {
            Map<String, String> q = ConfigServer.parseForm(request.query);
            return "<html><body><p>Order " + q.get("out_trade_no") + ": " + q.get("subject") + ", " + q.get("total_fee")
                    + " CNY</p><a href=\"/alipay/asyn_payment_result.htm?out_trade_no=" + q.get("out_trade_no") + "\">Pay</a></body></html>";
        });
        PAGES.put("/alipay/asyn_payment_result.htm", (server, request) -> "<html><body><p>Order "
                + ConfigServer.parseForm(request.query).get("out_trade_no") + " submitted</p><a href=\"/alipay/callback\">Back to the game</a></body></html>");
        PAGES.put("/alipay/callback", (server, request) -> "<html><body><p>Done</p></body></html>");
    }

    static {
        // Push registration (REGISTER_PUSH_ID): keeps each device's push id with the query's fields.
        HANDLERS.put("/push/v1/device", (server, request) -> {
            JSONObject device = new JSONObject(ConfigServer.parseForm(request.query));
            if (device.optString("push_id").isEmpty() || device.optString("udid").isEmpty()) {
                throw new IllegalArgumentException("push_id and udid are required");
            }
            server.logs(request.path).add(device);
            return new JSONObject().put("push_id", device.getString("push_id"));
        });
    }

    static {
        // Profile pictures: an upload with the user's access token becomes the picture, answered
        // with its URL; remove, with the access token too, drops it.
        HANDLERS.put("/hub/v1/profile/image", (server, request) -> {
            String form = new String(request.raw, StandardCharsets.ISO_8859_1);
            if (!form.contains("name=\"access_token\"")) {
                throw new Refused(401, "no access token");
            }
            String boundary = "\r\n--" + request.headers.getFirst("Content-Type").replaceFirst(".*boundary=", "");
            int start = form.indexOf("\r\n\r\n", form.indexOf("name=\"file\"")) + 4;
            server.profileImage = form.substring(start, form.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
            return new JSONObject().put("profile_image", server.url() + "/profile/" + Integer.toHexString(Arrays.hashCode(server.profileImage)) + ".jpg");
        });
        HANDLERS.put("/hub/v1/profile/image/remove", (server, request) -> {
            if (!request.json().has("access_token")) {
                throw new Refused(401, "no access token");
            }
            server.profileImage = null;
            return new JSONObject().put("profile_image", "");
        });
    }

    private volatile byte[] profileImage;

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, List<JSONObject>> logs = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    public HubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:40123, to use as the hub or statistics domain. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** From now on requests to the path are answered with this HTTP status; 0 stops failing. */
    public void fail(String path, int status) {
        if (status == 0) {
            failures.remove(path);
        } else {
            failures.put(path, status);
        }
    }

    /** Every request received on the path, in order. */
    public List<Received> received(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The logs a collector path has taken. */
    public List<JSONObject> logs(String path) {
        return logs.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    /** The profile picture last uploaded and not removed, or null. */
    public byte[] profileImage() {
        return profileImage;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        String type = "application/json; charset=UTF-8";
        try {
            Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes());
            Handler handler = HANDLERS.get(request.path);
            Integer failure = failures.get(request.path);
            received.add(request);
            if (failure != null) {
                status = failure;
                answer = new JSONObject().put("error", 3000).put("result", "failed as told").toString();
            } else if (PAGES.containsKey(request.path)) {
                type = "text/html; charset=UTF-8";
                answer = String.valueOf(PAGES.get(request.path).handle(this, request));
            } else if (handler == null) {
                status = 404;
                answer = new JSONObject().put("error", 404).put("result", "no such path").toString();
            } else {
                answer = new JSONObject().put("error", 1000).put("result", handler.handle(this, request)).toString();
            }
        } catch (Refused e) {
            answer = "{\"error\":" + e.code + ",\"result\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":400,\"result\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
