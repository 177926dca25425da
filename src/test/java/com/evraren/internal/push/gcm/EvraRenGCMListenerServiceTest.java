/*
 * Checks EvraRenGCMListenerService's handling of GCM messages. Pushes built with the fromEvraRen
 * marker follow the same show, off and skip rules and the same push logs as the FCM path. A
 * message from another sender is forwarded to a service named in the listener's manifest
 * meta-data, or dropped when none is named. The notification for a push with images appears only
 * after the main looper is idled, so that test idles it while polling.
 */
package com.evraren.internal.push.gcm;

import static com.evraren.EvraRenTestSupport.await;
import static com.evraren.internal.push.PushTestSupport.IMAGE;
import static com.evraren.internal.push.PushTestSupport.appNotRunning;
import static com.evraren.internal.push.PushTestSupport.atHour;
import static com.evraren.internal.push.PushTestSupport.expectPushLogs;
import static com.evraren.internal.push.PushTestSupport.setting;
import static com.evraren.internal.push.PushTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.evraren.internal.push.PushTestSupport;
import com.evraren.internal.util.SharedUtil;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HubServer;

@RunWith(RobolectricTestRunner.class)
public class EvraRenGCMListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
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
     * Unlike the FCM data, this Bundle also carries the fromEvraRen marker beside the id and
     * encoded alert; extra arguments come as key, value pairs.
     */
    private static Bundle push(String pushId, String... keyValues) {
        Bundle data = new Bundle();
        data.putString("fromEvraRen", "1");
        data.putString("ch_push_mgr_id", pushId);
        data.putString("alert", "Crops+are+ready%21");
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    private static void receive(Bundle data) {
        // Every EvraRen push uses this one sender string; the forwarding tests pass "42" instead.
        Robolectric.setupService(EvraRenGCMListenerService.class).onMessageReceived("100000000001", data);
    }

    @Test
    public void aPushWithImagesIsShownOnceAfterBothDownloadsEnd() throws Exception {
        appNotRunning();
        // The big image loads while the title image URL points to a missing file, so one of the
        // two downloads fails.
        receive(push("31", "push_image_url", IMAGE, "push_popuptitle_image_url", "file:///no/such/title.png"));

        // Each poll idles the main looper so posted work runs; the notification appears once both
        // downloads have ended.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !shown().isEmpty();
        });
        // Waiting and idling once more shows that no second notification follows, so the push is
        // shown exactly once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown().size());
        assertTrue(shown().get(0).extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals("Crops are ready!", shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void oneServiceShowsEachPushItReceivesAndAGroupIdThatIsNoNumberBlocksNothing() {
        appNotRunning();
        EvraRenGCMListenerService service = Robolectric.setupService(EvraRenGCMListenerService.class);
        // The same service instance receives both pushes and both must be shown; the empty
        // group_id on the second blocks nothing.
        service.onMessageReceived("100000000001", push("37"));
        service.onMessageReceived("100000000001", push("38", "group_id", ""));
        assertEquals(2, shown().size());
    }

    @Test
    public void theRulesHoldForGcmPushes() throws Exception {
        // The app counts as running at this point, so the first push is skipped and shown nowhere.
        receive(push("32"));
        assertTrue(shown().isEmpty());
        expectPushLogs(hub, "recv 32", "skip 32");

        appNotRunning();
        receive(push("33"));
        // No android_title is sent, so the title shown is a default rather than a value from the
        // push.
        assertEquals("Townkins", shown().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // expectPushLogs compares the whole collected set, so each call repeats every earlier log.
        expectPushLogs(hub, "recv 32", "skip 32", "recv 33");

        setting("groupPushOnOff_3", false);
        receive(push("34", "group_id", "3"));
        setting("isBlockNightPush", true);
        SharedUtil.getInstance().putCountry("KR");
        // Group 50 at hour 0 in KR with night blocking on is logged as off, like the switched-off
        // group 3.
        atHour(0, () -> receive(push("36", "group_id", "50")));
        expectPushLogs(hub, "recv 32", "skip 32", "recv 33", "recv 34", "off 34", "recv 36", "off 36");
        setting("pushOnOff", false);
        receive(push("35"));
        // Only push 33 was ever shown: pushes 34, 36 and 35 were all blocked.
        assertEquals(1, shown().size());
        expectPushLogs(hub, "recv 32", "skip 32", "recv 33", "recv 34", "off 34", "recv 36", "off 36", "recv 35", "off 35");
    }

    @Test
    public void anotherSendersMessageIsForwardedToTheNamedService() {
        // Puts the forward target into the listener service's own entry in the manifest meta-data,
        // where the service looks it up.
        for (ServiceInfo service : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).services) {
            if (service.name.equals(EvraRenGCMListenerService.class.getName())) {
                service.metaData.putString("com.evraren.push.gcm.forward", "com.example.OtherGcmService");
            }
        }
        Bundle data = new Bundle();
        data.putString("message", "hello");
        Robolectric.setupService(EvraRenGCMListenerService.class).onMessageReceived("42", data);

        // The forwarded intent mimics a GCM receive: the original sender goes in the from extra,
        // and the bundle's keys become extras.
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("com.example.OtherGcmService", forwarded.getComponent().getClassName());
        assertEquals("42", forwarded.getStringExtra("from"));
        assertEquals("hello", forwarded.getStringExtra("message"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void anotherSendersMessageIsDroppedWithoutAForwardService() {
        // A message from another sender with no forward target starts no service and shows
        // nothing.
        Robolectric.setupService(EvraRenGCMListenerService.class).onMessageReceived("42", new Bundle());

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shown().isEmpty());
    }
}
