/*
 * Drives EvraRenFMS.onMessageReceived with hand-built RemoteMessage data, then checks what the
 * notification manager shows and which push logs reach the hub's client-log collector. Each push
 * carries an id under ch_push_mgr_id and a URL-encoded alert. Tests change settings, country,
 * clock hour and whether the app process runs to reach each outcome: shown and logged as recv,
 * logged as off, logged as skip while the app runs, or handed to Helpshift with no log.
 * PushTestSupport.start gives each test a fresh hub, manager and Firebase state.
 */
package com.evraren.internal.fcm;

import static com.evraren.internal.push.PushTestSupport.IMAGE;
import static com.evraren.internal.push.PushTestSupport.appNotRunning;
import static com.evraren.internal.push.PushTestSupport.atHour;
import static com.evraren.internal.push.PushTestSupport.expectPushLogs;
import static com.evraren.internal.push.PushTestSupport.setting;
import static com.evraren.internal.push.PushTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.evraren.internal.push.PushTestSupport;
import com.evraren.internal.util.SharedUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HubServer;

@RunWith(RobolectricTestRunner.class)
public class EvraRenFMSTest {
    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = PushTestSupport.start();
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    /**
     * Builds message data from the id and an encoded alert, then adds key, value pairs; keyValues
     * needs an even count or keyValues[i + 1] throws. Example: push("14", "group_id", "7") yields
     * three keys.
     */
    private static Map<String, String> push(String pushId, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        data.put("ch_push_mgr_id", pushId);
        data.put("alert", "Crops+are+ready%21");
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    private static void receive(Map<String, String> data) {
        // A new service is set up for each call, so every push is handled by a freshly created
        // service.
        Robolectric.setupService(EvraRenFMS.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aPushWhileTheAppDoesNotRunIsShownDecoded() throws Exception {
        // With no running processes listed, the app counts as not in the foreground, which is the
        // case where pushes are shown.
        appNotRunning();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, "com.example.GameActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity so the notification's content intent has a main activity
        // to open.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Title, ticker and alert arrive URL-encoded: '+' becomes a space, %3F becomes '?' and %21
        // becomes '!'.
        receive(push("11", "android_title", "Harvest+time", "android_ticker", "Ready%3F"));

        Notification notification = shown().get(0);
        assertEquals(app.getResources().getIdentifier("noti_small_icon", "drawable", app.getPackageName()), notification.getSmallIcon().getResId());
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        assertEquals("Harvest time", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Crops are ready!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ready?", notification.tickerText.toString());
        // Only a recv log is expected: a push that is shown writes nothing beyond its receipt.
        expectPushLogs(hub, "recv 11");
    }

    @Test
    public void aHelpshiftPushGoesToHelpshiftOnly() throws Exception {
        appNotRunning();
        // origin set to helpshift routes the push to Core; the very same map object must arrive
        // there, hence assertSame.
        Map<String, String> data = push("12", "origin", "helpshift");
        receive(data);

        List<Map<String, String>> pushes = Core.getPushes();
        assertSame(data, pushes.get(pushes.size() - 1));
        assertTrue(shown().isEmpty());
        // Nothing can be awaited, so a sleep gives any stray log time to reach the hub before
        // checking that none came.
        Thread.sleep(300);
        assertTrue(hub.received(PushTestSupport.CLIENT_LOGS).isEmpty());
    }

    @Test
    public void pushSwitchedOffIsLoggedOffAndNotShown() throws Exception {
        appNotRunning();
        setting("pushOnOff", false);
        receive(push("13"));

        assertTrue(shown().isEmpty());
        expectPushLogs(hub, "recv 13", "off 13");
    }

    @Test
    public void aSwitchedOffGroupAndANightGroupInKoreaAreNotShown() throws Exception {
        appNotRunning();
        // Group switches are stored per id as groupPushOnOff_<id>, so this turns off group 7 only.
        setting("groupPushOnOff_7", false);
        receive(push("14", "group_id", "7"));
        assertTrue(shown().isEmpty());
        expectPushLogs(hub, "recv 14", "off 14");

        // Night blocking needs both this setting and country KR. At hour 0, group 100 is blocked
        // and group 101 is shown; at hour 12, group 100 passes. The shown count therefore goes 0,
        // 1, 2.
        setting("isBlockNightPush", true);
        SharedUtil.getInstance().putCountry("KR");
        atHour(0, () -> receive(push("15", "group_id", "100")));
        assertTrue(shown().isEmpty());
        atHour(0, () -> receive(push("16", "group_id", "101")));
        assertEquals(1, shown().size());
        atHour(12, () -> receive(push("17", "group_id", "100")));
        assertEquals(2, shown().size());

        // With country US the same midnight push for group 100 is shown, and an empty group_id
        // blocks nothing, bringing the count to 4.
        SharedUtil.getInstance().putCountry("US");
        atHour(0, () -> receive(push("18", "group_id", "100")));
        assertEquals(3, shown().size());
        receive(push("22", "group_id", ""));
        assertEquals(4, shown().size());
    }

    @Test
    public void aPushWhileTheAppRunsIsSkipped() throws Exception {
        // Without appNotRunning the app process counts as running, so the push is logged as skip
        // and not shown.
        receive(push("19"));

        assertTrue(shown().isEmpty());
        expectPushLogs(hub, "recv 19", "skip 19");
    }

    @Test
    public void anImageThatDownloadsIsShownAndOneThatFailsIsLeftOut() throws Exception {
        appNotRunning();
        receive(push("20", "push_image_url", IMAGE));
        Bundle extras = shown().get(0).extras;
        assertTrue(extras.containsKey(Notification.EXTRA_PICTURE));

        // A file URL to a missing file fails to load; the notification is still shown, just
        // without a big picture.
        receive(push("21", "push_image_url", "file:///no/such/image.png"));
        assertFalse(shown().get(1).extras.containsKey(Notification.EXTRA_PICTURE));
    }
}
