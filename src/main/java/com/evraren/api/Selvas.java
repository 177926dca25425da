package com.evraren.api;

import org.json.JSONObject;

/**
 * The hub SDK's entry point, one per process.
 */
public class Selvas {
    private static Selvas sInstance = null;

    public interface SelvasResponseListener {
        void onSuccess(int statusCode, int errorCode, JSONObject result);

        void onError(int statusCode, int errorCode, JSONObject result);
    }

    private Selvas() {
    }

    public static synchronized Selvas getInstance() {
        if (sInstance == null) {
            sInstance = new Selvas();
        }
        return sInstance;
    }
}
