/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. getBuyIntent hands
 * out the buy screen (BuyActivity), which always answers unpaid: cancelled, response 1.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class InAppBillingService {
	public static Bundle getBuyIntent(Context context, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", new Intent(context, BuyActivity.class));
		return bundle;
	}

	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			finish();
		}
	}
}
