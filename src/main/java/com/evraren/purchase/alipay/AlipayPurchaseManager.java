/*
 * Runs one Alipay purchase at a time through a shared singleton. init stores the product, fee,
 * payload and result listener and resets the flags. show builds a trade id and opens the payment
 * dialog. When the dialog closes, the purchase either counts as complete, and a Purchase record is
 * built and its receipt queried with retries before it is handed to GreyMarketManager and reported
 * as success, or it is reported as an error. All of this runs on instance fields, so init must
 * come before show, and the next init wipes the previous purchase.
 */
package com.evraren.purchase.alipay;

import android.content.Context;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.greymarket.GreyMarketManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPurchaseManager {
	private final String TAG = "EvraRenAlipayPurchaseManager";
	private static AlipayPurchaseManager sInstance = null;
	private String mOutTradeId = null;
	private String mOrderId = null;
	private String mProductId = null;
	private String mFee = null;
	private String mDeveloperPayload = null;
	/**
	 * mIsCompletePurchase turns true only when the result page is seen. mIsNotCalledAlipayDialog
	 * makes sure the receipt flow starts at most once per init.
	 */
	private boolean mIsCompletePurchase = false;
	private boolean mIsNotCalledAlipayDialog = true;
	private int mRetryCount = 0;
	private Selvas.SelvasResponseListener mListener = null;
	
	private AlipayPurchaseManager() {		
	}

	/**
	 * The instance is created on the first call and then reused.
	 */
	public static AlipayPurchaseManager getInstance() {
		if (sInstance == null) {
			sInstance = new AlipayPurchaseManager();
		}
		return sInstance;
	}
	
	/**
	 * Each dialog gets this listener, and its callbacks write straight into the manager's fields.
	 */
	EvraRenAlipayPurchaseListener mEvraRenAlipayPurchaseListener = new EvraRenAlipayPurchaseListener() {
		@Override
		public void onReceivedAlipayCallback() {
			SelvasLog.d(TAG, "[onReceivedAlipayCallback]");
		}

		@Override
		public void onCompleteAlipayPurchase() {
			SelvasLog.d(TAG, "[onCompleteAlipayPurchase] mIsCompletePurchase : " + mIsCompletePurchase);
			mIsCompletePurchase = true;
		}

		@Override
		public synchronized void onCloseAlipayDialog() {
			SelvasLog.d(TAG, "[onCloseAlipayDialog] mIsCompletePurchase : " + mIsCompletePurchase);
			SelvasLog.d(TAG, "[onCloseAlipayDialog] mIsNotCalledAlipayDialog : " + mIsNotCalledAlipayDialog);
			// If the result page was never reached, each close calls onError with 200 and 906 and
			// the message from SelvasString.getString(1).
			if (mIsCompletePurchase) {
				if (mIsNotCalledAlipayDialog) {
					mIsNotCalledAlipayDialog = false;
					JSONObject jsonPurchaseInfo = new JSONObject();

					Purchase purchase = null;
					try {
						Context context = InternalContext.getInstance().getApplicationContext();

						// The record uses mOutTradeId as orderId, purchaseState 0 and an empty
						// token, and is wrapped as an "inapp" Purchase with an empty signature.
						jsonPurchaseInfo.put("orderId", mOutTradeId);
						jsonPurchaseInfo.put("packageName", context.getPackageName());
						jsonPurchaseInfo.put("productId", mProductId);
						jsonPurchaseInfo.put("purchaseTime", System.currentTimeMillis());
						jsonPurchaseInfo.put("market", "SelvasMarket_IAP");
						jsonPurchaseInfo.put("developerPayload", mDeveloperPayload);
						jsonPurchaseInfo.put("purchaseState", 0);
						jsonPurchaseInfo.put("token", "");

						purchase = new Purchase("inapp", jsonPurchaseInfo.toString(), "");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// If building the JSON threw, purchase is still null here and is passed on as
					// null.
					getReceipt(purchase);
				}
			} else {
				JSONObject resultData = new JSONObject();
				try {
					resultData.put("result",SelvasString.getString(1));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mListener.onError(200, 906, resultData);
			}
		}
	};
	
	/**
	 * Call this before each show; it clears the completion flags and the retry count left by the
	 * last purchase.
	 */
	public void init(Context context, String productId, String fee, String developerPayload, Selvas.SelvasResponseListener listener) {
		mProductId = productId;
		mFee = fee;
		mDeveloperPayload = developerPayload;
		mListener = listener;
		mIsCompletePurchase = false;
		mIsNotCalledAlipayDialog = true;
		mRetryCount = 0;
	}

	public void show() {
		// The trade id is the user id followed by the current milliseconds, e.g. "u42" and 123456
		// give "u42123456". mOrderId is its MD5 hash.
		mOutTradeId = SelvasUserInfoClass.getInstance().getUserId() + String.valueOf(System.currentTimeMillis());
		mOrderId = (Util.getMD5HashValue(mOutTradeId));
		
		Context context = InternalContext.getInstance().getApplicationContext();
		AlipayPurchaseDialog evraRenAlipayPurchaseDialog = new AlipayPurchaseDialog(context, mOutTradeId, mProductId, mFee, mEvraRenAlipayPurchaseListener);
		evraRenAlipayPurchaseDialog.show();
	}
	
	private void getReceipt(final Purchase purchase) {
		// A GET to the receipt endpoint with order_id set to the trade id and no token attached.
		JSONObject alipayReceiptParam = new JSONObject();
		JSONObject alipayReceiptArgs = new JSONObject();
		try {
			alipayReceiptArgs.put("order_id", mOutTradeId);
			alipayReceiptParam.put("object", Constants.ApiURL.ALIPAY_RECEIPT_URL);
			alipayReceiptParam.put("argument", alipayReceiptArgs);
			alipayReceiptParam.put("method", "GET");
			alipayReceiptParam.put("isAttachToken", false);
		} catch (JSONException e) {

		}
		
		ResponseListener responseListener = new ResponseListener() {
			@Override
			public void onResponse(String X_SEID, String requestId, int status, String response) {
				SelvasLog.d(TAG, "[getReceipt] status : " + status);
				if (status == 200) {
					JSONObject responseJsonObject;
					try {
						responseJsonObject = new JSONObject(response);
						// A missing error field counts as 3000. Only an explicit 1000 with result
						// true counts as verified. A non-200 status, any other code, a false
						// result or unparsable JSON falls through to retryGetReceipt.
						int error = responseJsonObject.optInt("error", 3000);
						responseJsonObject.remove("error");

						if (error == 1000) {
							boolean isSuccess = responseJsonObject.optBoolean("result");
							SelvasLog.d(TAG, "[getReceipt] mRetryCount : " + mRetryCount);
							SelvasLog.d(TAG, "[getReceipt] isSuccess : " + isSuccess);
							
							if (isSuccess) {
								JSONObject logArgs = new JSONObject();
								// Float.valueOf throws NumberFormatException on a non-numeric fee,
								// and this catch only handles JSONException.
								float mPriceF = Float.valueOf(mFee) * 100;

								logArgs.put("purchase_id", mOrderId);
								logArgs.put("currency_code", "CNY");
								
								// Return so that a verified receipt skips the retry below.
								sendPurchaseCallback(purchase);
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				retryGetReceipt(purchase);
			}
		};
		RequestHandler.getInstance().request(alipayReceiptParam, responseListener);		
	}
	
	private void retryGetReceipt(final Purchase purchase) {
		final int MAX_RETRY = 3;
		// The count carries across attempts. With MAX_RETRY at 3, the first and second failures
		// make it 1 and 2 and trigger a retry, and the third makes it 3 and stops. That allows at
		// most three requests, after which the purchase is still delivered through
		// sendPurchaseCallback.
		mRetryCount += 1;
		if (mRetryCount < MAX_RETRY) {
			getReceipt(purchase);
		} else {
			sendPurchaseCallback(purchase);
		}
	}

	private void sendPurchaseCallback(final Purchase purchase) {
		// Registers the purchase with GreyMarketManager, puts the Purchase object under
		// result.purchase and reports onSuccess with 200 and 1000.
		GreyMarketManager.getInstance().addConsumeData(purchase);
		JSONObject resultData = new JSONObject();
		JSONObject purchaseObject = new JSONObject();
		try {
			purchaseObject.put("purchase", purchase);
			resultData.put("result", purchaseObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mListener.onSuccess(200, 1000, resultData);
	}
	
	public interface EvraRenAlipayPurchaseListener {
		public void onReceivedAlipayCallback();
		
		public void onCompleteAlipayPurchase();

		public void onCloseAlipayDialog();
	}
}
