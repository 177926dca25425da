package com.obterex.townkins.global.example;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.fcm.EvraRenFMS;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.util.SharedUtil;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import standin.HubServer;

/**
 * The push part of the start example: one push reaches EvraRenFMS as Firebase delivers it, and
 * the notification that was posted is printed, with the push logs the hub stand-in received.
 */
public final class PushExample {
    private static final String CLIENT_LOGS = "/statistics/v1/3/logs/client";

    private PushExample() {
    }

    public static void run(Application app) throws Exception {
        HubServer hub = new HubServer();
        try {
            InternalContext.getInstance().setApplicationContext(app);
            SharedUtil.getInstance().putHubServerDomain(hub.url());
            SelvasStatisticsV2.setHubStatUrl(hub.url());

            // The game is in the background, so the push is shown.
            ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            Shadows.shadowOf(activityManager).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());

            Map<String, String> data = new HashMap<>();
            data.put("ch_push_mgr_id", "7001");
            data.put("android_title", "Townkins");
            data.put("alert", "Your+crops+are+ready+to+harvest%21");
            data.put("android_ticker", "Crops+ready");
            EvraRenFMS service = Robolectric.setupService(EvraRenFMS.class);
            service.onMessageReceived(new RemoteMessage(data));

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
                System.out.println("push notification posted: \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
            for (long end = System.currentTimeMillis() + 5000; hub.logs(CLIENT_LOGS).isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            for (JSONObject log : hub.logs(CLIENT_LOGS)) {
                System.out.println("push log at the hub: " + log.getString("event_action") + " " + log.getString("event_target"));
            }
        } finally {
            hub.stop();
        }
    }
}
