/*
 * Drives the SDK end to end through ObterexSdk's static calls. Each test installs against a local
 * config server and makes the calls a game would. It then checks what the log collector received,
 * read by tag, or looks into BI's queue and local storage. Install and event delivery finish
 * asynchronously, so results are read only after waitFor has spun the main looper until they
 * appear. The cache_threshold each test passes to document sets when BI posts, which lets a test
 * force or hold back a send.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.obterex.sdk.bi.biException.UnRunSessionStartExcption;
import com.obterex.sdk.caffeine.ObterexCaffeine;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ConfigServer;
import standin.LogCollector;

/** The SDK's calls, tested through ObterexSdk as the game makes them. */
@RunWith(RobolectricTestRunner.class)
public class ObterexSdkTest extends ObterexSdkTestBase {

    @Test
    public void installFromTheDocumentEnablesItsModules() throws Exception {
        // install() returns only after the listener has reported, so the module checks below see
        // the finished install.
        assertEquals("success", install());
        assertTrue(ObterexSdk.isSdkInstalled());
        // These three names are the modules array of the base class's document; every listed
        // module is expected to be enabled after a successful install.
        for (String module : new String[] {"bi", "rum", "caffeine"}) {
            assertTrue(module, ObterexSdk.isModuleEnabled(module));
        }
    }

    @Test
    public void installWithTheConfigServerDownGivesAnError() throws Exception {
        // With the server stopped before install, the request to its endpoint cannot be answered,
        // so the listener is expected to get FailedToConnectConfigServer and the SDK to stay
        // uninstalled.
        configServer.stop();
        String[] result = startInstall(configServer.getEndpoint());
        // waitFor gives up silently after its rounds, so a missing result shows up as the
        // assertion below failing, not as a timeout.
        waitFor(() -> result[0] != null);
        assertEquals("FailedToConnectConfigServer", result[0]);
        assertFalse(ObterexSdk.isSdkInstalled());
    }

    @Test
    public void aDocumentNamingAnUnknownModuleGivesSdkNotInstall() throws Exception {
        JSONObject document = document(collector.getUrl(), collector.getUrl(), 1);
        // The unknown name goes into the modules list and gets a matching section, so only the
        // module name itself is wrong.
        document.getJSONArray("modules").put("nosuchmodule");
        document.put("nosuchmodule", new JSONObject());
        assertEquals("SdkNotInstall", install(document));
        // One unknown module is expected to stop even the known modules from being enabled.
        assertFalse(ObterexSdk.isModuleEnabled("bi"));
    }

    @Test
    public void lifecycleCallsBeforeInstallCompletesRunAfterIt() throws Exception {
        configServer.putDocument(GAME_ID, GAME_KEY,
                document(collector.getUrl(), collector.getUrl(), 1).toString());
        String[] result = startInstall(configServer.getEndpoint());
        // startInstall returns before the config answer arrives, so onStart runs while install is
        // still pending.
        ObterexSdk.onStart(activity);
        ObterexSdk.startGameServer(); // BI has no queue yet: this session_start is lost
        waitFor(() -> result[0] != null);
        // The queued onStart reached BI, which traces the session start now.
        waitFor(() -> collector.getEvents().size() >= 1);
        assertEquals(List.of("session_start"), eventNames("townkins_core"));
    }

    @Test
    public void logNewUserSendsNewUserToTheCollectorAndToRum() throws Exception {
        install();
        ObterexSdk.onStart(activity);
        ObterexSdk.logNewUser("player-1");
        // logNewUser yields one event under the core tag and one under the rum tag, so two events
        // mark both as delivered.
        waitFor(() -> collector.getEvents().size() >= 2);
        assertEquals(List.of("new_user"), eventNames("townkins_core"));
        assertEquals(List.of("new_user"), eventNames("townkins_rum"));
    }

    @Test
    public void gameServerStartAndEndSendOneSessionEventEach() throws Exception {
        install();
        ObterexSdk.onStart(activity);
        ObterexSdk.startGameServer();
        ObterexSdk.endGameServer();
        // The second endGameServer has no open session, and the test expects it to trace nothing.
        ObterexSdk.endGameServer();
        waitFor(() -> collector.getEvents().size() >= 2);
        // The pause lets any further session_end reach the collector, so a duplicate would appear
        // in the exact list below.
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(List.of("session_start", "session_end"), eventNames("townkins_core"));
    }

    @Test
    public void onStopSendsTheQueuedSessionOnce() throws Exception {
        // Threshold 3 keeps the first session_start and session_end below the posting size, so
        // only onStop can send them.
        install(document(collector.getUrl(), collector.getUrl(), 3));
        ObterexSdk.onStart(activity);
        ObterexSdk.startGameServer();
        ObterexSdk.onStop(activity);
        // Both events arriving under a threshold of 3 shows that onStop flushed the queue.
        waitFor(() -> collector.getEvents().size() >= 2);
        // This second onStart traces nothing itself: the five expected events are two from before
        // plus one per startGameServer.
        ObterexSdk.onStart(activity);
        ObterexSdk.startGameServer();
        ObterexSdk.startGameServer();
        ObterexSdk.startGameServer();
        // The three session_start events fill the threshold of 3 exactly, which is what sends
        // them.
        waitFor(() -> collector.getEvents().size() >= 5);
        assertEquals(List.of("session_start", "session_end", "session_start", "session_start",
                "session_start"), eventNames("townkins_core"));
    }

    @Test
    public void callApiTracesACustomEvent() throws Exception {
        install();
        // callApi names the module method, then its parameter types, then the arguments in the
        // same order; the types must match the method's signature.
        ObterexSdk.callApi("bi.traceEvent", new Class[] {String.class, JSONObject.class},
                "tutorial_done", new JSONObject().put("step", 3));
        waitFor(() -> collector.getEvents().size() >= 1);
        JSONObject event = new JSONObject(collector.getEvents().get(0));
        assertEquals("tutorial_done", event.getString("event"));
        assertEquals(3, event.getJSONObject("properties").getInt("step"));
        assertEquals("1.0.1", event.getJSONObject("properties").getString("app_version"));
        // Custom events go under the BI tag with a _custom suffix, while session and payment
        // events use _core.
        assertEquals("townkins_custom", collector.getBatches().get(0).tag);
    }

    @Test
    public void logPaymentSendsThePaymentOrThePaymentFailEvent() throws Exception {
        install();
        ObterexSdk.onStart(activity);
        ObterexSdk.startGameServer();
        // A null last argument makes this a successful payment, traced as a core event.
        ObterexSdk.logPayment("500 gems", "gems_500", "order-1", paymentDetails(), null);
        // A non-null error object turns the call into payment_fail, traced under the custom tag,
        // with error_original passed through.
        ObterexSdk.logPayment("500 gems", "gems_500", "order-2", paymentDetails(),
                new JSONObject().put("type", "canceled").put("error_original", "user canceled"));
        waitFor(() -> collector.getEvents().size() >= 3);
        assertEquals(List.of("session_start", "payment"), eventNames("townkins_core"));
        assertEquals(List.of("payment_fail"), eventNames("townkins_custom"));
        for (String line : collector.getEvents()) {
            JSONObject properties = new JSONObject(line).getJSONObject("properties");
            if (properties.has("transaction_id")) {
                assertEquals("order-1", properties.getString("transaction_id"));
                // The amount is expected to carry paymentDetails' real_amount.
                assertEquals("4.99", properties.getString("amount"));
            } else if (properties.has("error_original")) {
                assertEquals("user canceled", properties.getString("error_original"));
            }
        }
    }

    @Test
    public void eventsAreSentInBatchesOfAtMost99() throws Exception {
        // A threshold of 200 holds all 200 events until the last one, so the batch split comes
        // from the sender's size limit alone.
        install(document(collector.getUrl(), collector.getUrl(), 200));
        for (int i = 0; i < 200; i++) {
            ObterexSdk.callApi("bi.traceEvent", new Class[] {String.class, JSONObject.class},
                    "e" + i, null);
        }
        waitFor(() -> collector.getEvents().size() >= 200);
        List<Integer> sizes = new ArrayList<>();
        for (LogCollector.Batch batch : collector.getBatches()) {
            sizes.add(batch.num);
        }
        Collections.sort(sizes);
        // Sorting makes the check independent of arrival order; 200 events split as 99 + 99 + 2.
        assertEquals(List.of(2, 99, 99), sizes);
    }

    @Test
    public void aFailedPostPutsItsEventsBackInOrder() throws Exception {
        // Threshold 2 makes the second event trigger a post, which the collector has been set to
        // reject.
        install(document(collector.getUrl(), collector.getUrl(), 2));
        collector.setFailing(true);
        traceEvents("a", "b");
        waitFor(() -> customQueueSize() == 2);
        // The rejected events are expected back in BI's custom queue in their original order.
        assertEquals(List.of("a", "b"), customQueue());
        collector.setFailing(false);
        traceEvents("c");
        // Adding c brings the queue to 3, at least the threshold of 2, so the retried post sends
        // a, b and c in order.
        waitFor(() -> collector.getEvents().size() >= 3);
        assertEquals(List.of("a", "b", "c"), eventNames("townkins_custom"));
    }

    @Test
    public void onPauseSavesTheQueueAndOnResumeRestoresIt() throws Exception {
        // Threshold 2 leaves a single event unsent, so it is still queued when onPause runs.
        install(document(collector.getUrl(), collector.getUrl(), 2));
        traceEvents("a");
        ObterexSdk.onPause(activity);
        assertEquals(List.of(), customQueue());
        // With one queued event, the value stored under Custom parses as that single event's JSON.
        assertEquals("a", new JSONObject(LocalStorageUtils.retrieve("Custom", null)).getString("event"));
        ObterexSdk.onResume(activity);
        assertEquals(List.of("a"), customQueue());
        // After the restore, b makes two queued events and reaches the threshold, so both are sent
        // with a first.
        traceEvents("b");
        waitFor(() -> collector.getEvents().size() >= 2);
        assertEquals(List.of("a", "b"), eventNames("townkins_custom"));
    }

    @Test(expected = UnRunSessionStartExcption.class)
    public void aCoreEventBeforeAnySessionStartThrows() throws Exception {
        install();
        ObterexSdk.onStart(activity);
        // onStart alone starts no session; without startGameServer, a core event such as payment
        // is expected to throw.
        ObterexSdk.logPayment("500 gems", "gems_500", "order-1", paymentDetails(), null);
    }

    @Test
    public void setGameLanguageSetsTheLocaleAndTheEventsLanguage() throws Exception {
        install();
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.Japanese);
        assertEquals("ja", activity.getResources().getConfiguration().locale.getLanguage());
        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.TraditionalChinese);
        assertEquals("TW", activity.getResources().getConfiguration().locale.getCountry());
        traceEvents("a");
        waitFor(() -> collector.getEvents().size() >= 1);
        // Events carry language and country joined by an underscore, here zh and TW.
        assertEquals("zh_TW", new JSONObject(collector.getEvents().get(0))
                .getJSONObject("properties").getString("lang"));
    }

    @Test
    public void aBackupConfigEndpointServesWhenThePrimaryIsDown() throws Exception {
        ConfigServer backup = new ConfigServer();
        try {
            backup.putDocument(GAME_ID, GAME_KEY,
                    document("http://127.0.0.1:9/log", collector.getUrl(), 1).toString());
            ObterexSdk.setConfigEndpointBackup(backup.getBaseUrl());
            configServer.stop();
            String[] result = startInstall(configServer.getEndpoint());
            waitFor(() -> result[0] != null);
            assertEquals("success", result[0]);
            // A config answer from the backup endpoint is expected to switch the modules to their
            // _backup URLs, as the caffeine check shows.
            assertTrue(RuntimeConstantsUtils.isUseBackup());
            assertEquals("http://127.0.0.1:9/caffeine-backup",
                    ObterexCaffeine.getInstance().getRegisterUrl());
            ObterexSdk.logNewUser("player-1");
            waitFor(() -> collector.getEvents().size() >= 2);
            assertEquals(List.of("new_user"), eventNames("townkins_core"));
            assertEquals(List.of("new_user"), eventNames("townkins_rum"));
        } finally {
            backup.stop();
        }
    }

    @Test
    public void isFirstLaunchOnlyOnTheFirstInstall() throws Exception {
        install();
        assertTrue(ObterexSdk.isFirstLaunch());
        // setUp resets the SDK's static fields but not what the SDK stored locally, so the second
        // install sees the earlier launch.
        tearDown();
        setUp(); // a new process of the same app
        install();
        assertFalse(ObterexSdk.isFirstLaunch());
    }

    @Test
    public void versionInfoHashKeyAndLocalizedMessage() throws Exception {
        assertEquals("Townkins 1.0", ObterexSdk.getVersionInfo(activity));
        byte[] certificate = {1, 2, 3, 4};
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[] {new Signature(certificate)};
        // The expected key is the Base64 of the certificate's SHA-1 digest plus a trailing
        // newline, which getHashKey is expected to append.
        String expected = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(certificate)) + "\n";
        assertEquals(expected, ObterexSdkUtils.getHashKey(activity));
        // getLocalizedMessage reads strings through the current activity, so one is set first.
        ContextUtils.setCurrentActivity(activity);
        assertEquals("Townkins", ObterexSdkUtils.getLocalizedMessage("app_name"));
        // An unknown string name is expected to come back unchanged.
        assertEquals("no_such_string", ObterexSdkUtils.getLocalizedMessage("no_such_string"));
    }

    @Test
    public void installRequestsOnlyDeclaredPermissions() throws Exception {
        HashMap<String, String> extra = new HashMap<>();
        extra.put("android.permission.CAMERA", "not in the manifest");
        // A permission the manifest does not declare is expected to stop any permission request
        // during install.
        ObterexSdk.setExtraPermission(activity, extra);
        install();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        extra.clear();
        extra.put("com.obterex.townkins.global.permission.C2D_MESSAGE", "declared");
        startInstall(configServer.getEndpoint()); // installed already: only asks again
        // The three base permissions come first, followed by the declared extra one, in this
        // order.
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.READ_PHONE_STATE",
                        "com.obterex.townkins.global.permission.C2D_MESSAGE"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The extra permissions are static SDK state that setUp does not reset, so they are
        // cleared here for later tests.
        ObterexSdk.setExtraPermission(activity, null);
    }

    /**
     * The payment fields logPayment reads; real_amount is where the traced amount comes from.
     */
    private static JSONObject paymentDetails() throws Exception {
        return new JSONObject().put("real_amount", "4.99").put("real_currency", "USD")
                .put("virtual_currency", "gems").put("payment_type", "googleiab")
                .put("orderId", "order-1").put("type", "consumable");
    }

    /**
     * Each name becomes a custom event with no properties.
     */
    private void traceEvents(String... names) {
        for (String name : names) {
            ObterexSdk.callApi("bi.traceEvent", new Class[] {String.class, JSONObject.class},
                    name, null);
        }
    }

    /**
     * Wraps the checked exception so this can serve as waitFor's BooleanSupplier, which cannot
     * throw one.
     */
    private int customQueueSize() {
        try {
            return customQueue().size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
