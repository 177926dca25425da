/*
 * Tests SelvasStatisticsV2 and the crash log path against the hub's client and crash collectors.
 * Logs are batched and sent, and on failure they are put back into the evraren_statistics_cache
 * file. Crash logs are held in SharedUtil until the server takes them. Sends run on worker
 * threads, so each check polls the hub or the cache with await.
 */
package com.evraren.internal.statisticsLog.v2;

import static com.evraren.EvraRenTestSupport.await;
import static com.evraren.EvraRenTestSupport.startHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SharedUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HubServer;

@RunWith(RobolectricTestRunner.class)
public class SelvasStatisticsV2Test {
    private static final String CLIENT = "/statistics/v1/3/logs/client";
    private static final String CRASH = "/statistics/v1/3/logs/crash";
    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = startHub();
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    /**
     * Queues one push recv log whose target is the given id; the send runs asynchronously.
     */
    private static void sendPushLog(String pushId) throws Exception {
        SelvasStatisticsV2.getInstance().sendLog(
                new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Push.RECV).setTarget(pushId).build());
    }

    /** Waits until the first send has failed and put its logs back into the cache file. */
    private void awaitCached(String pushId) throws Exception {
        // The hub records the failing request before the sender writes the logs back, so both are
        // awaited; the short sleep lets the sender finish handling the failure.
        await(() -> hub.received(CLIENT).size() == 1);
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "evraren_statistics_cache");
        await(() -> cache.exists() && new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains(pushId));
        Thread.sleep(100);
    }

    @Test
    public void aStatisticsLogReachesTheCollector() throws Exception {
        // A device with an Android ID keeps its udid; without one it changes once the ad id is in.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e7c0a1d2b3c4d5e");
        sendPushLog("p1");
        await(() -> hub.logs(CLIENT).size() == 1);
        JSONObject log = hub.logs(CLIENT).get(0);
        assertEquals("push", log.getString("event_type"));
        assertEquals("recv", log.getString("event_action"));
        assertEquals("p1", log.getString("event_target"));
        // The udid sent must match what DeviceUtils reports for the Android ID set above.
        assertEquals(DeviceUtils.getInstance().getUdid(), log.getString("device_udid"));
        // client_timestamp is checked on the request body itself, not on the log entry.
        assertTrue(hub.received(CLIENT).get(0).json().has("client_timestamp"));
    }

    @Test
    public void twentyFiveLogsGoAsTenTenAndFive() throws Exception {
        // Twenty-five logs queued at once go out in batches of at most ten: 10, 10, then the
        // remaining 5.
        for (int i = 0; i < 25; i++) {
            sendPushLog("p" + i);
        }
        await(() -> hub.logs(CLIENT).size() == 25);
        List<Integer> batches = new ArrayList<>();
        for (HubServer.Received request : hub.received(CLIENT)) {
            batches.add(request.json().getJSONArray("logs").length());
        }
        assertEquals(Arrays.asList(10, 10, 5), batches);
    }

    @Test
    public void aRefusedSendPutsTheLogsBackAndDelaysTheNextSend() throws Exception {
        // A 202 counts as refused: the logs return to the cache and the next send is held back.
        hub.fail(CLIENT, 202);
        sendPushLog("p1");
        awaitCached("\"p1\"");
        // Clearing the failure shows that p2 waits because of the delay, not because the hub still
        // refuses.
        hub.fail(CLIENT, 0);

        sendPushLog("p2");
        // After a second there is still only one request, and p2 has joined p1 in the cache
        // instead of being sent.
        Thread.sleep(1000);
        assertEquals(1, hub.received(CLIENT).size());
        String cached = SelvasStatisticsCache.getInstance().getLogs();
        assertTrue(cached.contains("\"p1\"") && cached.contains("\"p2\""));
    }

    @Test
    public void aCrashLogIsKeptUntilTheServerTakesIt() throws Exception {
        // Crash sends get four tries on a 500, and the log stays in SharedUtil afterwards.
        hub.fail(CRASH, 500);
        SelvasCrashLog.getInstance().cachedCrashLog("stack trace");
        await(() -> hub.received(CRASH).size() == 4);
        hub.fail(CRASH, 0);
        assertTrue(SharedUtil.getInstance().getCrashLog().contains("stack trace"));

        // A manual resend after the hub recovers makes the fifth request, and the stored list
        // empties to [].
        SelvasCrashLog.getInstance().sendCrashLog();
        await(() -> "[]".equals(SharedUtil.getInstance().getCrashLog()));
        assertEquals(5, hub.received(CRASH).size());
        assertEquals("stack trace", hub.logs(CRASH).get(0).getString("log"));
        assertEquals("crash", hub.logs(CRASH).get(0).getString("event_type"));
    }

    @Test
    public void aLogSubmittedWhileAllTenWorkersAreBusyIsStillSent() throws Exception {
        // Holding the cache's lock keeps each worker busy in cacheLogs.
        synchronized (SelvasStatisticsCache.getInstance()) {
            // Eleven logs exceed the ten workers, so one is submitted while all are busy; all
            // eleven must still arrive once the lock is released.
            for (int i = 0; i < 11; i++) {
                sendPushLog("p" + i);
            }
        }
        await(() -> hub.logs(CLIENT).size() == 11);
    }

    @Test
    public void aCrashLogCachedWhileABatchIsInFlightIsSentNext() throws Exception {
        // The crash collector under /slow holds its answer until the second log is cached.
        String slow = "/slow" + CRASH;
        // Released once the second crash log is cached, which lets the slow handler answer the
        // first send.
        CountDownLatch cached = new CountDownLatch(1);
        HubServer.HANDLERS.put(slow, (server, request) -> {
            cached.await(20, TimeUnit.SECONDS);
            return HubServer.HANDLERS.get(CRASH).handle(server, request);
        });
        try {
            // Points the statistics base URL at /slow so crash logs reach the delayed handler.
            SelvasStatisticsV2.setHubStatUrl(hub.url() + "/slow");
            SelvasCrashLog.getInstance().cachedCrashLog("first");
            await(() -> hub.received(slow).size() == 1);
            // Caching from another thread while the first send is held leaves the second log
            // waiting behind an in-flight batch.
            new Thread(() -> SelvasCrashLog.getInstance().cachedCrashLog("second")).start();
            await(() -> SharedUtil.getInstance().getCrashLog().contains("second"));
            cached.countDown();
            await(() -> hub.logs(slow).size() == 2);
            // The second logged entry is 'second', so it went out in a send after the held batch
            // completed.
            assertEquals("second", hub.logs(slow).get(1).getString("log"));
        } finally {
            HubServer.HANDLERS.remove(slow);
        }
    }

    @Test
    public void aStatisticsSendThatFailsWithAnExceptionIsNotRetriedNorDelayed() throws Exception {
        // A 500 on the client path fails with an exception rather than a refusal: the logs go back
        // to the cache, but the next send is not delayed.
        hub.fail(CLIENT, 500);
        sendPushLog("p1");
        awaitCached("\"p1\"");
        hub.fail(CLIENT, 0);

        sendPushLog("p2");
        // p2 triggers an immediate send that carries p1 and p2 together, so the second request
        // holds two logs.
        await(() -> hub.logs(CLIENT).size() == 2);
        assertEquals(2, hub.received(CLIENT).size());
        assertEquals(2, hub.received(CLIENT).get(1).json().getJSONArray("logs").length());
    }
}
