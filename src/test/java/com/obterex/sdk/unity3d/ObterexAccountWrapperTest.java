/*
 * Tests the account wrapper that the Unity side calls. Each call goes to ObterexAccountWrapper,
 * and its answer arrives as a message to the AccountObject game object, recorded in
 * UnityPlayer.messages. next() takes these one at a time and checks the target method before
 * returning the payload. setUp points the passport client at a local server, clears the singleton
 * account's in-memory session and opens a session, so every test starts signed out. Bind prompts
 * are answered by filling the latest AlertDialog's two text fields and clicking one of its
 * buttons.
 */
package com.obterex.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.adjust.sdk.Adjust;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ObterexAccountWrapperTest {
    private standin.PassportServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown; its URL must be set as the endpoint before
        // any wrapper call.
        server = new standin.PassportServer();
        RuntimeConstantsUtils.setPassportClientEndpoint(server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextUtils.setCurrentActivity(activity);
        ObterexAccountWrapper.setGameObject("AccountObject");
        // The account module is a singleton: start each test signed out.
        forgetSession();
        // Clearing the recorded messages makes next() see only this test's answers.
        UnityPlayer.messages.clear();
        ObterexAccountWrapper.openSession();
        // Checks that every test begins with no session the account module can find.
        assertEquals("{\"is_logged_in\":false}", next("OnAccountOpenSession"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void expressLoginResumeSavedSessionLogoutAndNewExpressAccount() throws Exception {
        // Type 0 is the express login, which needs no credentials.
        ObterexAccountWrapper.login(0);
        JSONObject first = new JSONObject(next("OnAccountLoginSuccess"));
        assertEquals("express", first.getString("type"));
        assertTrue(ObterexAccountWrapper.isUserLoggedIn());

        // A later start finds the saved session.
        forgetSession();
        ObterexAccountWrapper.openSession();
        assertEquals("{\"is_logged_in\":true}", next("OnAccountOpenSession"));
        ObterexAccountWrapper.login();
        // login() with a saved session is expected to report exactly the earlier login payload.
        assertEquals(first.toString(), next("OnAccountLoginSuccess"));

        ObterexAccountWrapper.logout();
        assertEquals("", next("OnAccountLogout"));
        assertFalse(ObterexAccountWrapper.isUserLoggedIn());

        // login() with no session signs in with this device's express account again.
        ObterexAccountWrapper.login();
        // The same uid shows that the device's express account outlives logout.
        assertEquals(first.getString("uid"), new JSONObject(next("OnAccountLoginSuccess")).getString("uid"));

        ObterexAccountWrapper.createNewExpressAccount();
        JSONObject fresh = new JSONObject(next("OnAccountLoginSuccess"));
        // createNewExpressAccount signs in with a new uid.
        assertNotEquals(first.getString("uid"), fresh.getString("uid"));
        ObterexAccountWrapper.login(0);
        // Afterwards login(0) returns the new account, so it replaces the device's express
        // account.
        assertEquals(fresh.getString("uid"), new JSONObject(next("OnAccountLoginSuccess")).getString("uid"));
    }

    @Test
    public void emailRegisterLoginAndResetPassword() throws Exception {
        ObterexAccountWrapper.registerWithEmail("ann@example.com", "secret1");
        JSONObject registered = new JSONObject(next("OnAccountLoginSuccess"));
        assertEquals("email", registered.getString("type"));
        assertEquals("ann@example.com", registered.getString("email"));
        ObterexAccountWrapper.logout();
        next("OnAccountLogout");

        ObterexAccountWrapper.loginWithEmail("ann@example.com", "secret1");
        assertEquals(registered.getString("uid"), new JSONObject(next("OnAccountLoginSuccess")).getString("uid"));

        ObterexAccountWrapper.resetPassword("ann@example.com");
        // A successful reset reports the email as its payload, and the server records the request.
        assertEquals("ann@example.com", next("OnAccountResetPasswordSuccess"));
        assertEquals("[ann@example.com]", server.resetRequests.toString());
    }

    @Test
    public void bindUnbindAndUserCenter() throws Exception {
        ObterexAccountWrapper.login(0);
        String uid = new JSONObject(next("OnAccountLoginSuccess")).getString("uid");

        ObterexAccountWrapper.bind();
        // bind() with no argument opens the same email prompt as bind(1) below.
        answerBindDialog("bob@example.com", "pw", DialogInterface.BUTTON_POSITIVE);
        JSONObject bound = new JSONObject(next("OnAccountBindAccountSuccess"));
        // Binding keeps the signed-in uid and adds the email to it.
        assertEquals(uid, bound.getString("uid"));
        assertEquals("bob@example.com", bound.getString("email"));

        ObterexAccountWrapper.unbind(1);
        assertFalse(new JSONObject(next("OnAccountUnbindAccountSuccess")).has("email"));

        ObterexAccountWrapper.bind(1);
        answerBindDialog("bob@example.com", "pw", DialogInterface.BUTTON_POSITIVE);
        next("OnAccountBindAccountSuccess");
        // The form with an email argument unbinds that address.
        ObterexAccountWrapper.unbind(1, "bob@example.com");
        assertFalse(new JSONObject(next("OnAccountUnbindAccountSuccess")).has("email"));

        ObterexAccountWrapper.showUserCenter();
        idle();
        AlertDialog userCenter = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(userCenter).getMessage().toString();
        // The user center's message is expected to show the uid and the account type.
        assertTrue(text, text.contains(uid) && text.contains("express"));
        userCenter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the user center reports the signed-in account.
        assertEquals(uid, new JSONObject(next("OnAccountCloseUserCenter")).getString("uid"));
    }

    @Test
    public void loginAndResetErrorsReachUnityAsErrorJson() throws Exception {
        // Type 1 is email login, which fails without an email and password.
        ObterexAccountWrapper.login(1);
        assertEquals(ObterexError.AccountEmailAndPasswordRequired.toJsonString(), next("OnAccountLoginError"));
        // Types 2 to 5 are expected to be unavailable platforms here.
        for (int social = 2; social <= 5; social++) {
            ObterexAccountWrapper.login(social);
            assertEquals(ObterexError.AccountPlatformNotAvailable.toJsonString(), next("OnAccountLoginError"));
        }
        ObterexAccountWrapper.loginWithEmail("nobody@example.com", "x");
        assertEquals(ObterexError.AccountUnknownEmail.toJsonString(), next("OnAccountLoginError"));
        ObterexAccountWrapper.resetPassword("nobody@example.com");
        assertEquals(ObterexError.AccountUnknownEmail.toJsonString(), next("OnAccountResetPasswordError"));

        ObterexAccountWrapper.registerWithEmail("cid@example.com", "right");
        next("OnAccountLoginSuccess");
        ObterexAccountWrapper.registerWithEmail("cid@example.com", "other");
        // Registering an email that is already used fails, even with a different password.
        assertEquals(ObterexError.AccountEmailTaken.toJsonString(), next("OnAccountLoginError"));
        ObterexAccountWrapper.loginWithEmail("cid@example.com", "wrong");
        assertEquals(ObterexError.AccountWrongPassword.toJsonString(), next("OnAccountLoginError"));

        // With the server stopped, any login fails to connect.
        server.stop();
        ObterexAccountWrapper.login(0);
        assertEquals(ObterexError.FailedToConnectPassportServer.toJsonString(), next("OnAccountLoginError"));
    }

    @Test
    public void bindAndUnbindErrors() throws Exception {
        ObterexAccountWrapper.bind();
        // Bind and unbind both require a signed-in account.
        assertEquals(ObterexError.AccountNotLoggedIn.toJsonString(), next("OnAccountBindAccountError"));
        ObterexAccountWrapper.unbind(1);
        assertEquals(ObterexError.AccountNotLoggedIn.toJsonString(), next("OnAccountUnbindAccountError"));

        ObterexAccountWrapper.registerWithEmail("dee@example.com", "pw");
        next("OnAccountLoginSuccess");
        // The new express account signs in, so the email registered just before belongs to another
        // account.
        ObterexAccountWrapper.createNewExpressAccount();
        next("OnAccountLoginSuccess");
        ObterexAccountWrapper.bind(1);
        answerBindDialog("dee@example.com", "pw", DialogInterface.BUTTON_POSITIVE);
        // Binding that email to the express account fails because another account already owns it.
        assertEquals(ObterexError.AccountEmailTaken.toJsonString(), next("OnAccountBindAccountError"));
        ObterexAccountWrapper.bind();
        // The negative button cancels the prompt whatever the fields hold.
        answerBindDialog("", "", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ObterexError.AccountBindCanceled.toJsonString(), next("OnAccountBindAccountError"));
        ObterexAccountWrapper.bind(2);
        assertEquals(ObterexError.AccountPlatformNotAvailable.toJsonString(), next("OnAccountBindAccountError"));
        // The express account has no email bound, so unbinding one fails.
        ObterexAccountWrapper.unbind(1, "dee@example.com");
        assertEquals(ObterexError.AccountEmailNotBound.toJsonString(), next("OnAccountUnbindAccountError"));
        ObterexAccountWrapper.unbind(3, "someone");
        assertEquals(ObterexError.AccountPlatformNotAvailable.toJsonString(), next("OnAccountUnbindAccountError"));
    }

    @Test
    public void adjustTrackEventHandsTheTokenToAdjustWhoseIdBiEventsCarry() {
        ObterexAdjustWrapper.adjustTrackEvent("tok123");
        // Adjust.trackedEvents records each tracked token; the last entry is this call's.
        assertEquals("tok123", Adjust.trackedEvents.get(Adjust.trackedEvents.size() - 1));
        // BI events find the Adjust id through ObterexAdjustHelper, by reflection.
        JSONObject properties = new BiCustomEvent("adjust_check", EventTag.Custom, new JSONObject()).getProperties();
        assertEquals(Adjust.getAdid(), properties.optString("adid"));
    }

    /** Simulates a new start of the app: the module forgets its in-memory session. */
    private static void forgetSession() throws Exception {
        // Only the private in-memory field is cleared; whatever the module saved is left, as a new
        // start of the app would find it.
        Field session = ObterexAccount.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(ObterexAccount.getInstance(), null);
    }

    private static void answerBindDialog(String email, String password, int button) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's view must be a LinearLayout whose first child is the email field and whose
        // second is the password; another layout breaks these casts.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(email);
        ((EditText) fields.getChildAt(1)).setText(password);
        dialog.getButton(button).performClick();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, for example showing dialogs and delivering
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for Unity's next message, which must go to this method, and gives its payload. */
    private static String next(String method) throws InterruptedException {
        // Polls every 5 ms for up to ten seconds, idling the main looper each time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (!UnityPlayer.messages.isEmpty()) {
                // Each message is game object, method and payload; removing index 0 takes them in
                // the order sent.
                String[] message = UnityPlayer.messages.remove(0);
                assertEquals("AccountObject", message[0]);
                // The payload is the assertion message, so a wrong method also shows the error
                // JSON it carried.
                assertEquals(message[2], method, message[1]);
                return message[2];
            }
            Thread.sleep(5);
        }
        fail("Unity got no " + method);
        // Never reached, since fail throws; the return only satisfies the compiler.
        return null;
    }
}
