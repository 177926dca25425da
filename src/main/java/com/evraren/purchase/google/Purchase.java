package com.evraren.purchase.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from its JSON. toString gives back the JSON it was made from, so that it can be
 * stored and built again from that text.
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return mOriginalJson;
	}
}
