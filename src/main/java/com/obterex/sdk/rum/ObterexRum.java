/*
 * Singleton module that reads the RUM tag, key and log server URL from its config and may swap in
 * a backup URL during initialize. It then posts each traced event on its own with a timestamped
 * signature. trace reads the fields that initialize sets, so initialize comes first.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import org.json.JSONObject;

/**
 * Singleton RUM module: posts each traced event to the log server its config names, signed the
 * way BI's batches are.
 */
public class ObterexRum extends BaseModule {
    private static final String LOG_TAG = ObterexRum.class.getSimpleName();
    private static final ObterexRum instance = new ObterexRum();

    private String appTag;
    private String appKey;
    private String endpoint;

    public static ObterexRum getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // A second initialize keeps the first config.
        if (isModuleInitialized()) {
            return;
        }
        // getString throws when a key is missing, so a bad config leaves the module uninitialized.
        appTag = config.getString("rum_app_tag");
        appKey = config.getString("rum_app_key");
        endpoint = config.getString("log_server_url");
        // Without a backup URL the fallback is the primary one, so the switch below changes
        // nothing.
        String backupEndpoint = config.optString("log_server_url_backup", endpoint);
        // As in BI: with a backup config endpoint set, the backup log server is used in backup
        // mode, or when the log server's host does not answer.
        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
            if (RuntimeConstantsUtils.isUseBackup() || !SystemUtil.ping(endpoint.split("/")[2])) {
                endpoint = backupEndpoint;
            }
        }
        // Set last, so the module counts as initialized only after every required key was read.
        moduleConfig = config;
        moduleInitialized = true;
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    public void trace(RumTraceNormalEvent event) {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // num=1 because each request carries one event. The same timestamp goes into both the
        // query and the signature.
        final String url = endpoint + "?tag=" + appTag + "&timestamp=" + timeStamp + "&num=1"
                + "&signature=" + ContextUtils.makeSignature(appTag, timeStamp, appKey);
        // Failures are only logged, and the event is not retried.
        NetworkUtils.add(new ObterexStringRequest(url, event.toJson(appTag).toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(LOG_TAG, "RUM event sent: " + url);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "RUM event not sent: " + url);
                    }
                }));
    }
}
