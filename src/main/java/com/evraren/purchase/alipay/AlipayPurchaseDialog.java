/*
 * Shows a full-screen translucent dialog whose WebView loads the Alipay purchase page for one
 * trade number, product id and fee, and reports page events to an
 * AlipayPurchaseManager.EvraRenAlipayPurchaseListener. onCreate inflates a layout looked up by
 * name and keeps a progress bar over the content until a page finishes loading. It then checks
 * each page start for two URL fragments: one marks the purchase complete, the other closes the
 * dialog. Every close goes through dismiss, which notifies the listener first, and the back key is
 * swallowed, so the close controls and the callback URL are the only ways out.
 */
package com.evraren.purchase.alipay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evraren.api.Constants;

public class AlipayPurchaseDialog extends Dialog {
	public static final String TAG = "AlipayPurchaseDialog";
	private Context mContext;
	private String mOutTradeNo = null;
	private String mProductId = null;
	private String mFee = null;
	private AlipayPurchaseManager.EvraRenAlipayPurchaseListener mEvraRenAlipayPurchaseListener = null;
	
	public AlipayPurchaseDialog(Context context, String outTradeNo, String productId, String fee, AlipayPurchaseManager.EvraRenAlipayPurchaseListener evraRenAlipayPurchaseListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		mContext = context;
		mOutTradeNo = outTradeNo;
		mProductId = productId;
		mFee = fee;
		mEvraRenAlipayPurchaseListener = evraRenAlipayPurchaseListener;
	}

	/**
	 * Switches between the content layout and the progress bar: true shows the content and hides
	 * the spinner, false does the reverse. The views are found by name on each call, so this only
	 * works once onCreate has set the content view.
	 */
	public void setVisibility(boolean isVisible) {
		int resId = mContext.getResources().getIdentifier("evraren_event_list_total", "id", mContext.getPackageName());
		RelativeLayout totalLayout = (RelativeLayout) findViewById(resId);
		
		resId = mContext.getResources().getIdentifier("evraren_event_list_progressbar", "id", mContext.getPackageName());
		ProgressBar progressBar = (ProgressBar) findViewById(resId);
		if (isVisible) {
			totalLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		} else {
			totalLayout.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every resource is resolved by name with getIdentifier, so these names must exist in the
		// host app's package; a missing name yields 0 and the lookup fails.
		int resId = mContext.getResources().getIdentifier("se_event_list_dialog", "layout", mContext.getPackageName());
		setContentView(resId);
		// Start with the spinner showing; onPageFinished or onReceivedError switches to the
		// content.
		setVisibility(false);

		resId = mContext.getResources().getIdentifier("evraren_event_list_webview", "id", mContext.getPackageName());
		WebView mWebView = (WebView) findViewById(resId);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				AlipayPurchaseDialog.this.setVisibility(true);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Plain substring checks on each page start. The result page only records
				// completion and leaves the dialog open. The callback URL dismisses first, so the
				// manager gets onCloseAlipayDialog before onReceivedAlipayCallback.
				if(url.contains("asyn_payment_result.htm")) {
					mEvraRenAlipayPurchaseListener.onCompleteAlipayPurchase();
				} else if(url.contains("alipay/callback")) {
					AlipayPurchaseDialog.this.dismiss();
					mEvraRenAlipayPurchaseListener.onReceivedAlipayCallback();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads inside this same WebView, and returning true tells the WebView
				// the navigation was handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// On a load error, show the content so the spinner does not stay up, and drop the
				// history.
				AlipayPurchaseDialog.this.setVisibility(true);
				view.clearHistory();
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,final JsResult result) {
				// Shows a native, non-cancelable alert in place of the page's JavaScript alert.
				// result.confirm runs only on OK, so the page script waits until the user taps it.
				// Returning true marks the alert as handled.
				new AlertDialog.Builder(mContext)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setCancelable(false).create().show();
				return true;
			}	

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,final JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}
		});
		// Scripts run on the loaded page, and the WebView stores neither passwords nor form data
		// typed into it.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		// Values are appended as given, with no URL encoding, so they must already be URL-safe.
		// For example, trade "u42123", product "gem" and fee "6.00" give
		// base?out_trade_no=u42123&subject=gem&total_fee=6.00.
		String urlBuilder = Constants.getInstance().getApiUrl(Constants.ApiURL.ALIPAY_PURCHASE_URL) 
				+ "?out_trade_no=" + mOutTradeNo 
				+ "&subject=" + mProductId 
				+ "&total_fee=" + mFee;
		
		mWebView.loadUrl(urlBuilder);
		
		resId = mContext.getResources().getIdentifier("evraren_event_list_title", "id", mContext.getPackageName());
		// The WebView fills the space below the title view.
		RelativeLayout.LayoutParams webViewRelParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		webViewRelParam.addRule(RelativeLayout.BELOW, resId);
		mWebView.setLayoutParams(webViewRelParam);

		resId = mContext.getResources().getIdentifier("evraren_event_list_title_text", "id", mContext.getPackageName());
		TextView mTitle = (TextView) findViewById(resId);
		mTitle.setText("Alipay");
		
		resId = mContext.getResources().getIdentifier("evraren_event_list_close_layout", "id", mContext.getPackageName());
		RelativeLayout closeLayout = (RelativeLayout)findViewById(resId);
		closeLayout.setOnClickListener(mCloseClickListener);

		resId = mContext.getResources().getIdentifier("evraren_event_list_close", "id", mContext.getPackageName());
		ImageView mCloseBtn = (ImageView) findViewById(resId);
		mCloseBtn.setOnClickListener(mCloseClickListener);
	}
	
	/**
	 * Both close controls and the callback URL end here, so the listener hears onCloseAlipayDialog
	 * on each dismiss call, before the window is removed.
	 */
	@Override
	public void dismiss() {				
		mEvraRenAlipayPurchaseListener.onCloseAlipayDialog();
		super.dismiss();
	}
	
	/**
	 * The empty body ignores the back key, so the user must close through the close controls.
	 */
	@Override
	public void onBackPressed() {
		// block back key 
	}
	
	/**
	 * One listener is shared by the close layout and the close icon.
	 */
	View.OnClickListener mCloseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
}
