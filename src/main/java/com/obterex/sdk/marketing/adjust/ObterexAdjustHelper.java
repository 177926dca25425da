package com.obterex.sdk.marketing.adjust;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Hands the SDK's marketing calls on to Adjust. BiBaseEvent creates it by reflection through the
 * public no-argument constructor to read the Adjust id.
 */
public class ObterexAdjustHelper {
    private static final ObterexAdjustHelper instance = new ObterexAdjustHelper();

    public static ObterexAdjustHelper getInstance() {
        return instance;
    }

    public ObterexAdjustHelper() {
    }

    public void adjustTrackEvent(String eventToken) {
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    public String getAdjustId() {
        return Adjust.getAdid();
    }
}
