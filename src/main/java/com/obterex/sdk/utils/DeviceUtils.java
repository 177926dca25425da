/*
 * Reads device and package facts through Android APIs: package name, version name and code,
 * Android id, maker and model, OS release, language, time zone, IMEI, available memory and the
 * process's CPU share. Package lookups fall back to null or 0 when the package manager does not
 * know the package, and the IMEI falls back to null on any exception. The memory reading uses
 * ContextUtils' current activity rather than a passed context, so an activity must have been set
 * there first.
 */
package com.obterex.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * What the SDK reads of the device and the installed game.
 */
public class DeviceUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Flag 0 asks for the basic PackageInfo only, and an unknown package gives null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getGameVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getGameVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // When the package lookup fails, 0 is returned in place of a version code.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        // For example, maker M and model X1 give "M X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /** The IMEI, or null where the app may not read it. */
    public static String getDeviceId(Context context) {
        try {
            // The catch covers both a refused permission and a missing telephony service, whose
            // null cast then fails on the call; both end in null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /** The memory available to apps, in bytes. */
    public static String getSystemAvaialbeMemorySize() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) ContextUtils.getCurrentActivity()
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // availMem is in bytes and is returned as decimal text.
        return String.valueOf(info.availMem);
    }

    /** This process's share of one CPU since it started, in percent. */
    public static float getProcessCpuRate() {
        // CPU time and lifetime are both in milliseconds since the process started; for example,
        // 3000 ms of CPU over 12000 ms alive gives 25.0. Values above 100 are possible when
        // several cores are busy. A non-positive lifetime returns 0 rather than dividing by it.
        long alive = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        return alive <= 0 ? 0 : 100f * Process.getElapsedCpuTime() / alive;
    }
}
