/*
 * Stores strings in a private SharedPreferences file named obterex_sdk, reached through the
 * current activity's application context, so ContextUtils must hold an activity first. Writes use
 * commit, which blocks until the value is written. saveFirstLaunchIfNeed decides once per process
 * whether this is the first launch, and isFirstLaunch reports false until it has run.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store, in the app's SharedPreferences.
 */
public class LocalStorageUtils {
    private static final String PREFERENCES_NAME = "obterex_sdk";
    private static final String KEY_LAUNCHED_BEFORE = "OBTEREX_LAUNCHED_BEFORE";
    private static boolean firstLaunch = false;

    private static SharedPreferences getPreferences() {
        return ContextUtils.getCurrentActivity().getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static String retrieve(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void wipe(String key) {
        getPreferences().edit().remove(key).commit();
    }

    /** This launch is the first when no launch was marked before it; then it is marked. */
    public static void saveFirstLaunchIfNeed() {
        // Any stored value means an earlier launch; the saved timestamp itself is never read back
        // here.
        firstLaunch = retrieve(KEY_LAUNCHED_BEFORE, null) == null;
        if (firstLaunch) {
            save(KEY_LAUNCHED_BEFORE, String.valueOf(System.currentTimeMillis()));
        }
    }

    public static boolean isFirstLaunch() {
        return firstLaunch;
    }
}
