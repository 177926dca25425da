/*
 * Stand-in for the Helpshift support SDK's Core (a support service, not rebuilt here).
 * It keeps the push token it is given and the pushes it is handed.
 */
package com.helpshift;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Core {
    private static String deviceToken;
    private static final List<Map<String, String>> pushes = new ArrayList<>();

    private Core() {
    }

    public static synchronized void registerDeviceToken(Context context, String token) {
        deviceToken = token;
    }

    public static synchronized void handlePush(Context context, Map<String, String> data) {
        pushes.add(data);
    }

    public static synchronized String getDeviceToken() {
        return deviceToken;
    }

    public static synchronized List<Map<String, String>> getPushes() {
        return new ArrayList<>(pushes);
    }
}
