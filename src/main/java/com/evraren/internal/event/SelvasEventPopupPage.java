/*
 * Shows an event banner page in a full-screen translucent dialog built from a host-app layout,
 * holding a WebView, a close button and an optional checkbox whose state is reported when the
 * dialog closes. onCreate wires the WebView: its client records the current URL, tracks main-frame
 * failures and reports each load result through the listener's onLoad. Two JavaScript bridges let
 * pages open links, articles or web pages, but only while the loaded page shares the start URL's
 * scheme, host and port. The back key, the close button and the checkbox area each report through
 * onFinish and then drop the listener, so only the first of them reaches it.
 */
package com.evraren.internal.event;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;

import org.json.JSONObject;

class SelvasEventPopupPage extends Dialog implements ISelvasEventPage {
    public static final String TAG = "EventPopupPage";

    private final Activity mActivity;
    private final String mUrl;
    private final int mBannerId;
    private final boolean mIsCheckedShowOption;
    private final boolean mIsShowOption;
    private CheckBox mCheckBox;
    private SelvasEventPopupListener mListener;
    /**
     * Written by onPageStarted on the UI thread and read by the bridge methods, which WebView
     * calls on its own background thread; volatile makes the latest page URL visible there.
     */
    private volatile String mCurrentUrl;
    /**
     * Set when the main page fails to load, and cleared when a page starts; onPageFinished still
     * follows the error, and must not report that page as loaded.
     */
    private boolean mPageFailed;

    /**
     * Only stores its arguments; views are looked up in onCreate, which Dialog runs when the
     * dialog is first shown.
     */
    SelvasEventPopupPage(Activity activity, String url, int bannerId, boolean isCheckedShowOption, boolean isShowOption, SelvasEventPopupListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mActivity = activity;
        mUrl = url;
        mBannerId = bannerId;
        mIsCheckedShowOption = isCheckedShowOption;
        mIsShowOption = isShowOption;
        mListener = listener;
    }

    @Override
    public void setVisibility(final boolean isVisible, final int index) {
        // Switches between the content area and the progress bar after 150 ms per index, e.g.
        // index 0 runs on the next loop pass and index 2 after 300 ms. The Handler binds to the
        // calling thread's Looper, so the views are touched on that thread. onCreate calls this
        // with false and 0, so only the spinner shows until a caller passes true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int resId = mActivity.getResources().getIdentifier("evraren_event_popup_total", "id", mActivity.getPackageName());
                RelativeLayout total = (RelativeLayout) findViewById(resId);
                int progressBarResId = mActivity.getResources().getIdentifier("evraren_event_popup_progressbar", "id", mActivity.getPackageName());
                ProgressBar progressBar = (ProgressBar) findViewById(progressBarResId);
                if(isVisible) {
                    total.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    total.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }, 150L * index);
    }
    private boolean isEventPageOrigin() {
        // Read once, so a page change between the null check and the parse cannot mix two URLs.
        final String currentUrl = mCurrentUrl;
        if (mUrl == null || currentUrl == null) {
            return false;
        }
        Uri base = Uri.parse(mUrl);
        Uri current = Uri.parse(currentUrl);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(current.getScheme())
            && base.getHost() != null && base.getHost().equalsIgnoreCase(current.getHost())
            && base.getPort() == current.getPort();
    }

    private void copySystemUiVisibility() {
        // Use the activity's system UI visibility so the dialog keeps hidden system bars hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(mActivity.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    @Override
    public void show() {
        // The window is added as non-focusable, with the activity's system UI flags already
        // copied, so showing it does not bring hidden system bars back. The flag is cleared after
        // super.show so the dialog can still take focus and key input.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        copySystemUiVisibility();

        super.show();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name in the activity's package at run time rather
        // than through R constants.
        setContentView(mActivity.getResources().getIdentifier("se_event_popup_dialog", "layout", mActivity.getPackageName()));

        // Starts with the content hidden and the progress bar shown.
        setVisibility(false, 0);

        int resId = mActivity.getResources().getIdentifier("evraren_event_popup_webview", "id", mActivity.getPackageName());
        WebView webView = (WebView) findViewById(resId);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL that the bridges check against, and clears any failure left from
                // the previous page.
                mCurrentUrl = url;
                mPageFailed = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reports success only if no main-frame error was seen since this page started.
                if(mListener != null && !mPageFailed) mListener.onLoad(SelvasEventPopupPage.this, mBannerId, true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link, whatever its scheme or host, opens inside this WebView; returning
                // true after loadUrl stops WebView from also loading it itself. The request
                // overload below is the one called from API 24 on.
                view.loadUrl(url);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Marks the page as failed so the onPageFinished that follows sends no success,
                // reports false through onLoad, and clears the back/forward history.
                mPageFailed = true;
                if(mListener != null) mListener.onLoad(SelvasEventPopupPage.this, mBannerId, false);
                view.clearHistory();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also reports images, scripts and other sub-resources; only the
                // main page's error means the page failed.
                if (!request.isForMainFrame()) {
                    return;
                }
                mPageFailed = true;
                if(mListener != null) mListener.onLoad(SelvasEventPopupPage.this, mBannerId, false);
                view.clearHistory();
            }
        });

        // for alert
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows the page's alert in a native dialog with only an OK button. The dialog
                // cannot be cancelled, so the only way out calls result.confirm(), which the
                // page's script is waiting on. Returning true tells WebView not to show its own
                // dialog.
                new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Dialog)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // bridge
        webView.addJavascriptInterface(new EventBannerObj(),"banner");
        // Pages reach these objects as window.banner and window.hubBridge; every bridge method
        // that acts first checks isEventPageOrigin.
        webView.addJavascriptInterface(new HubBridgeObj(), "hubBridge");

        // set option
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Loading starts only after the clients and bridges are in place, so the first page's
        // callbacks and script calls already see them.
        webView.loadUrl(mUrl);

        resId = mActivity.getResources().getIdentifier("evraren_event_popup_close_btn_layout", "id", mActivity.getPackageName());
        RelativeLayout closeBtnLayout = (RelativeLayout) findViewById(resId);
        // The close button and the layout around it share one listener, so both close the dialog
        // the same way.
        closeBtnLayout.setOnClickListener(mCloseClickListener);

        resId = mActivity.getResources().getIdentifier("evraren_event_popup_close_btn", "id", mActivity.getPackageName());
        ImageButton closeBtn = (ImageButton) findViewById(resId);
        closeBtn.setOnClickListener(mCloseClickListener);

        resId = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox", "id", mActivity.getPackageName());
        mCheckBox = (CheckBox) findViewById(resId);
        // findViewById returns null when the layout lacks this id, hence the guard; the starting
        // state comes from mIsCheckedShowOption.
        if(mCheckBox != null) mCheckBox.setChecked(mIsCheckedShowOption);

        resId = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_layout", "id", mActivity.getPackageName());
        RelativeLayout checkBoxLayout = (RelativeLayout) findViewById(resId);
        resId = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_touch_layout", "id", mActivity.getPackageName());
        RelativeLayout checkBoxTouchLayout = (RelativeLayout) findViewById(resId);
        // With the option hidden, the checkbox row stays INVISIBLE, keeping its space in the
        // layout, and its touch area gets no listener.
        if(mIsShowOption) {
            checkBoxLayout.setVisibility(View.VISIBLE);
            checkBoxTouchLayout.setOnClickListener(mChkBoxClickListener);
        } else {
            checkBoxLayout.setVisibility(View.INVISIBLE);
        }

        resId = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_text", "id", mActivity.getPackageName());
        TextView checkBoxTV = (TextView) findViewById(resId);
        checkBoxTV.setText(SelvasString.getString(35));
    }

    @Override
    public void onBackPressed() {
        // Reports the checkbox state only when the option is shown, and false otherwise. The
        // listener is then dropped so no later path reports a second time, and super.onBackPressed
        // closes the dialog when it is cancelable.
        if (mIsShowOption && mCheckBox != null) {
            if(mListener != null) mListener.onFinish(mBannerId, mCheckBox.isChecked(), false);
        } else {
            if(mListener != null) mListener.onFinish(mBannerId, false, false);
        }
        mListener = null;

        super.onBackPressed();
    }

    private final View.OnClickListener mChkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the checkbox row always checks the box and closes the dialog, so onFinish
            // here always receives true.
            mCheckBox.setChecked(true);
            if(mListener != null) {
                mListener.onFinish(mBannerId, mCheckBox.isChecked(), false);
                mListener = null;
            }

            dismiss();
        }
    };

    private final View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When the option is shown, the box's current state is reported, so an unchecked box
            // sends false; when it is hidden, false is sent whatever the box holds.
            if (mIsShowOption) {
                if(mListener != null) mListener.onFinish(mBannerId, mCheckBox.isChecked(), false);
            } else {
                if(mListener != null) mListener.onFinish(mBannerId, false, false);
            }
            mListener = null;

            dismiss();
        }
    };

    private class HubBridgeObj {
        @JavascriptInterface
        public void agreeDetailApi(final String url){
            // Ignored unless the current page shares the start URL's origin; the URL given by the
            // page is handed to the system as an ACTION_VIEW intent.
            if (!isEventPageOrigin()) {
                return;
            }
            // Opens whichever app handles the URL. If no app can handle it, nothing is opened.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app handles the link's scheme.
            }
        }

        @JavascriptInterface
        public void invoke(String method, String serviceVersion) { }
    }

    private class EventBannerObj {
        @JavascriptInterface
        public void getArticle(final int articleSn){
            if (!isEventPageOrigin()) {
                return;
            }
            // When Selvas.getInstance returns null the call does nothing. Both response callbacks
            // are empty, so the page gets no result back.
            Selvas selvas = Selvas.getInstance();
            if (selvas != null) {
                selvas.showArticleContentPage(0, articleSn,new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int responseCode, int requestCode, JSONObject data) {

                    }

                    @Override
                    public void onError(int errorCode, int requestCode, JSONObject data) {

                    }
                });
            }
        }

        @JavascriptInterface
        public void getUrl(final String url){
            // Opens the given URL through Selvas's web page screen on this dialog's activity,
            // under the same origin check; results are dropped as in getArticle.
            if (!isEventPageOrigin()) {
                return;
            }
            Selvas selvas = Selvas.getInstance();
            if (selvas != null) {
                selvas.showWebURLPage(mActivity, url, new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int responseCode, int requestCode, JSONObject data) {

                    }

                    @Override
                    public void onError(int errorCode, int requestCode, JSONObject data) {

                    }
                });
            }
        }
    }
}
