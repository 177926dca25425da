/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. getBuyIntent hands
 * out the buy screen (BuyActivity), which answers unpaid: cancelled, response 1. Nothing in the
 * program sets sPaid; a test alone may set it, and the screen then answers with the purchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {
	public static boolean sPaid = false;

	public static Bundle getBuyIntent(Context context, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", new Intent(context, BuyActivity.class)
				.putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload));
		return bundle;
	}

	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent data = new Intent();
			if (!sPaid) {
				setResult(RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
			} else {
				JSONObject purchase = new JSONObject();
				try {
					purchase.put("orderId", "GPA." + System.currentTimeMillis());
					purchase.put("packageName", getPackageName());
					purchase.put("productId", getIntent().getStringExtra("sku"));
					purchase.put("purchaseTime", System.currentTimeMillis());
					purchase.put("purchaseState", 0);
					purchase.put("developerPayload", getIntent().getStringExtra("developerPayload"));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				setResult(RESULT_OK, data.putExtra("RESPONSE_CODE", 0)
						.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
						.putExtra("INAPP_DATA_SIGNATURE", ""));
			}
			finish();
		}
	}
}
