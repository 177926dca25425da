package com.evraren.internal.info;

import com.evraren.internal.util.SharedUtil;

import java.util.Locale;

/**
 * The signed-in user, kept in SharedUtil's preferences where it has the key; the access token
 * lives for the process only.
 */
public class SelvasUserInfoClass {
    private static SelvasUserInfoClass sInstance = null;
    private String mAccessToken = null;
    private int mLevel = 0;

    public enum INVITEES_STATUS {
        NOT_SET_INVITEES_USER
    }

    private SelvasUserInfoClass() {
    }

    public static synchronized SelvasUserInfoClass getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasUserInfoClass();
        }
        return sInstance;
    }

    public String getUserId() {
        return SharedUtil.getInstance().getUserId();
    }

    public String getCountry() {
        return SharedUtil.getInstance().getCountry();
    }

    public String getUserNick() {
        return SharedUtil.getInstance().getGuestNick();
    }

    public String getUtmSource() {
        return SharedUtil.getInstance().getUtmSource();
    }

    /**
     * The device's language, e.g. "en".
     */
    public String getInternalLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The device's locale as an accept-language value, e.g. "en-US".
     */
    public String getAcceptLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    public int getLevel() {
        return mLevel;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setFCMToken(String fcmToken) {
        SharedUtil.getInstance().putFCMToken(fcmToken);
    }
}
