package com.obterex.sdk.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's log. Debug lines show only while logging is on; the API calls recorded by LogToFile
 * are kept, by API name, until clearLogSet.
 */
public class LogUtil {
    private static boolean LOG = false;
    private static JSONObject logMap = null;

    public static void setLOG(boolean log) {
        LOG = log;
    }

    public static void d(String tag, String msg) {
        if (LOG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** Records one call of the API with its arguments (null for none). */
    public static synchronized void LogToFile(String json, String apiName, String tag) {
        d(tag, apiName + " " + json);
        try {
            if (logMap == null) {
                logMap = new JSONObject();
            }
            logMap.accumulate(apiName, json == null ? "" : json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The recorded calls, or null when nothing was recorded. */
    public static synchronized JSONObject getLogMap() {
        return logMap;
    }

    public static synchronized void clearLogSet() {
        logMap = null;
    }
}
