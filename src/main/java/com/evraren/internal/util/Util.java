/*
 * Static helpers used across the SDK. They read manifest meta-data, form-encode request
 * parameters, check the app's foreground, screen and home-screen state through system services,
 * close streams quietly, make MD5 digests, parse HTTP dates and check whether a package is
 * installed. None of them keeps state, and most turn a failure into null, false or a fallback
 * value instead of throwing.
 */
package com.evraren.internal.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.PowerManager;

import java.io.Closeable;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Util {
    private static final String TAG = "Util";

    /**
     * Reads the app's own manifest meta-data. Any failure, such as a missing package entry, gives
     * null, which both public meta-data readers treat as "no value".
     */
    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The manifest meta-data value under the key, or null when the app has none.
     */
    public static String getMetatStringData(Context context, String key) {
        Bundle metaData = getMetaData(context);
        if (metaData == null || metaData.get(key) == null) {
            return null;
        }
        // String.valueOf turns non-text meta-data into text, so an integer value 12 comes back as
        // "12" and a boolean as "true".
        return String.valueOf(metaData.get(key));
    }

    public static boolean getMetatBoolData(Context context, String key, boolean defaultValue) {
        Bundle metaData = getMetaData(context);
        if (metaData == null) {
            return defaultValue;
        }
        // Bundle.getBoolean gives defaultValue when the key is missing or holds a non-boolean
        // value.
        return metaData.getBoolean(key, defaultValue);
    }

    /**
     * Form-encodes the parameters as "k1=v1&k2=v2", followed by the access token when there is one.
     */
    public static String escapeUrlString(String accessToken, JSONObject params) {
        StringBuilder sb = new StringBuilder();
        try {
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    // URLEncoder form-encodes both sides, so {"a":"x y"} with token "t" gives
                    // "a=x+y&access_token=t". Keys come out in the JSONObject's iteration order,
                    // and the "&" is added only once something has been written.
                    sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(params.optString(key), "UTF-8"));
                }
            }
            if (accessToken != null) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append("access_token=").append(URLEncoder.encode(accessToken, "UTF-8"));
            }
        } catch (Exception e) {
            // On an encoding failure the parameters built so far are returned as they are.
            SelvasLog.e(TAG, "[escapeUrlString]", e);
        }
        return sb.toString();
    }

    /**
     * True while one of this app's processes runs in the foreground.
     */
    public static boolean isRunningApp(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches on importance and on a process name that begins with the package name,
                // so the app's ":"-suffixed processes count too. A null process list gives false.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.startsWith(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSCreenOFF(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The result is the inverse of PowerManager.isInteractive: true when the device is not
        // interactive.
        return !powerManager.isInteractive();
    }

    /**
     * True when the task on top belongs to a home-screen (launcher) app.
     */
    @SuppressWarnings("deprecation")
    public static boolean isHomeScreen(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is looked at. Its top activity's package is compared with every
            // package that answers the HOME intent. Any exception, such as the task lookup being
            // refused, gives false.
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
            if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
                return false;
            }
            String topPackage = tasks.get(0).topActivity.getPackageName();
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (info.activityInfo.packageName.equals(topPackage)) {
                    return true;
                }
            }
        } catch (Exception e) {
            SelvasLog.e(TAG, "[isHomeScreen]", e);
        }
        return false;
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are swallowed so this can sit in finally blocks; a null argument
                // does nothing.
                closeable.close();
            } catch (Exception e) {
                // Do Nothing
            }
        }
    }

    /**
     * The MD5 of the text in lowercase hex; null counts as the empty text.
     */
    public static String getMD5HashValue(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // With "%02x" a byte always gives two lowercase hex digits, with negative bytes
                // taken as unsigned. The 16-byte digest therefore becomes 32 characters, and the
                // empty text gives the well-known d41d8cd98f00b204e9800998ecf8427e.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An HTTP Date header ("Thu, 17 Dec 2026 07:42:25 GMT") in milliseconds; the local clock when it
     * does not parse.
     */
    public static long getServerTime(String httpDate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The pattern is parsed with Locale.US and GMT so that English day and month names
            // read the same on any device. A null or malformed header falls back to the local
            // clock.
            return format.parse(httpDate).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    public static boolean checkIsInstalledApp(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is what gives false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
