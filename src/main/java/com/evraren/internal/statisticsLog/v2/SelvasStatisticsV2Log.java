/*
 * Builds one analytics event as a JSON object and adds shared device, app, user and custom fields
 * before it is sent. A Builder first writes the event fields from an ISelvasStatisticsV2Type;
 * build() then runs the constructor, which calls fillExtraLog to stamp a server-adjusted timestamp
 * and the context fields. Full logs carry every context field, while basic logs carry only values
 * that differ from those last recorded in SelvasStatisticsFilterLog. Static state holds the server
 * clock offset, the current screen and its entry time, and pending stage start times.
 */
package com.evraren.internal.statisticsLog.v2;

import android.os.Build;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SharedUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2Log {

    /**
     * Set to the hub version string the first time a full log is built or a basic log finds it
     * unset; basic logs add "application_hub" only in that case.
     */
    private static String SDK_VERSION = null;
    /**
     * Local clock minus server clock in milliseconds; null until setServerTimeOffset runs or
     * getFixedServerTime loads the stored value.
     */
    private static Long sServerTimeOffSet = null;
    private static Long sScreenEnterTime = null;
    private static String sScreen = null;
    /**
     * Maps stage name to its start time; each entry is removed the first time getStageStartTime
     * reads it.
     */
    private static JSONObject sStageStartTimeMap = null;

    private final boolean mIsInstant;
    private final JSONObject mLog;

    /**
     * The built log is the builder's own JSONObject, so fields set on the builder stay, and the
     * timestamp is taken here at build time rather than when the Builder was created.
     */
    private SelvasStatisticsV2Log(Builder builder) throws JSONException {
        ISelvasStatisticsV2Type type = builder.type;
        mLog = builder.log;
        mIsInstant = type.isInstant();

        // A type that is not a full log still gets every field when no access token is present
        // (see fillExtraLog).
        if(type.isFullLog()) {
            fillExtraLog(false);
        } else {
            fillExtraLog(true);
        }
    }

    boolean isInstant() {
        return mIsInstant;
    }

    /**
     * Example: local clock 10,000 and server time 7,000 give offset 3,000, so subtracting it from
     * later local times yields server time; the value is also persisted so getFixedServerTime can
     * restore it after a restart.
     */
    public synchronized static void setServerTimeOffset(long serverTime) {
        sServerTimeOffSet = System.currentTimeMillis() - serverTime;
        SharedUtil.getInstance().putServerTimeOffset(sServerTimeOffSet);
    }

    /**
     * Returns whole seconds as a string: timestamp 10,500 with offset 2,000 gives 8,500 / 1000 =
     * "8", since integer division drops the remainder.
     */
    static String getFixedServerTime(final long timestamp) {
        if(sServerTimeOffSet == null) {
            sServerTimeOffSet = SharedUtil.getInstance().getServerTimeOffset();
        }
        return String.valueOf((timestamp - sServerTimeOffSet) / 1000);
    }

    public static Long setScreenInfo(String screenName)
    {
        sScreen = screenName;
        // Unlike getFixedServerTime, this never loads the persisted offset, so before
        // setServerTimeOffset runs in this process the raw local time is used.
        if(sServerTimeOffSet != null)
            sScreenEnterTime = System.currentTimeMillis() - sServerTimeOffSet;
        else
            sScreenEnterTime = System.currentTimeMillis();
        return sScreenEnterTime;
    }

    public static String getScreen() { return sScreen; }

    public static Long getScreenTime()
    {
        return sScreenEnterTime;
    }

    /**
     * set start time of stage
     *
     * @param stageName name of stage
     * @return start time of stage in timestamp (adjusted by server time offset, if known)
     * @throws JSONException JSON 관련 예외
     */
    public static long setStageStartTime(String stageName) throws JSONException {
        // Same adjustment as setScreenInfo; the result is in milliseconds, not the seconds used
        // for the log timestamp.
        long startTime = sServerTimeOffSet != null
                ? System.currentTimeMillis() - sServerTimeOffSet
                : System.currentTimeMillis();
        if(sStageStartTimeMap == null) {
            sStageStartTimeMap = new JSONObject();
        }

        // Calling again with the same name replaces the earlier start time.
        sStageStartTimeMap.put(stageName, startTime);
        return startTime;
    }


    public static Long getStageStartTime(String stageName)
    {

        // With no stage ever started, the current adjusted time is returned instead.
        if( sStageStartTimeMap == null )
        {
            return sServerTimeOffSet != null
                    ? System.currentTimeMillis() - sServerTimeOffSet
                    : System.currentTimeMillis();
        }
        else
        {
            // Removing means a second read of the same stage, or a name never set, returns null.
            return (Long)sStageStartTimeMap.remove(stageName);
        }
    }

    JSONObject getLog() {
        return mLog;
    }

    private void fillExtraLog(boolean isBasicLog) throws JSONException {
        // The timestamp goes in first and for every log, full or basic.
        mLog.put("timestamp", getFixedServerTime(System.currentTimeMillis()));
        final SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
        final DeviceUtils deviceUtils = DeviceUtils.getInstance();
        final SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
        final SelvasStatisticsFilterLog filterLog = SelvasStatisticsFilterLog.getInstance();
        JSONObject custom;
        mLog.put("channel", SelvasStatisticsV2Custom.getInstance().getChannel());
        mLog.put("application_id", appInfo.getGameClientId());
        mLog.put("session_id", SelvasSessionHandler.getInstance().getSessionId());
        // The tracking id and the device udid both take the value returned by getUdid.
        final String id = deviceUtils.getUdid();
        final String ver = appInfo.getAppVersion();
        final String deviceId = deviceUtils.getUdid();
        final String market = appInfo.getStoreType();
        final String userId = userInfo.getUserId();
        final String userCountry = userInfo.getCountry();
        final String userNick = userInfo.getUserNick();
        final String userLanguage = userInfo.getInternalLanguage();
        final String userReferrer = userInfo.getUtmSource();
        final String token = userInfo.getAccessToken();
        mLog.put("user_id", userId);

        // Full path: every context field is written and recorded in the filter log, so later basic
        // logs compare against these values.
        if(!isBasicLog || token == null) {
            // full log

            // device
            filterLog.setTrackingId(id);
            mLog.put("tracking_id", id);
            filterLog.setApplicationVer(ver);
            mLog.put("application_ver", ver);
            SDK_VERSION = "3.3.2.0001";
            mLog.put("application_hub", "3.3.2.0001");
            filterLog.setDeviceId(deviceId);
            mLog.put("device_udid", deviceId);
            mLog.put("device_screen", deviceUtils.getDisplayInfo());
            mLog.put("device_cpu", deviceUtils.getMaxFreq());
            mLog.put("device_memory", deviceUtils.getTotalMem());
            mLog.put("device_core", deviceUtils.getCpuCores());
            mLog.put("device_model", Build.MODEL);
            mLog.put("device_os", "android");
            mLog.put("device_os_ver", Build.VERSION.RELEASE);
            // market
            filterLog.setMarketName(market);
            mLog.put("market_name", market);
            // user
            if (userId != null) {
                filterLog.setCountry(userCountry);
                mLog.put("user_country", userCountry);
                filterLog.setNick(userNick);
                mLog.put("user_nick_name", userNick);
                filterLog.setLanguage(userLanguage);
                mLog.put("user_language", userLanguage);
                filterLog.setUtmSource(userReferrer);
                mLog.put("user_referrer", userReferrer);
            }
            // custom log (user log)
            custom = SelvasStatisticsV2Custom.getInstance().getCustom();
            if (custom != null && custom.length() > 0) {
                Iterator<String> iterator = custom.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Custom values are copied as strings through optString, whatever their JSON
                    // type.
                    mLog.put(key, custom.optString(key));
                }
                filterLog.setCustom(custom);
            }
        } else {
            // basic log
            if (SDK_VERSION == null) {
                SDK_VERSION = "3.3.2.0001";
                mLog.put("application_hub", "3.3.2.0001");
            }

            // device
            if (id != null && !id.equals(filterLog.getTrackingId())) {
                filterLog.setTrackingId(id);
                mLog.put("tracking_id", id);
            }
            if (ver != null && !ver.equals(filterLog.getApplicationVer())) {
                filterLog.setApplicationVer(ver);
                mLog.put("application_ver", ver);
            }
            if (deviceId != null && !deviceId.equals(filterLog.getDeviceId())) {
                filterLog.setDeviceId(deviceId);
                mLog.put("device_udid", deviceId);
            }
            // market
            if (market != null && !market.equals(filterLog.getMarketName())) {
                filterLog.setMarketName(market);
                mLog.put("market_name", market);
            }
            // user
            if (userId != null) {
                // don't check user id

                if (userCountry != null && !userCountry.equals(filterLog.getCountry())) {
                    filterLog.setCountry(userCountry);
                    mLog.put("user_country", userCountry);
                }
                if (userNick != null && !userNick.equals(filterLog.getNick())) {
                    filterLog.setNick(userNick);
                    mLog.put("user_nick_name", userNick);
                }
                if (userLanguage != null && !userLanguage.equals(filterLog.getLanguage())) {
                    filterLog.setLanguage(userLanguage);
                    mLog.put("user_language", userLanguage);
                }
                if (userReferrer != null && !userReferrer.equals(filterLog.getUtmSource())) {
                    filterLog.setUtmSource(userReferrer);
                    mLog.put("user_referrer", userReferrer);
                }
            }

            // custom log (user log)
            custom = SelvasStatisticsV2Custom.getInstance().getCustom();
            JSONObject prevCustom = filterLog.getCustom();
            if (custom != null && custom.length() > 0) {
                Iterator<String> iterator = custom.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = custom.optString(key);
                    // With no earlier custom set every key is written; otherwise only keys whose
                    // string value changed, and keys dropped since last time are not reported.
                    if(prevCustom == null) {
                        mLog.put(key, value);
                    } else if(!prevCustom.optString(key).equals(value)) {
                        mLog.put(key, value);
                    }
                }
                // The whole current custom set becomes the baseline for the next comparison.
                filterLog.setCustom(custom);
            }
        }
    }

    /**
     * Setters write into the type's log object and return this for chaining; call them before
     * build, because the built log holds the same object.
     */
    public static class Builder {
        final ISelvasStatisticsV2Type type;
        private final JSONObject log;

        public Builder(ISelvasStatisticsV2Type type) throws JSONException {
            this.type = type;
            log = type.getLog();

            // event_action starts with the type's default string and setAction overwrites it.
            log.put("event_type", type.getType());
            log.put("event_action", type.getString());
        }

        public Builder setAction(String action) throws JSONException {
            log.put("event_action", action);
            return this;
        }

        public Builder setTarget(String target) throws JSONException {
            log.put("event_target", target);
            return this;
        }

        public Builder setValue(String value) throws JSONException {
            log.put("event_value", value);
            return this;
        }

        public Builder setMethod(String method) throws JSONException {
            log.put("event_method", method);
            return this;
        }

        public Builder setPayload(JSONObject payload) throws JSONException {
            log.put("event_payload", payload);
            return this;
        }

        public Builder setTransactionId(String transactionId) throws JSONException {
            log.put("transaction_id", transactionId);
            return this;
        }

        public Builder setRtt(String rtt) throws JSONException {
            log.put("rtt", rtt);
            return this;
        }

        /**
         * Each call builds a new log from the same JSONObject, stamping the timestamp and context
         * fields into it again.
         */
        public SelvasStatisticsV2Log build() throws JSONException {
            return new SelvasStatisticsV2Log(this);
        }
    }
}
