package com.obterex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.SystemClock;

import com.obterex.sdk.ObterexSdk;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtil {
    private static final int PING_TIMEOUT_MS = 2000;

    /** The language codes that RuntimeConstantsUtils keys, in the order of ObterexLanguage. */
    private static final String[] LANGUAGE_CODES = {
            "ar", "nl", "en", "fr", "de", "id", "it", "ja", "ko", "nb", "pl", "pt", "ru", "zh_CN",
            "es", "sv", "th", "zh_TW", "tr"};

    public static String getLanguageCode(ObterexSdk.ObterexLanguage language) {
        return LANGUAGE_CODES[language.ordinal()];
    }

    public static String getTimeFromTs(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ts));
    }

    /**
     * Whether the host ("name" or "name:port", port 80 when none is given) takes a connection
     * within two seconds.
     */
    public static boolean ping(String host) {
        int colon = host.lastIndexOf(':');
        String name = colon < 0 ? host : host.substring(0, colon);
        int port = colon < 0 ? 80 : Integer.parseInt(host.substring(colon + 1));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(name, port), PING_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAppInstall(String packageName) {
        try {
            ContextUtils.getCurrentActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** How long this app's process has been alive, in milliseconds. */
    public static long getAppLiveTime() {
        return SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
    }

    /** When the app was first installed (epoch milliseconds), or 0 when unknown. */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
