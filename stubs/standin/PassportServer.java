/*
 * Stand-in for the SDK maker's account (Passport) server, which is not rebuilt. It listens on
 * 127.0.0.1 on an ephemeral port, keeps its accounts in memory and does the real work: express
 * accounts keyed by a guest id, email sign-up and sign-in with a password check, password-reset
 * requests for known emails, binding and unbinding an email, logout.
 * Requests: POST <url>/client_api.php with a form body whose "action" names the call.
 * Answers: {"code":0,"data":{account}} or {"code":n,"message":"..."}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PassportServer {
    public static final int UNKNOWN_ACTION = 1;
    public static final int NOT_SIGNED_IN = 2;
    public static final int EMAIL_TAKEN = 3;
    public static final int UNKNOWN_EMAIL = 4;
    public static final int WRONG_PASSWORD = 5;
    public static final int EMAIL_NOT_BOUND = 6;
    public static final int MISSING_FIELD = 7;

    private static class Account {
        String uid;
        String type;
        String email;
        String password;
    }

    private final HttpServer server;
    private final Map<String, Account> byGuestId = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> bySessionKey = new HashMap<>();
    /** The emails for which a password reset was asked, in order. */
    public final List<String> resetRequests = new ArrayList<>();
    private int nextUid = 100001;

    public PassportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/client_api.php", this::handle);
        server.start();
    }

    /** The base to give RuntimeConstantsUtils.setPassportClientEndpoint. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = answer(ConfigServer.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(Map<String, String> form) throws JSONException {
        String action = String.valueOf(form.get("action"));
        String email = form.get("email");
        String password = form.get("password");
        Account account;
        switch (action) {
            case "express_login":
                String guestId = form.get("guest_id");
                if (guestId == null || guestId.isEmpty()) return error(MISSING_FIELD, "guest_id is required");
                account = byGuestId.get(guestId);
                if (account == null) {
                    account = newAccount("express");
                    byGuestId.put(guestId, account);
                }
                return signIn(account);
            case "email_register":
                if (isEmpty(email) || isEmpty(password)) return error(MISSING_FIELD, "email and password are required");
                if (byEmail.containsKey(email)) return error(EMAIL_TAKEN, "email already taken");
                account = newAccount("email");
                setEmail(account, email, password);
                return signIn(account);
            case "email_login":
                account = email == null ? null : byEmail.get(email);
                if (account == null) return error(UNKNOWN_EMAIL, "unknown email");
                if (!account.password.equals(password)) return error(WRONG_PASSWORD, "wrong password");
                return signIn(account);
            case "reset_password":
                if (email == null || !byEmail.containsKey(email)) return error(UNKNOWN_EMAIL, "unknown email");
                resetRequests.add(email);
                return new JSONObject().put("code", 0).put("data", new JSONObject().put("email", email));
            case "bind_email":
                account = bySessionKey.get(form.get("session_key"));
                if (account == null) return error(NOT_SIGNED_IN, "not signed in");
                if (isEmpty(email) || isEmpty(password)) return error(MISSING_FIELD, "email and password are required");
                if (byEmail.containsKey(email)) return error(EMAIL_TAKEN, "email already taken");
                if (account.email != null) byEmail.remove(account.email);
                setEmail(account, email, password);
                return ok(account, form.get("session_key"));
            case "unbind_email":
                account = bySessionKey.get(form.get("session_key"));
                if (account == null) return error(NOT_SIGNED_IN, "not signed in");
                if (account.email == null || (email != null && !email.equals(account.email))) {
                    return error(EMAIL_NOT_BOUND, "email not bound to this account");
                }
                byEmail.remove(account.email);
                account.email = null;
                account.password = null;
                return ok(account, form.get("session_key"));
            case "logout":
                account = bySessionKey.remove(form.get("session_key"));
                if (account == null) return error(NOT_SIGNED_IN, "not signed in");
                return new JSONObject().put("code", 0);
            default:
                return error(UNKNOWN_ACTION, "unknown action " + action);
        }
    }

    private Account newAccount(String type) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.type = type;
        return account;
    }

    private void setEmail(Account account, String email, String password) {
        account.email = email;
        account.password = password;
        byEmail.put(email, account);
    }

    private JSONObject signIn(Account account) throws JSONException {
        String sessionKey = UUID.randomUUID().toString();
        bySessionKey.put(sessionKey, account);
        return ok(account, sessionKey);
    }

    private static JSONObject ok(Account account, String sessionKey) throws JSONException {
        JSONObject data = new JSONObject().put("uid", account.uid).put("session_key", sessionKey)
                .put("type", account.type);
        if (account.email != null) data.put("email", account.email);
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
