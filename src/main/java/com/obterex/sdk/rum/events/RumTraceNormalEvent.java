/*
 * A RUM event holding a name and a parameter map. trace hands it to the RUM module, which calls
 * toJson to build the body it posts.
 */
package com.obterex.sdk.rum.events;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named RUM event with its parameters; traced only while the rum module is enabled.
 */
public class RumTraceNormalEvent {
    private final String eventName;
    private final Map<String, Object> params;

    public RumTraceNormalEvent(String eventName, Map<String, Object> params) {
        this.eventName = eventName;
        this.params = params;
    }

    public void trace() {
        // When the rum module is not enabled, the event is dropped silently.
        if (ObterexSdk.isModuleEnabled("rum")) {
            ObterexRum.getInstance().trace(this);
        }
    }

    public JSONObject toJson(String appTag) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", eventName);
            json.put("app_id", appTag);
            // ts is taken when the JSON is built, not when the event was created.
            json.put("ts", System.currentTimeMillis());
            json.put("session_id", ContextUtils.getSessionId());
            json.put("properties", new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
