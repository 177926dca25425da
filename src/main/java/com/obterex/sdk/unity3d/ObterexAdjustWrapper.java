/*
 * Static entry point that logs an Adjust event token and passes it unchanged to the shared
 * ObterexAdjustHelper instance for tracking.
 */
package com.obterex.sdk.unity3d;

import android.util.Log;

import com.obterex.sdk.marketing.adjust.ObterexAdjustHelper;

public class ObterexAdjustWrapper {
    private static final String LOG_TAG = "ObterexAdjustWrapper";

    public static void adjustTrackEvent(final String eventToken) {
        Log.i(LOG_TAG, "adjust wrapper trace event token = " + eventToken);
        ObterexAdjustHelper.getInstance().adjustTrackEvent(eventToken);
    }
}
