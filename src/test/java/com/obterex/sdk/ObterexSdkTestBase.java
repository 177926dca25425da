/*
 * Shared setup for the SDK tests. Before each test it uses reflection to reset the static and
 * singleton fields that install and the modules fill, so each test starts as a new process would.
 * It then builds an activity, a config server and a log collector registered with the two app
 * keys. The helpers build the config document and run install through its listener. They also wait
 * on the main looper and read back the collector's batches or BI's queue of custom events.
 */
package com.obterex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.caffeine.ObterexCaffeine;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.ConfigServer;
import standin.LogCollector;

/**
 * Starts the stand-in servers for each test and puts the SDK's static state back to a fresh
 * process's, since Robolectric keeps static fields between tests.
 */
public abstract class ObterexSdkTestBase {
    /**
     * install passes these to the SDK and putDocument registers them, so they must agree for the
     * config server to serve the document.
     */
    static final String GAME_ID = "townkins", GAME_KEY = "game-secret";

    Activity activity;
    ConfigServer configServer;
    LogCollector collector;

    @Before
    public void setUp() throws Exception {
        // With sdkInstalled false and both module maps empty, the next install runs in full again.
        setField(ObterexSdk.class, null, "sdkInstalled", false);
        for (String map : new String[] {"enabledModules", "pendingModules"}) {
            ((Map<?, ?>) getField(ObterexSdk.class, null, map)).clear();
        }
        // An empty backup endpoint and useBackup false keep one test's backup config from reaching
        // the next test.
        setField(RuntimeConstantsUtils.class, null, "configEndpoint_backup", "");
        RuntimeConstantsUtils.setUseBackup(false);
        for (BaseModule module : new BaseModule[] {
                ObterexBi.getInstance(), ObterexRum.getInstance(), ObterexCaffeine.getInstance()}) {
            // Clearing the flag makes every module initialize again from the new document.
            module.moduleInitialized = false;
        }
        // BI starts with no event queue, as it is before any install.
        setField(ObterexBi.class, ObterexBi.getInstance(), "eventQueue", null);
        JobQueue jobs = (JobQueue) getField(ObterexSdk.class, null, "jobQueue");
        // Drains calls queued before an earlier install finished, so they cannot run during this
        // test's install.
        while (jobs.poll() != null) {
        }
        ObterexBi.setIsSessionStarted(false);
        ObterexSdk.gameLanguageCode = null;
        ContextUtils.clearSessionId();
        ContextUtils.endSession();
        LogUtil.clearLogSet();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        configServer = new ConfigServer();
        collector = new LogCollector();
        // The tags and keys match bi_app_tag/bi_app_key and rum_app_tag/rum_app_key in document,
        // so the collector accepts what the SDK posts.
        collector.addApp("townkins", "bi-key");
        collector.addApp("townkins_rum", "rum-key");
    }

    @After
    public void tearDown() {
        configServer.stop();
        collector.stop();
    }

    /** The config document of the three modules, the log server at the given URLs. */
    JSONObject document(String logUrl, String logUrlBackup, int cacheThreshold) throws Exception {
        // Both log modules point at the same primary and backup URLs; only cacheThreshold varies
        // between tests.
        return new JSONObject()
                .put("modules", new JSONArray().put("bi").put("rum").put("caffeine"))
                .put("bi", new JSONObject().put("bi_app_tag", "townkins").put("bi_app_key", "bi-key")
                        .put("data_version", "1.0").put("log_server_url", logUrl)
                        .put("log_server_url_backup", logUrlBackup)
                        .put("cache_threshold", cacheThreshold))
                .put("rum", new JSONObject().put("rum_app_tag", "townkins_rum")
                        .put("rum_app_key", "rum-key").put("log_server_url", logUrl)
                        .put("log_server_url_backup", logUrlBackup))
                .put("caffeine", new JSONObject().put("adapters", new JSONArray())
                        .put("caffeine_server_url", "http://127.0.0.1:9/caffeine")
                        .put("caffeine_server_url_backup", "http://127.0.0.1:9/caffeine-backup"));
    }

    /** Installs with the config server serving this document; the install result. */
    String install(Object document) throws Exception {
        // The document is sent as text, so a JSONObject or a prepared string both work.
        configServer.putDocument(GAME_ID, GAME_KEY, document.toString());
        String[] result = startInstall(configServer.getEndpoint());
        waitFor(() -> result[0] != null);
        return result[0];
    }

    String install() throws Exception {
        return install(document(collector.getUrl(), collector.getUrl(), 1));
    }

    /** Starts install against the endpoint; the result, "success" or the error, comes later. */
    String[] startInstall(String endpoint) {
        // The one-element array lets the anonymous listener store the result while the caller
        // polls the same array.
        String[] result = {null};
        ObterexSdk.install(activity, GAME_ID, GAME_KEY,
                Collections.singletonMap("config_endpoint", endpoint),
                new ObterexSdk.OnInstallSdkListener() {
                    @Override
                    public void onSuccess() {
                        result[0] = "success";
                    }

                    @Override
                    public void onError(ObterexError error) {
                        // The error's enum constant name becomes the result, for example
                        // FailedToConnectConfigServer.
                        result[0] = error.name();
                    }
                });
        return result;
    }

    /** The names of the events the collector took under the tag, in order. */
    List<String> eventNames(String tag) throws Exception {
        List<String> names = new ArrayList<>();
        for (LogCollector.Batch batch : collector.getBatches()) {
            for (String event : batch.events) {
                // Names come in batch arrival order, then in order within each batch; batches
                // under other tags are skipped.
                if (batch.tag.equals(tag)) names.add(new JSONObject(event).getString("event"));
            }
        }
        return names;
    }

    /** BI's queue of custom events, as event names. */
    List<String> customQueue() throws Exception {
        // This needs BI installed: while eventQueue is still null, queue.getClass() throws.
        Object queue = getField(ObterexBi.class, ObterexBi.getInstance(), "eventQueue");
        List<String> names = new ArrayList<>();
        for (Object event : (Deque<?>) getField(queue.getClass(), queue, "customEventDeque")) {
            names.add(new JSONObject((String) event).getString("event"));
        }
        return names;
    }

    /** Runs the main looper, where volley delivers its answers, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds. The condition is checked before each
        // round, so one that already holds returns at once. On timeout it returns without failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static Object getField(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField looks only at the given class, not its superclasses; static fields are
        // read with a null target.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
