package com.evraren.internal.statisticsLog.v2;

import org.json.JSONObject;

/**
 * The game's own values that go with every statistics log: its channel and custom fields.
 */
public class SelvasStatisticsV2Custom {
    private static SelvasStatisticsV2Custom sInstance = null;
    private String mChannel = null;
    private JSONObject mCustom = null;

    private SelvasStatisticsV2Custom() {
    }

    public static synchronized SelvasStatisticsV2Custom getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsV2Custom();
        }
        return sInstance;
    }

    public String getChannel() {
        return mChannel;
    }

    public JSONObject getCustom() {
        return mCustom;
    }
}
