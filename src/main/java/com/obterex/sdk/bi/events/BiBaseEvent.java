/*
 * Builds one BI analytics event: the constructor fills two JSON objects, attributes (event name,
 * app id, data version, timestamp, session and user) and properties (device, user, install, locale
 * and ad-id fields), from the current user, device helpers, stored values and the BI module.
 * Calling trace() then passes the whole event to ObterexBi. User fields that are null fall back to
 * the most recently stored server id, level and VIP level. Events named "new_user" also send a RUM
 * trace carrying the creation timestamp and user id.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.biException.UnRunSessionStartExcption;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses reach the protected fields directly, so they can add entries after this constructor
 * has filled them.
 */
public class BiBaseEvent {
    private static final String LOG_TAG = BiBaseEvent.class.getSimpleName();

    protected EventTag eventTag;
    protected JSONObject properties;
    protected JSONObject attributes;
    protected String eventName;

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;

        // Custom-tagged events and the "new_user" event may be built before the BI session starts;
        // any other event built then throws instead of producing data.
        if (eventTag != EventTag.Custom && !"new_user".equals(eventName) && !ObterexBi.isIsSessionStarted()) {
            throw new UnRunSessionStartExcption();
        }

        Activity currentActivity = ContextUtils.getCurrentActivity();
        UserInfo currentUser = ContextUtils.getCurrentUser();

        // A null current user leaves every user field null. JSONObject.put drops a key whose value
        // is null, so user_id and game_user_id are then left out.
        String userId = currentUser == null ? null : currentUser.getUid();
        String gameServerId = currentUser == null ? null : currentUser.getGameServerId();
        String level = currentUser == null ? null : currentUser.getLevel();
        String vipLevel = currentUser == null ? null : currentUser.getVipLevel();
        String gameUserId = currentUser == null ? null : currentUser.getGameUserId();
        String userIdCreateTs = currentUser == null ? null : currentUser.getUidCreateTs();

        // The version string joins the version name and code with a dot, so name 1.2 and code 34
        // give "1.2.34".
        String appVersion = DeviceUtils.getGameVersionName(currentActivity) + "."
                + DeviceUtils.getGameVersionCode(currentActivity);

        attributes = new JSONObject();
        properties = new JSONObject();

        try {
            attributes.put("event", eventName);
            attributes.put("app_id", BiEventQueue.getAppTag());
            attributes.put("data_version", BiEventQueue.getDataVersion());
            long bi_ts = SystemUtil.getAppLiveTime();
            Log.e(LOG_TAG, "bi ts :" + bi_ts);
            // The type of ts depends on the source: a positive app live time is stored as a
            // number, while a zero or negative one falls back to the wall-clock time stored as a
            // string.
            attributes.put("ts", bi_ts > 0 ? (Object) bi_ts : System.currentTimeMillis() + "");

            attributes.put("session_id", ContextUtils.getSessionId());
            attributes.put("user_id", userId);

            properties.put("android_id", DeviceUtils.getAndroidId(currentActivity));
            properties.put("device", DeviceUtils.getDeviceName());

            if (ObterexBi.getInstance().getGooglePlayAdId() != null) {
                properties.put("gaid", ObterexBi.getInstance().getGooglePlayAdId());
            }

            // Each of these three fields prefers the current user's value and otherwise uses the
            // last one kept in local storage. When neither exists, the key is left out.
            if (gameServerId != null) {
                properties.put("gameserver_id", gameServerId);
            } else {
                String recentlyGameServerId = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (recentlyGameServerId != null)
                    properties.put("gameserver_id", recentlyGameServerId);
            }
            if (level != null) {
                properties.put("level", level);
            } else {
                String recentlyLevel = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (recentlyLevel != null)
                    properties.put("level", recentlyLevel);
            }

            if (vipLevel != null) {
                properties.put("vip_level", vipLevel);
            } else {
                String recentlyVipLevel = LocalStorageUtils.retrieve("CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if (recentlyVipLevel != null)
                    properties.put("vip_level", recentlyVipLevel);
            }

            properties.put("app_version", appVersion);
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());

            // An explicit game language set on ObterexSdk overrides the runtime default language.
            if (ObterexSdk.gameLanguageCode == null) {
                properties.put("lang", RuntimeConstantsUtils.getLanguageCode());
            } else {
                properties.put("lang", ObterexSdk.gameLanguageCode);
            }

            properties.put("device_lang", DeviceUtils.getLanguage(Locale.getDefault()));
            properties.put("install_source", ObterexBi.getInstance().getInstallSource());
            properties.put("game_user_id", gameUserId);

            properties.put("app_install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));
            // The stored record is JSON holding fpid and created_ts. With no record, install_ts is
            // the app's first install time. With a record whose fpid equals the current user id,
            // both fpid_create_ts and install_ts take its created_ts. With any other fpid, neither
            // key is written.
            String createdRecord = LocalStorageUtils.retrieve("created_ts", "");
            if (TextUtils.isEmpty(createdRecord)) {
                properties.put("install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));
            } else {
                JSONObject record = new JSONObject(createdRecord);
                // A record missing fpid or created_ts makes getString throw JSONException, which
                // jumps to the catch below and leaves the rest of properties unset.
                if (userId != null && userId.equals(record.getString("fpid"))) {
                    // The stored value also replaces the user's own creation timestamp for the
                    // new_user trace below.
                    userIdCreateTs = record.getString("created_ts");
                    Log.e(LOG_TAG, "userIdCreateTs:"+userIdCreateTs);
                    properties.put("fpid_create_ts", userIdCreateTs);
                    properties.put("install_ts", userIdCreateTs);
                }
            }

            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (timeZone != null) {
                properties.put("time_zone", timeZone);
            }

            // Try to get adid without directly importing Adjust SDK
            String adid = null;
            // The helper is loaded by name, so the adid field is filled only when that class is on
            // the classpath. Otherwise the caught exceptions are just logged and adid stays
            // absent.
            try {
                Class<?> helperClass = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
                Object helper = helperClass.newInstance();
                adid = (String) helperClass.getMethod("getAdjustId").invoke(helper);
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "ADJUST module not support(ClassNotFoundException)");
            } catch (NoSuchMethodException e) {
                Log.e(LOG_TAG, "ADJUST module not support(NoSuchMethodException)");
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "ADJUST module not support(IllegalAccessException)");
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "ADJUST module not support(InvocationTargetException)");
            } catch (InstantiationException e) {
                Log.e(LOG_TAG, "ADJUST module not support(InstantiationException)");
            }

            if (adid != null) {
                properties.put("adid", adid);
            }

            String imei = DeviceUtils.getDeviceId(currentActivity);
            if (imei != null) {
                properties.put("imei", imei);
            }

            String availableMemory = DeviceUtils.getSystemAvaialbeMemorySize();
            if (availableMemory != null) {
                properties.put("available_memory", availableMemory);
            }

            // CPU rate is collected only below API level 24 (N), and a reading of exactly zero is
            // left out.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                float cpuRate = DeviceUtils.getProcessCpuRate();
                if (cpuRate != 0) {
                    properties.put("cpu_rate", cpuRate);
                }
            }
            properties.put("os_sdk_number", Build.VERSION.SDK_INT);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after the JSON step whether or not it failed, so the trace still goes out with
        // whatever user id and timestamp were found.
        if (eventName.equals("new_user")){
            HashMap<String, Object> params = new HashMap<>();
            params.put("created_ts", userIdCreateTs);
            params.put("fpid", userId);
            new RumTraceNormalEvent(eventName, params).trace();
        }
    }

    public void trace() {
        // The log prints the full attributes and properties, including device identifiers.
        Log.i(LOG_TAG, "BI Trace event: " + eventName + ", attributes = " + attributes
                + ", properties = " + properties);
        ObterexBi.getInstance().traceEvent(this);
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    @Override
    public String toString() {
        try {
            attributes.put("properties", properties);
            return attributes.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
