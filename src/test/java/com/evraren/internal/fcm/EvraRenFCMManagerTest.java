/*
 * Checks that EvraRenFCMManager gets a Firebase token and posts it with device details to the
 * hub's push registration endpoint. When the hub accepts it, the manager stores the token in
 * SharedUtil and hands it to Helpshift's Core. Each test starts from PushTestSupport.start, which
 * runs a fresh HubServer and clears both the manager singleton and the registered FirebaseApp
 * instances, so no test reuses another's manager or Firebase app. Registration runs
 * asynchronously, so checks poll with await or sleep before reading what the hub received or what
 * was stored.
 */
package com.evraren.internal.fcm;

import static com.evraren.EvraRenTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.evraren.internal.push.PushTestSupport;
import com.evraren.internal.util.SharedUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.helpshift.Core;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HubServer;

@RunWith(RobolectricTestRunner.class)
public class EvraRenFCMManagerTest {
    /**
     * Path of the hub's device registration endpoint; hub.logs and hub.received are both keyed by
     * it.
     */
    private static final String REGISTER = "/push/v1/device";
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
     * Waits for exactly one logged registration and returns it, so a duplicate registration keeps
     * the condition from becoming true.
     */
    private JSONObject awaitRegistration() throws Exception {
        await(() -> hub.logs(REGISTER).size() == 1);
        return hub.logs(REGISTER).get(0);
    }

    @Test
    public void registerFCMTokenSendsTheTokenToTheHubAndStoresIt() throws Exception {
        EvraRenFCMManager.getInstance().registerFCMToken(app);
        // Read from the same default Firebase instance the manager used, so it is the token the
        // registration must carry.
        String token = FirebaseInstanceId.getInstance().getToken();

        JSONObject registration = awaitRegistration();
        assertEquals(token, registration.getString("push_id"));
        assertEquals("true", registration.getString("advertisement"));
        assertEquals(app.getPackageName(), registration.getString("package_name"));
        assertEquals("android", registration.getString("os_name"));
        assertEquals("true", registration.getString("night"));
        assertEquals("POST", hub.received(REGISTER).get(0).method);
        // Storing happens only after the hub answers, so it is polled rather than read at once.
        await(() -> token.equals(SharedUtil.getInstance().getFCMToken()));
        assertEquals(token, Core.getDeviceToken());
    }

    @Test
    public void onTokenRefreshRegistersTheNewToken() throws Exception {
        EvraRenFCMManager.getInstance();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Simulates Firebase rotating the token by calling the instance-id service's refresh
        // callback directly.
        Robolectric.setupService(EvraRenFII.class).onTokenRefresh();

        assertEquals(token, awaitRegistration().getString("push_id"));
        await(() -> token.equals(SharedUtil.getInstance().getFCMToken()));
        assertEquals(token, Core.getDeviceToken());
    }

    @Test
    public void deleteFCMInstanceDropsTheInstanceId() {
        EvraRenFCMManager manager = EvraRenFCMManager.getInstance();
        String id = FirebaseInstanceId.getInstance().getId();
        // Deleting the instance makes Firebase hand out a new id, so the ids read before and after
        // differ.
        manager.deleteFCMInstance();

        assertNotEquals(id, FirebaseInstanceId.getInstance().getId());
    }

    @Test
    public void aTokenTheHubRefusesIsNotStored() throws Exception {
        // The hub is set to fail this endpoint while still answering status 200, so the status
        // alone does not show success.
        hub.fail(REGISTER, 200);
        EvraRenFCMManager.getInstance().registerFCMToken(app);

        await(() -> hub.received(REGISTER).size() == 1);
        // Gives the manager time to handle the response before checking that nothing was stored;
        // checking right after receipt could pass before any store happened.
        Thread.sleep(300);
        assertNotEquals(FirebaseInstanceId.getInstance().getToken(), SharedUtil.getInstance().getFCMToken());
    }

    @Test
    public void withTheDefaultAppTakenTheEvraRenAppRegistersItsOwnToken() throws Exception {
        // Takes the default FirebaseApp with another sender id, so the manager has to set up its
        // own app named EvraRen for its token.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setGcmSenderId("42").build());
        EvraRenFCMManager.getInstance().registerFCMToken(app);

        // The expected token comes from the EvraRen app's instance id, not the default one.
        String token = FirebaseInstanceId.getInstance(FirebaseApp.getInstance("EvraRen")).getToken();
        assertEquals(token, awaitRegistration().getString("push_id"));
    }

    @Test
    public void withoutTheSenderIdNothingIsRegistered() throws Exception {
        // Removing the sender id from the manifest meta-data leaves the manager nothing to request
        // a token for.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.evraren.fcm.senderId");
        EvraRenFCMManager.getInstance().registerFCMToken(app);

        // There is no event to await here, so a short sleep gives any stray registration time to
        // arrive before asserting none did.
        Thread.sleep(300);
        assertTrue(hub.received(REGISTER).isEmpty());
        assertNull(SharedUtil.getInstance().getFCMToken());
    }
}
