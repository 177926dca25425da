/*
 * Checks ObterexSdk's rules and error paths, using install(), document(), waitFor() and the log
 * collector inherited from ObterexSdkTestBase. Most tests install the SDK with a config document,
 * sometimes altered to rename, drop or break a module. They then call the public API and inspect
 * the event batches the collector receives, grouped by tag. Where a test asserts that nothing was
 * sent, it first sleeps and waits once more, so that late sends would have arrived.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.caffeine.ObterexCaffeine;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ConfigServer;
import standin.LogCollector;

/** The SDK's rules and error paths. */
@RunWith(RobolectricTestRunner.class)
public class ObterexSdkRulesTest extends ObterexSdkTestBase {

    @Test
    public void callApiReportsABadNameADisabledModuleAndAMissingMethod() throws Exception {
        // Parameter types that callApi uses to look up the target method.
        Class[] types = {String.class, JSONObject.class};
        // Before install, callApi gives null.
        assertNull(ObterexSdk.callApi("bi.traceEvent", types, "before_install", null));
        install();
        List<ObterexError> errors = new ArrayList<>();
        ObterexCallback callback = new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                errors.add(null);
            }

            @Override
            public void onError(ObterexError error) {
                errors.add(error);
            }
        };
        // A module name with no method, a module the test name calls disabled, and a method the
        // module lacks.
        for (String name : new String[] {"bi", "account.login", "bi.noSuchApi"}) {
            assertNull(name, ObterexSdk.callApi(name, types, "e", null));
            ObterexSdk.callApi(name, new Bundle(), callback);
        }
        // The Bundle form reports each of the three failures once through onError, each time as
        // ReflectionError.
        assertEquals(3, errors.size());
        for (ObterexError error : errors) {
            assertEquals(ObterexError.ReflectionError, error);
        }
        // The pause gives any event the failed calls might send time to reach the collector before
        // it is checked for emptiness.
        Thread.sleep(200);
        waitFor(() -> true);
        assertTrue(collector.getEvents().isEmpty());
    }

    @Test
    public void callApiFindsAModuleTheDocumentNamesInCapitals() throws Exception {
        JSONObject document = document(collector.getUrl(), collector.getUrl(), 1);
        // The module list entry and its config key are renamed to BI, yet the lowercase call still
        // reaches the module.
        document.put("modules", new JSONArray().put("BI")).put("BI", document.remove("bi"));
        install(document);
        ObterexSdk.callApi("bi.traceEvent", new Class[] {String.class, JSONObject.class}, "e", null);
        waitFor(() -> collector.getEvents().size() >= 1);
        assertEquals(List.of("e"), eventNames("townkins_custom"));
    }

    @Test
    public void aBodyThatIsNoDocumentGivesInvalidConfigDocument() throws Exception {
        // A body that is not JSON makes install report InvalidConfigDocument and leaves the SDK
        // uninstalled.
        assertEquals("InvalidConfigDocument", install("<html>maintenance</html>"));
        assertFalse(ObterexSdk.isSdkInstalled());
    }

    @Test
    public void aModuleWhoseConfigFailsStaysUninitializedAndSendsNothing() throws Exception {
        JSONObject document = document(collector.getUrl(), collector.getUrl(), 1);
        // bi loses its app key and caffeine gets an empty fcm adapter config, so both modules fail
        // their config while install still reports success.
        document.getJSONObject("bi").remove("bi_app_key");
        document.getJSONObject("caffeine").put("adapters", new JSONArray().put("fcm"))
                .put("fcm", new JSONObject());
        assertEquals("success", install(document));
        assertFalse(ObterexBi.getInstance().isModuleInitialized());
        assertFalse(ObterexCaffeine.getInstance().isModuleInitialized());
        ObterexSdk.callApi("bi.traceEvent", new Class[] {String.class, JSONObject.class}, "e", null);
        Thread.sleep(200);
        waitFor(() -> true);
        assertTrue(collector.getEvents().isEmpty());
    }

    @Test
    public void biWithNoBackupLogServerKeepsItsLogServerWhenTheConfigComesFromTheBackup()
            throws Exception {
        ConfigServer backup = new ConfigServer();
        try {
            JSONObject document = document(collector.getUrl(), collector.getUrl(), 1);
            // With no backup log server in bi, events must still reach the primary log server even
            // when the config came from the backup endpoint.
            document.getJSONObject("bi").remove("log_server_url_backup");
            backup.putDocument(GAME_ID, GAME_KEY, document.toString());
            ObterexSdk.setConfigEndpointBackup(backup.getBaseUrl());
            // Stopping the main config server forces install to fetch the document from the
            // backup.
            configServer.stop();
            String[] result = startInstall(configServer.getEndpoint());
            waitFor(() -> result[0] != null);
            ObterexSdk.callApi("bi.traceEvent", new Class[] {String.class, JSONObject.class},
                    "e", null);
            waitFor(() -> collector.getEvents().size() >= 1);
            assertEquals(List.of("e"), eventNames("townkins_custom"));
        } finally {
            backup.stop();
        }
    }

    @Test
    public void rumSendsNothingWhileItsModuleIsNotEnabled() throws Exception {
        JSONObject document = document(collector.getUrl(), collector.getUrl(), 1);
        // Only bi is listed as a module, so the core new-user event is sent but no rum events.
        document.put("modules", new JSONArray().put("bi"));
        install(document);
        ObterexSdk.logNewUser("player-1");
        waitFor(() -> collector.getEvents().size() >= 1);
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(List.of("new_user"), eventNames("townkins_core"));
        assertEquals(List.of(), eventNames("townkins_rum"));
    }

    @Test
    public void aSimplifiedChineseLocaleWithItsScriptGivesTheSimplifiedChineseTag() {
        Locale locale = Locale.getDefault();
        // zh-Hans-CN carries a script subtag. The default locale is global to the JVM, so it is
        // restored in finally.
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
        try {
            assertEquals("Simplified Chinese", RuntimeConstantsUtils.getLanguageTag());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void eventsCarryTheUserInfoLastUpdatedEvenWithNoUserLoggedIn() throws Exception {
        install();
        Map<String, String> info = new HashMap<>();
        info.put("gameserver_id", "server-7");
        info.put("level", "12");
        // User info set before login must still be attached to events after logout.
        ObterexSdk.logUserInfoUpdate(info);
        ObterexSdk.logNewUser("player-1");
        ObterexSdk.logUserLogout();
        ObterexSdk.callApi("bi.traceEvent", new Class[] {String.class, JSONObject.class}, "e", null);
        waitFor(() -> collector.getEvents().size() >= 3);
        for (LogCollector.Batch batch : collector.getBatches()) {
            // Batches under the rum tag are left out of this check.
            if (batch.tag.equals("townkins_rum")) continue;
            JSONObject properties = new JSONObject(batch.events.get(0)).getJSONObject("properties");
            assertEquals(batch.tag, "server-7", properties.getString("gameserver_id"));
            assertEquals(batch.tag, "12", properties.getString("level"));
        }
    }

    @Test
    public void onDestroySendsTheTestSwitchBroadcastAndClearsTheRecordedCalls() throws Exception {
        // The map of recorded calls starts null, and onStart after install fills it with an
        // install entry.
        assertNull(LogUtil.getLogMap());
        install();
        ObterexSdk.onStart(activity);
        assertTrue(LogUtil.getLogMap().has("install"));
        // The recorded install call must not contain the game key.
        assertFalse(LogUtil.getLogMap().getString("install").contains(GAME_KEY));
        ObterexSdk.onStop(activity);
        ObterexSdk.onDestroy(activity);
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            // Only broadcasts with the test switch action are counted; onDestroy must send exactly
            // one, carrying the game id, and clear the map.
            if ("com.diandian.bitestswitch".equals(intent.getAction())) sent.add(intent);
        }
        assertEquals(1, sent.size());
        assertEquals(GAME_ID, sent.get(0).getStringExtra("game_id"));
        assertNull(LogUtil.getLogMap());
    }
}
