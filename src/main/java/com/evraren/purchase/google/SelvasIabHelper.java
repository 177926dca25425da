/*
 * Keeps one purchase's state between launchPurchaseFlow and handleActivityResult. The request
 * code, item type and listener saved at launch are what a result is matched against and reported
 * with. mAsyncInProgress is true from launch until a result arrives or the buy intent is refused.
 * flagEndAsync clears it directly.
 */
package com.evraren.purchase.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.evraren.internal.util.SelvasLog;

import org.json.JSONException;

/**
 * Runs one purchase at a time against Google Play's billing service: launchPurchaseFlow starts the
 * buy screen, and handleActivityResult reads its answer and reports it to the listener.
 */
public class SelvasIabHelper {
	private static final String TAG = "SelvasIabHelper";

	boolean mAsyncInProgress = false;
	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		mAsyncInProgress = true;
		Bundle buyIntentBundle = InAppBillingService.getBuyIntent(act, sku, itemType, extraData);
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		// A non-zero RESPONSE_CODE ends the flow at once: the flag is cleared and the listener
		// gets that code. No activity starts, and the saved request code and listener keep their
		// earlier values.
		if (response != 0) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		// These are saved only when the buy screen is about to start, because handleActivityResult
		// reads them.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		mPurchasingItemType = itemType;
		act.startActivityForResult((Intent) buyIntentBundle.getParcelable("BUY_INTENT"), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes give false, so the caller can pass them on elsewhere.
		if (requestCode != mRequestCode) {
			return false;
		}
		flagEndAsync();
		if (data == null) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(-1002, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra reads as 0. A RESULT_OK without it therefore counts as
		// success.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		SelvasLog.d(TAG, "[handleActivityResult] resultCode : " + resultCode + ", response : " + responseCode);
		// Success needs both RESULT_OK and code 0. RESULT_OK with another code reports that code;
		// any other result code is reported as -1005, user canceled. Unparsable purchase JSON is
		// reported as -1002.
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			try {
				Purchase purchase = new Purchase(mPurchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
			} catch (JSONException e) {
				mPurchaseListener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
		}
		return true;
	}
}
