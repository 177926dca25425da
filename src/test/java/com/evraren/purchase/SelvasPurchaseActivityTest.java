/*
 * Tests how SelvasPurchaseActivity acts on the purpose extra of its intent. Purposes 2 and 3 start
 * a Google sign-in screen and store its outcome in SharedUtil's Play Games flag. Purpose 1 starts
 * a Play billing purchase and reports to the listener set on SelvasPayment. Every purpose tested
 * ends with the activity finishing. setUp resets the SDK, clears Selvas's static instance, ends
 * any async operation the billing helper holds and drops the listener, because
 * SelvasPayment.INSTANCE lives on across tests.
 */
package com.evraren.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.evraren.EvraRenTestSupport;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.playgames.GameHelper;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;
import com.evraren.internal.util.SharedUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The purchase activity's purposes, and the billing helper against Play billing's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelvasPurchaseActivityTest {
    private Application app;
    /**
     * Each listener call appends to both lists, so index 0 holds the first purchase's outcome and
     * index 1 the second's.
     */
    private final List<IabResult> results = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        EvraRenTestSupport.resetSdk();
        java.lang.reflect.Field selvas = Selvas.class.getDeclaredField("sInstance");
        selvas.setAccessible(true);
        selvas.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Ends a purchase left in progress by an earlier test; otherwise the first purchase here
        // could be refused the way a concurrent one is.
        SelvasPayment.INSTANCE.getSelvasIabHelper().flagEndAsync();
        SelvasPayment.INSTANCE.setSelvasIabPurchaseListener(null);
    }

    /** Registers a listener as the game does, then starts purpose 1 for tk_gold_60. */
    private SelvasPurchaseActivity startPurchase() {
        SelvasPayment.INSTANCE.setSelvasIabPurchaseListener((result, purchase) -> {
            results.add(result);
            purchases.add(purchase);
        });
        // Purpose 1 with a SKU, an item type and a developer payload asks for a purchase.
        Intent intent = new Intent(app, SelvasPurchaseActivity.class).putExtra("com.evraren.PURPOSE", 1)
                .putExtra("com.evraren.SKU", "tk_gold_60").putExtra("com.evraren.ITEMTYPE", "inapp")
                .putExtra("com.evraren.PAYLOAD", "p1");
        return Robolectric.buildActivity(SelvasPurchaseActivity.class, intent).setup().get();
    }

    private SelvasPurchaseActivity start(int purpose) {
        Intent intent = new Intent(app, SelvasPurchaseActivity.class).putExtra("com.evraren.PURPOSE", purpose);
        return Robolectric.buildActivity(SelvasPurchaseActivity.class, intent).setup().get();
    }

    private void addGoogleAccount() {
        // A com.google account lets the sign-in screen succeed; the tests marked "no account" show
        // that it answers failed without one.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
    }

    /** Runs the stand-in screen that the activity started and hands its answer back to it. */
    private void answer(Activity activity, Class<? extends Activity> screenClass, int requestCode) {
        // Expects the activity to have started a screen for result with exactly this request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The screen is built from the started intent and created, and the result code and intent
        // it set are read from its shadow and delivered back.
        Activity screen = Robolectric.buildActivity(screenClass, started.intent).create().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void playGamesSignInSetsTheFlagAndCloses() {
        addGoogleAccount();
        SelvasPurchaseActivity activity = start(2);
        assertFalse(activity.isFinishing());
        // Purpose 2 signs in under GameHelper.RC_RESOLVE, while purpose 3 below uses request code
        // 9001.
        answer(activity, com.google.android.gms.auth.api.Auth.SignInActivity.class, GameHelper.RC_RESOLVE);
        assertTrue(SharedUtil.getInstance().getIsPlayGameSignedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleSignInSetsTheFlagAndCloses() {
        addGoogleAccount();
        SelvasPurchaseActivity activity = start(3);
        answer(activity, com.google.android.gms.auth.api.Auth.SignInActivity.class, 9001);
        assertTrue(SharedUtil.getInstance().getIsPlayGameSignedIn());
        // Purpose 3 also leaves Selvas's Play Games client connected.
        assertTrue(Selvas.getInstance().getGooglePlayGame().isConnected());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedGoogleSignInOrAnotherRequestCodeClearsTheFlagAndCloses() {
        SharedUtil.getInstance().putIsPlayGameSignedIn(true);
        SelvasPurchaseActivity activity = start(3);
        answer(activity, com.google.android.gms.auth.api.Auth.SignInActivity.class, 9001); // no account
        assertFalse(SharedUtil.getInstance().getIsPlayGameSignedIn());
        assertTrue(activity.isFinishing());

        SharedUtil.getInstance().putIsPlayGameSignedIn(true);
        activity = start(3);
        // Backing out gives RESULT_CANCELED with no data, which clears the flag as well.
        shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_CANCELED, null); // backed out
        assertFalse(SharedUtil.getInstance().getIsPlayGameSignedIn());
        assertTrue(activity.isFinishing());

        addGoogleAccount();
        SharedUtil.getInstance().putIsPlayGameSignedIn(true);
        activity = start(3);
        // Even an OK result that carries an account clears the flag when it arrives under request
        // code 1234 instead of 9001.
        shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", "player@example.com"));
        assertFalse(SharedUtil.getInstance().getIsPlayGameSignedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedPlayGamesSignInClearsTheFlagAndCloses() {
        SharedUtil.getInstance().putIsPlayGameSignedIn(true);
        SelvasPurchaseActivity activity = start(2);
        answer(activity, com.google.android.gms.auth.api.Auth.SignInActivity.class, GameHelper.RC_RESOLVE); // no account
        assertFalse(SharedUtil.getInstance().getIsPlayGameSignedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseWithoutARegisteredListenerAndOtherPurposesCloseAtOnce() {
        // Purpose 1 with no listener registered and the unhandled purpose 4 both finish at once.
        assertTrue(start(1).isFinishing());
        assertTrue(start(4).isFinishing());
    }

    @Test
    public void purchaseReportsTheBuyScreensAnswerToTheGamesListenerAndCloses() {
        SelvasPurchaseActivity activity = startPurchase();
        answer(activity, InAppBillingService.BuyActivity.class, SelvasPurchaseActivity.SelvasRequestCode); // the stand-in answers unpaid
        assertEquals(-1005, results.get(0).getResponse());
        assertNull(purchases.get(0));
        assertTrue(activity.isFinishing());

        activity = startPurchase();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelvasPurchaseActivity.SelvasRequestCode, started.requestCode);
        // A RESULT_OK carrying RESPONSE_CODE 0 and purchase JSON is parsed into a Purchase whose
        // SKU is the productId.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"tk_gold_60\",\"developerPayload\":\"p1\"}"));
        assertEquals(0, results.get(1).getResponse());
        assertEquals("tk_gold_60", purchases.get(1).getSku());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseWhileAnotherIsInProgressIsRefusedAndCloses() throws Exception {
        SelvasPurchaseActivity first = startPurchase(); // its buy screen is still open
        // The first buy screen is never answered, so the helper's async operation stays in
        // progress.
        assertEquals(SelvasPurchaseActivity.SelvasRequestCode, shadowOf(first).getNextStartedActivityForResult().requestCode);
        SelvasPurchaseActivity second = startPurchase();
        assertEquals(-1005, results.get(0).getResponse());
        // mMessage is private, so it is read by reflection to check that the refusal's message is
        // string 10.
        java.lang.reflect.Field message = IabResult.class.getDeclaredField("mMessage");
        message.setAccessible(true);
        assertEquals(SelvasString.getString(10), message.get(results.get(0)));
        assertNull(purchases.get(0));
        // The refused activity starts no buy screen.
        assertNull(shadowOf(second).getNextStartedActivityForResult());
        assertTrue(second.isFinishing());
    }
}
