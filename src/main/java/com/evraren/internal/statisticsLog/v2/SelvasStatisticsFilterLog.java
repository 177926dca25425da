/*
 * Holds one process-wide set of statistics attributes: device id, app version, session, tracking
 * id, market, country, language, nick, UTM source and a custom JSON object. Each starts as null
 * until its setter is called. Setters are synchronized on the instance and getters are not; every
 * accessor reads or writes its field directly.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONObject;

public class SelvasStatisticsFilterLog {

    /**
     * Created eagerly when the class loads, so getInstance always returns this one object.
     */
    private static SelvasStatisticsFilterLog ourInstance = new SelvasStatisticsFilterLog();
    private String mDeviceId;
    private String mApplicationVer;
    private String mSessionId;
    private String mTrackingId;
    private String mMarketName;
    private String mCountry;
    private String mLanguage;
    private String mNick;
    private JSONObject mCustom;
    private String mUtmSource;

    private SelvasStatisticsFilterLog() {
    }

    public static SelvasStatisticsFilterLog getInstance() {
        return ourInstance;
    }

    public String getApplicationVer() {
        return mApplicationVer;
    }

    public synchronized void setApplicationVer(String applicationVer) {
        this.mApplicationVer = applicationVer;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public synchronized void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public synchronized void setTrackingId(String trackingId) {
        this.mTrackingId = trackingId;
    }

    public String getMarketName() {
        return mMarketName;
    }

    public synchronized void setMarketName(String marketName) {
        this.mMarketName = marketName;
    }
    public String getSessionId() {
        return mSessionId;
    }

    public synchronized void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public String getCountry() {
        return mCountry;
    }

    public synchronized void setCountry(String country) {
        this.mCountry = country;
    }

    public String getNick() {
        return mNick;
    }

    public synchronized void setNick(String nick) {
        this.mNick = nick;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public synchronized void setLanguage(String language) {
        this.mLanguage = language;
    }

    public String getUtmSource() {
        return mUtmSource;
    }

    public synchronized void setUtmSource(String utmSource) {
        this.mUtmSource = utmSource;
    }

    public JSONObject getCustom() {
        return mCustom;
    }

    /**
     * Keeps the reference it is given, not a copy, so later changes the caller makes to that
     * object show up through getCustom.
     */
    public synchronized void setCustom(JSONObject custom) {
        this.mCustom = custom;
    }
}
