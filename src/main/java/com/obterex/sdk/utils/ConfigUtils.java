/*
 * Loads the game's config JSON over volley. loadConfig clears the shared backup flag and requests
 * the primary endpoint for the game id. load builds a URL carrying game_id, a millisecond
 * timestamp and a signature over id, timestamp and key, then queues an uncached StringRequest on
 * NetworkUtils' shared queue. A body that parses as JSON goes to onSuccess, and any other body
 * goes to onError with InvalidConfigDocument. A network failure retries once against the backup
 * endpoint when one is set; otherwise, or when the backup also fails, it reports
 * FailedToConnectConfigServer.
 */
package com.obterex.sdk.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obterex.sdk.ObterexError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the game's config document from the config server, signed with the game's key; when
 * that server fails and a backup endpoint is set, from the backup, which the modules then use too.
 */
public class ConfigUtils {

    public interface OnLoadConfigListener {

        void onSuccess(JSONObject config);

        void onError(ObterexError error);
    }

    /**
     * Clearing the flag first makes every load start on the primary endpoint. It also re-arms the
     * single backup retry, even after an earlier load switched to the backup.
     */
    public static void loadConfig(OnLoadConfigListener listener) {
        RuntimeConstantsUtils.setUseBackup(false);
        load(RuntimeConstantsUtils.getConfigEndpoint(ContextUtils.getGameId()), listener);
    }

    private static void load(String endpoint, final OnLoadConfigListener listener) {
        String gameId = ContextUtils.getGameId();
        // The fresh timestamp is both sent and signed, so each request carries a different
        // signature.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String url = Uri.parse(endpoint).buildUpon()
                .appendQueryParameter("game_id", gameId)
                .appendQueryParameter("timestamp", timestamp)
                .appendQueryParameter("signature",
                        ContextUtils.makeSignature(gameId, timestamp, ContextUtils.getGameKey()))
                .build().toString();
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject config;
                try {
                    config = new JSONObject(response);
                } catch (JSONException e) {
                    listener.onError(ObterexError.InvalidConfigDocument);
                    return;
                }
                listener.onSuccess(config);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String backup = RuntimeConstantsUtils.getConfigEndpointBackup();
                // The flag limits fallback to one attempt: the backup's own failure finds the flag
                // set and reports the error instead of recursing. With no backup configured, the
                // primary's failure is reported at once.
                if (!TextUtils.isEmpty(backup) && !RuntimeConstantsUtils.isUseBackup()) {
                    RuntimeConstantsUtils.setUseBackup(true);
                    load(backup, listener);
                } else {
                    listener.onError(ObterexError.FailedToConnectConfigServer);
                }
            }
        });
        // Caching is off so that each load asks the server anew.
        request.setShouldCache(false);
        NetworkUtils.add(request);
    }
}
