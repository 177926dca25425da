package com.obterex.sdk.account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in account: user id, session key, account type and the email bound to it, if any.
 */
public class ObterexSession {
    final String userId;
    final String sessionKey;
    final ObterexAccountType accountType;
    final String email;

    ObterexSession(String userId, String sessionKey, ObterexAccountType accountType, String email) {
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.accountType = accountType;
        this.email = email;
    }

    /**
     * Reads a session from the passport server's account data or from toJsonString's output.
     */
    static ObterexSession fromJson(JSONObject json) {
        return new ObterexSession(json.optString("uid"), json.optString("session_key"),
                ObterexAccountType.fromString(json.optString("type")),
                json.isNull("email") ? null : json.optString("email"));
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", userId);
            json.put("session_key", sessionKey);
            json.put("type", accountType.toString());
            if (email != null) {
                json.put("email", email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
