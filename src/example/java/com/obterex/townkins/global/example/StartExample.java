package com.obterex.townkins.global.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.obterex.sdk.ObterexError;
import com.adjust.sdk.Adjust;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.unity3d.ObterexAdjustWrapper;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ConfigServer;
import standin.LogCollector;
import standin.PassportServer;

/**
 * The start example: does the Unity game's part on Robolectric, which stands for the Android host.
 * Run with {@code mvn -q -DskipTests test-compile exec:exec@start}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application started: " + app.getClass().getName());
        // The game's player activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ConfigServer configServer = new ConfigServer();
        LogCollector collector = new LogCollector();
        collector.addApp("townkins", "bi-key");
        collector.addApp("townkins_rum", "rum-key");
        configServer.putDocument("townkins", "game-secret", new JSONObject()
                .put("modules", new org.json.JSONArray().put("bi").put("rum").put("caffeine"))
                .put("bi", new JSONObject().put("bi_app_tag", "townkins")
                        .put("bi_app_key", "bi-key").put("data_version", "1.0")
                        .put("log_server_url", collector.getUrl()))
                .put("rum", new JSONObject().put("rum_app_tag", "townkins_rum")
                        .put("rum_app_key", "rum-key").put("log_server_url", collector.getUrl()))
                .put("caffeine", new JSONObject().put("adapters", new org.json.JSONArray())
                        .put("caffeine_server_url", configServer.getBaseUrl() + "/caffeine"))
                .toString());

        final String[] installResult = {null};
        ObterexSdk.install(activity, "townkins", "game-secret",
                Collections.singletonMap("config_endpoint", configServer.getEndpoint()),
                new ObterexSdk.OnInstallSdkListener() {
                    @Override
                    public void onSuccess() {
                        installResult[0] = "success";
                    }

                    @Override
                    public void onError(ObterexError error) {
                        installResult[0] = "error " + error.toJsonString();
                    }
                });
        waitFor(() -> installResult[0] != null);
        System.out.println("install: " + installResult[0]);
        for (String module : new String[] {"bi", "rum", "caffeine"}) {
            System.out.println("module " + module + " enabled: " + ObterexSdk.isModuleEnabled(module));
        }

        ObterexSdk.onStart(activity);
        ObterexSdk.onResume(activity);
        ObterexSdk.logNewUser("player-1");
        ObterexSdk.startGameServer();
        ObterexSdk.callApi("bi.traceEvent", new Class[] {String.class, JSONObject.class},
                "tutorial_done", new JSONObject().put("step", 3));
        ObterexSdk.onPause(activity);
        waitFor(() -> collector.getEvents().size() >= 4);
        for (LogCollector.Batch batch : collector.getBatches()) {
            for (String event : batch.events) {
                System.out.println("collector got, tag " + batch.tag + ": "
                        + new JSONObject(event).getString("event"));
            }
        }
        configServer.stop();
        collector.stop();

        // The Unity game's account and Adjust calls, through the bridges it calls.
        PassportServer passport = new PassportServer();
        RuntimeConstantsUtils.setPassportClientEndpoint(passport.url());
        ObterexAccountWrapper.setGameObject("AccountManager");
        ObterexAccountWrapper.openSession();
        waitForUnity(1);
        ObterexAccountWrapper.login(0);
        waitForUnity(2);
        ObterexAccountWrapper.registerWithEmail("player@example.com", "secret");
        waitForUnity(3);
        ObterexAccountWrapper.loginWithEmail("player@example.com", "wrong");
        waitForUnity(4);
        ObterexAccountWrapper.showUserCenter();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForUnity(5);
        ObterexAccountWrapper.logout();
        waitForUnity(6);
        ObterexAdjustWrapper.adjustTrackEvent("level_up_token");
        System.out.println("Adjust tracked " + Adjust.trackedEvents + ", adid " + Adjust.getAdid());
        passport.stop();

        // One push reaches the game as Firebase delivers it.
        PushExample.run(app);
    }

    /** Waits until Unity has received this many messages; the Unity stand-in prints each. */
    private static void waitForUnity(int count) throws InterruptedException {
        waitFor(() -> UnityPlayer.messages.size() >= count);
    }

    /** Runs the main looper, where volley delivers its answers, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
