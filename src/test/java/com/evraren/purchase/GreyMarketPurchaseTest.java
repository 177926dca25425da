/*
 * Tests the grey-market product query, the Alipay purchase through a WebView dialog, and
 * consumption against a local HubServer started for each test. setUp clears the sInstance field of
 * both managers by reflection, so getInstance builds new ones, and seeds two products on the hub.
 * tearDown puts back the receipt handler that one test replaces. Answer captures one listener
 * reply, and its latch lets a test wait for replies that arrive on other threads. payAndReturn
 * moves the dialog through its pages by fetching each page over HTTP and passing the page's link
 * to the WebViewClient.
 */
package com.evraren.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evraren.EvraRenTestSupport;
import com.evraren.api.Selvas;
import com.evraren.purchase.alipay.AlipayPurchaseDialog;
import com.evraren.purchase.alipay.AlipayPurchaseManager;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SkuDetails;
import com.evraren.purchase.greymarket.GreyMarketManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.HubServer;

/** Grey-market products and the Alipay purchase, against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GreyMarketPurchaseTest {
    private static final String PRODUCTS = "/purchase/v1/greymarket/products";
    private static final String RECEIPT = "/purchase/v1/alipay/receipt";

    /**
     * Saved so that tearDown can restore the receipt handler after a test installs one that
     * answers paid. HANDLERS is static, so a leftover handler would reach later tests.
     */
    private final HubServer.Handler unpaidReceipt = HubServer.HANDLERS.get(RECEIPT);
    private HubServer hub;
    private Activity activity;

    /** Records one answer of a SelvasResponseListener. */
    static class Answer implements Selvas.SelvasResponseListener {
        /**
         * Counts down on the first reply. A later reply overwrites the fields, and the latch is
         * already open.
         */
        final CountDownLatch done = new CountDownLatch(1);
        boolean success;
        int statusCode;
        int errorCode;
        JSONObject result;

        @Override
        public void onSuccess(int statusCode, int errorCode, JSONObject result) {
            answer(true, statusCode, errorCode, result);
        }

        @Override
        public void onError(int statusCode, int errorCode, JSONObject result) {
            answer(false, statusCode, errorCode, result);
        }

        private void answer(boolean success, int statusCode, int errorCode, JSONObject result) {
            this.success = success;
            this.statusCode = statusCode;
            this.errorCode = errorCode;
            this.result = result;
            done.countDown();
        }

        Answer await() throws InterruptedException {
            // Fails the test if no reply arrives within 20 seconds, instead of hanging.
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }

        JSONObject detail() throws Exception {
            // The reply nests its payload under the result key.
            return result.getJSONObject("result");
        }
    }

    @Before
    public void setUp() throws Exception {
        hub = EvraRenTestSupport.startHub();
        // Each manager's static instance is cleared so that getInstance builds a new one for this
        // test's hub; otherwise the instance from an earlier test would carry over.
        for (Class<?> c : Arrays.<Class<?>>asList(GreyMarketManager.class, AlipayPurchaseManager.class)) {
            java.lang.reflect.Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // amount_cn 6 becomes the price 6.0 that the SKU and the purchase URL show.
        hub.products.add(new JSONObject().put("market_product_id", "gem_100").put("market_product_name", "100 gems").put("amount_cn", 6));
        hub.products.add(new JSONObject().put("market_product_id", "gem_500").put("market_product_name", "500 gems").put("amount_cn", 30));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        HubServer.HANDLERS.put(RECEIPT, unpaidReceipt);
        hub.stop();
    }

    private Answer query() throws Exception {
        Answer answer = new Answer();
        GreyMarketManager.getInstance().queryInventory(answer);
        return answer.await();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    private String link(String html) {
        // Takes the first href on the page. It is a path, so the hub's base URL is put in front.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(m.find());
        return hub.url() + m.group(1);
    }

    private AlipayPurchaseDialog dialog() {
        // The purchase dialog is the latest dialog Robolectric has seen shown.
        return (AlipayPurchaseDialog) ShadowDialog.getLatestDialog();
    }

    private WebView webView() {
        return dialog().findViewById(activity.getResources().getIdentifier("evraren_event_list_webview", "id", activity.getPackageName()));
    }

    /** Starts a purchase; the dialog opens on the purchase page. */
    private Answer open(String productId) {
        Answer answer = new Answer();
        GreyMarketManager.getInstance().purchaseAlipay(activity, productId, "payload-" + productId, answer);
        return answer;
    }

    /** The page goes on to the result page and then to the callback, which closes the dialog. */
    private void payAndReturn(boolean paid) throws Exception {
        WebView web = webView();
        // Robolectric's WebView does not load pages, so onPageStarted is called by hand with each
        // next URL, the way a browser would report it.
        WebViewClient client = shadowOf(web).getWebViewClient();
        String purchasePage = shadowOf(web).getLastLoadedUrl();
        if (paid) {
            // The Alipay stand-in answers unpaid; this test alone answers the receipt paid.
            HubServer.HANDLERS.put(RECEIPT, (server, request) -> true);
        }
        String resultPage = link(fetch(purchasePage));
        client.onPageStarted(web, resultPage, null);
        // The second link is the callback URL, and starting it is what closes the dialog.
        client.onPageStarted(web, link(fetch(resultPage)), null);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void queryInventoryGivesTheHubsProductsAsSkuDetails() throws Exception {
        Answer answer = query();
        assertTrue(answer.success);
        // skuinfo holds SkuDetails objects in the order the hub lists the products.
        List<?> skus = (List<?>) answer.detail().get("skuinfo");
        assertEquals(2, skus.size());
        assertEquals("gem_100", ((SkuDetails) skus.get(0)).getSku());
        assertEquals("6.0", ((SkuDetails) skus.get(0)).getPrice());
        assertEquals(0, ((List<?>) answer.detail().get("purchase")).size());
    }

    @Test
    public void paidPurchaseIsReportedListedUnconsumedAndConsumed() throws Exception {
        query();
        Answer bought = open("gem_100");
        assertTrue(dialog().isShowing());
        String purchasePage = shadowOf(webView()).getLastLoadedUrl();
        // The purchase URL carries a generated trade number, then the product id and its price.
        assertTrue(purchasePage, purchasePage.startsWith(hub.url() + "/purchase/v1/alipay/purchase?out_trade_no="));
        assertTrue(purchasePage, purchasePage.endsWith("&subject=gem_100&total_fee=6.0"));
        assertTrue(fetch(purchasePage).contains("gem_100, 6.0 CNY"));

        payAndReturn(true);
        bought.await();
        assertTrue(bought.success);
        // With the receipt answered paid, it is checked only once.
        assertEquals(1, hub.received(RECEIPT).size());
        // The purchase is parsed from its string form so that its fields can be read.
        JSONObject purchase = new JSONObject(bought.detail().get("purchase").toString());
        assertEquals("gem_100", purchase.getString("productId"));
        assertEquals("payload-gem_100", purchase.getString("developerPayload"));

        List<?> unconsumed = (List<?>) query().detail().get("purchase");
        assertEquals(1, unconsumed.size());
        assertEquals(purchase.toString(), unconsumed.get(0).toString());
        // Buying a product that is still unconsumed is refused with error 958.
        assertEquals(958, open("gem_100").await().errorCode);

        Answer consumed = new Answer();
        GreyMarketManager.getInstance().consumeProduct(new SelvasConsumeClass(Arrays.asList("gem_100")), consumed);
        // Consuming returns the same purchase and empties the unconsumed list.
        assertEquals(purchase.toString(), consumed.await().detail().get("purchase").toString());
        assertEquals(0, ((List<?>) query().detail().get("purchase")).size());
    }

    @Test
    public void unpaidReceiptIsCheckedThreeTimesThenReportedAndSeveralAreConsumed() throws Exception {
        query();
        for (String productId : Arrays.asList("gem_100", "gem_500")) {
            Answer bought = open(productId);
            payAndReturn(false);
            assertTrue(bought.await().success);
            assertEquals(productId, ((Purchase) bought.detail().get("purchase")).getSku());
        }
        // Each unpaid purchase checks the receipt three times before it reports success anyway, so
        // two purchases make 6 requests.
        assertEquals(6, hub.received(RECEIPT).size());

        Answer consumed = new Answer();
        // gem_900 was never bought, so only the two bought products end up in successlist.
        GreyMarketManager.getInstance().consumeProduct(new SelvasConsumeClass(Arrays.asList("gem_100", "gem_500", "gem_900")), consumed);
        JSONArray success = consumed.await().detail().getJSONArray("successlist");
        assertEquals(2, success.length());
        assertEquals(0, ((List<?>) query().detail().get("purchase")).size());
    }

    @Test
    public void refusalsAndClosingWithoutPaying() throws Exception {
        query();
        // gem_900 is not among the hub's products, so purchasing it fails with 908.
        assertEquals(908, open("gem_900").await().errorCode);

        Answer first = open("gem_100");
        // A second purchase while the first dialog is open is refused at once with 960.
        Answer second = open("gem_500").await();
        assertFalse(second.success);
        assertEquals(960, second.errorCode);

        // Closing the dialog without paying reports 906 to the first purchase and sends no receipt
        // check.
        dialog().findViewById(activity.getResources().getIdentifier("evraren_event_list_close", "id", activity.getPackageName())).performClick();
        first.await();
        assertFalse(first.success);
        assertEquals(906, first.errorCode);
        assertEquals(0, hub.received(RECEIPT).size());
    }

    @Test
    public void queryInventoryFailuresReachOnError() throws Exception {
        // A 500 from the products endpoint gives error 600, while a failure served with status 200
        // gives 3000.
        hub.fail(PRODUCTS, 500);
        Answer failed = query();
        assertFalse(failed.success);
        assertEquals(600, failed.errorCode);

        hub.fail(PRODUCTS, 200);
        Answer refused = query();
        assertFalse(refused.success);
        assertEquals(3000, refused.errorCode);
    }
}
