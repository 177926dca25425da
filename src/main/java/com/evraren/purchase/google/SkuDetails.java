package com.evraren.purchase.google;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from its JSON; toString gives back that JSON. */
public class SkuDetails {
	String mItemType;
	String mSku;
	String mPrice;
	String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return mJson;
	}
}
