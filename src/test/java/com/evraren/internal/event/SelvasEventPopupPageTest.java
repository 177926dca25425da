/*
 * Tests SelvasEventPopupPage, a dialog shown over a Robolectric activity. It loads the given URL
 * in its WebView, reports loads and failures through onLoad and closing through onFinish, and
 * exposes JavaScript bridges named banner and hubBridge. Each test drives the WebViewClient
 * callbacks or clicks views looked up by resource name, then compares the recorded listener calls
 * with the expected text. setUp resets the SDK and sets the hub domain that the article link is
 * built from.
 */
package com.evraren.internal.event;

import static com.evraren.EvraRenTestSupport.resetSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evraren.internal.util.SharedUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SelvasEventPopupPageTest {
    private static final String URL = "http://127.0.0.1:8080/event/7";
    private final StringBuilder calls = new StringBuilder();
    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity and no
     * started intents carry over.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void setUp() throws Exception {
        resetSdk();
        SharedUtil.getInstance().putHubServerDomain("http://127.0.0.1:8080");
    }

    private SelvasEventPopupPage open(boolean checked, boolean showOption) {
        // Banner id 7 appears in every expected record. checked is the checkbox's starting value,
        // and showOption decides whether the checkbox area is shown.
        SelvasEventPopupPage page = new SelvasEventPopupPage(activity, URL, 7, checked, showOption, new SelvasEventPopupListener() {
            @Override public void onLoad(ISelvasEventPage page, int bannerId, boolean isSuccess) { calls.append("load " + bannerId + " " + isSuccess + ";"); }
            @Override public void onFinish(int bannerId, boolean isChecked, boolean isLinkOpened) { calls.append("finish " + bannerId + " " + isChecked + ";"); }
        });
        page.show();
        return page;
    }

    /**
     * Views are found by name through getIdentifier. A renamed layout id makes this return null,
     * and the test then fails on a NullPointerException.
     */
    private static View view(SelvasEventPopupPage page, String name) {
        return page.findViewById(page.getContext().getResources().getIdentifier(name, "id", page.getContext().getPackageName()));
    }

    /**
     * Fetches the object registered under the name as a JavaScript interface and calls the method
     * reflectively, as page script would.
     */
    private static void callBridge(WebView webView, String name, String method, Class<?> type, Object arg) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        Method m = bridge.getClass().getMethod(method, type);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    /**
     * Only the URL and isForMainFrame vary: the main-frame request is for the page itself, and the
     * other is for an image beneath it.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(mainFrame ? URL : URL + "/banner.png"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A host-lookup failure shared by the error callbacks.
     */
    private static final WebResourceError UNREACHABLE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "unreachable"; }
    };

    @Test
    public void loadsTheUrlAndReportsTheLoadThenTheErrorOfALaterLoad() {
        SelvasEventPopupPage page = open(false, true);
        WebView webView = (WebView) view(page, "evraren_event_popup_webview");
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, URL, null);
        // Page start then finish reports a successful load. A main-frame error after that still
        // reports, as a second, failed load.
        client.onPageFinished(webView, URL);
        client.onReceivedError(webView, request(true), UNREACHABLE);
        assertEquals("load 7 true;load 7 false;", calls.toString());
    }

    @Test
    public void aFailedSubResourceLeavesTheLoadAndAFailedPageIsReportedOnlyAsFailed() {
        SelvasEventPopupPage page = open(false, true);
        WebView webView = (WebView) view(page, "evraren_event_popup_webview");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, URL, null);
        // The sub-resource error is ignored, so the first load still reports success. On the
        // second load the main-frame error reports failure, and the finish that follows adds
        // nothing.
        client.onReceivedError(webView, request(false), UNREACHABLE);
        client.onPageFinished(webView, URL);
        client.onPageStarted(webView, URL, null);
        client.onReceivedError(webView, request(true), UNREACHABLE);
        client.onPageFinished(webView, URL);
        assertEquals("load 7 true;load 7 false;", calls.toString());
    }

    @Test
    public void closeReportsTheCheckboxOnlyWithTheOptionShownAndOnlyOnce() {
        SelvasEventPopupPage page = open(true, true);
        // Close and then back must report only one finish. With the option shown, the checkbox's
        // starting value, true, is reported.
        view(page, "evraren_event_popup_close_btn").performClick();
        page.onBackPressed();
        assertEquals("finish 7 true;", calls.toString());
        assertFalse(page.isShowing());

        calls.setLength(0);
        page = open(true, false);
        // With the option hidden, the checkbox layout is INVISIBLE and closing reports false
        // despite the checked start. The outer close layout closes the dialog too.
        assertEquals(View.INVISIBLE, view(page, "evraren_event_popup_checkbox_layout").getVisibility());
        view(page, "evraren_event_popup_close_btn_layout").performClick();
        assertEquals("finish 7 false;", calls.toString());
    }

    @Test
    public void theCheckboxAreaReportsCheckedAndCloses() {
        SelvasEventPopupPage page = open(false, true);
        // Touching the checkbox area on an unchecked start reports true and dismisses the dialog
        // in one step.
        view(page, "evraren_event_popup_checkbox_touch_layout").performClick();
        assertEquals("finish 7 true;", calls.toString());
        assertFalse(page.isShowing());
    }

    @Test
    public void backReportsOnceAndCloses() {
        SelvasEventPopupPage page = open(true, true);
        page.onBackPressed();
        // A second back press after dismissal must not add a second finish.
        page.onBackPressed();
        assertEquals("finish 7 true;", calls.toString());
        assertFalse(page.isShowing());
    }

    @Test
    public void bridgesActOnlyOnTheFirstUrlsOrigin() throws Exception {
        SelvasEventPopupPage page = open(false, true);
        WebView webView = (WebView) view(page, "evraren_event_popup_webview");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Before any onPageStarted the page has no origin yet, so the bridge starts nothing.
        callBridge(webView, "banner", "getUrl", String.class, "http://127.0.0.1:8080/promo");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Starting a page on the popup's origin enables the bridges. The /detail path shows that
        // the origin counts, not the exact URL.
        client.onPageStarted(webView, URL + "/detail", null);
        callBridge(webView, "banner", "getUrl", String.class, "http://127.0.0.1:8080/promo");
        assertEquals("http://127.0.0.1:8080/promo", shadowOf(activity).getNextStartedActivity().getDataString());
        callBridge(webView, "hubBridge", "agreeDetailApi", String.class, "http://127.0.0.1:8080/terms");
        Intent agree = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, agree.getAction());
        assertEquals("http://127.0.0.1:8080/terms", agree.getDataString());
        // getArticle starts its intent from the application context, not the activity. It builds
        // the URL from the hub domain set in setUp and article id 42.
        callBridge(webView, "banner", "getArticle", int.class, 42);
        Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("http://127.0.0.1:8080/hub/v1/articles/0/42", article.getDataString());
        // checkActivities(true) makes starting an intent that no activity resolves throw. The
        // unknown scheme must therefore end with nothing started and no failure escaping the
        // bridge.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        callBridge(webView, "hubBridge", "agreeDetailApi", String.class, "nosuchapp://terms");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A page started on another origin turns both bridges off again.
        client.onPageStarted(webView, "http://other.example/event/7", null);
        callBridge(webView, "banner", "getUrl", String.class, "http://127.0.0.1:8080/promo");
        callBridge(webView, "hubBridge", "agreeDetailApi", String.class, "http://127.0.0.1:8080/terms");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
