package com.evraren.internal.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evraren.EvraRenTestSupport;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.HubServer;

/** Test support for push: a fresh SDK and Firebase pointed at a hub stand-in, settings and what was shown. */
public final class PushTestSupport {
    public static final String CLIENT_LOGS = "/statistics/v1/3/logs/client";
    /** An image that a push names by URL: the notification's own small icon. */
    public static final String IMAGE = new File("src/main/res/drawable/noti_small_icon.png").toURI().toString();

    private PushTestSupport() {
    }

    public static HubServer start() throws Exception {
        HubServer hub = EvraRenTestSupport.startHub();
        Field manager = EvraRenFCMManager.class.getDeclaredField("ourInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        Field apps = FirebaseApp.class.getDeclaredField("apps");
        apps.setAccessible(true);
        ((Map<?, ?>) apps.get(null)).clear();
        return hub;
    }

    /** The app's process leaves the foreground, as when the game is not being played. */
    public static void appNotRunning() {
        ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
    }

    public static void setting(String key, boolean value) {
        app().getSharedPreferences("evraren." + app().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static List<Notification> shown() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The push logs the hub's collector has taken, as "action target". */
    private static List<String> pushLogs(HubServer hub) throws Exception {
        List<String> result = new ArrayList<>();
        for (JSONObject log : hub.logs(CLIENT_LOGS)) {
            result.add(log.getString("event_action") + " " + log.getString("event_target"));
        }
        return result;
    }

    /**
     * Waits until the hub's collector holds these push logs and the statistics sender is idle (a
     * log written while a send is in flight waits for the next log), then checks them in any order:
     * the logs are cached from several threads.
     */
    public static void expectPushLogs(HubServer hub, String... logs) throws Exception {
        Field sending = SelvasStatisticsV2.class.getDeclaredField("mIsSendingLogs");
        sending.setAccessible(true);
        EvraRenTestSupport.await(() -> pushLogs(hub).size() >= logs.length && !sending.getBoolean(SelvasStatisticsV2.getInstance()));
        List<String> expected = new ArrayList<>(Arrays.asList(logs));
        List<String> actual = pushLogs(hub);
        Collections.sort(expected);
        Collections.sort(actual);
        assertEquals(expected, actual);
    }

    /** Runs the job with the device's clock showing about the given hour of the day. */
    public static void atHour(int hour, Runnable job) {
        TimeZone saved = TimeZone.getDefault();
        int minutes = (int) ((hour * 60 - System.currentTimeMillis() / 60000 % 1440 + 2160) % 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
        try {
            job.run();
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
