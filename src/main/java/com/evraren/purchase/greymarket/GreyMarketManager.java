/*
 * Lists a market's in-app products, starts Alipay purchases for them, and keeps a persisted record
 * of purchases that have not yet been consumed. queryInventory fetches products from the server,
 * caches each one by sku in mProductMap, and returns them along with every stored unconsumed
 * purchase. purchaseAlipay prices a product from that cache, so a successful queryInventory must
 * come first. Purchases added through addConsumeData stay in both mConsumeDataMap and
 * SharedPreferences until consumeProduct removes them, and mIsProccessPurchase blocks a second
 * purchase while one is running.
 */
package com.evraren.purchase.greymarket;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.purchase.alipay.AlipayPurchaseManager;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasConsumeClass;
import com.evraren.purchase.google.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GreyMarketManager {
	private static final String TAG = "GreyMarketManager";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static GreyMarketManager sInstance = null;

	/**
	 * Holds products from queryInventory responses, keyed by sku. Entries are added or overwritten
	 * but never removed, so a product stays purchasable after a later response drops it.
	 */
	private Map<String, SkuDetails> mProductMap = null;

	private SharedPreferences mConsumeDataPref = null;
	/**
	 * In-memory copy of the preference file, mapping each sku to its purchase's toString() form.
	 * It is loaded once in the constructor and then kept in step with the file by addConsumeData
	 * and removeConsumeData.
	 */
	private HashMap<String, String> mConsumeDataMap = null;

	/**
	 * True from the start of purchaseAlipay until the Alipay listener reports back or the product
	 * lookup fails.
	 */
	private boolean mIsProccessPurchase = false;

	private GreyMarketManager() {
		mProductMap = new HashMap<String, SkuDetails>();
		mConsumeDataMap = new HashMap<String, String>();

		mConsumeDataPref = InternalContext.getInstance().getApplicationContext().getSharedPreferences("GreyMarketConsumeData", Context.MODE_PRIVATE);
		// Loads every stored entry so later checks read from memory. The cast treats each stored
		// value as a String, which is the only kind addConsumeData writes.
		mConsumeDataMap.putAll((Map<String, String>) mConsumeDataPref.getAll());
	}

	public static GreyMarketManager getInstance() {
		if (sInstance == null) {
			sInstance = new GreyMarketManager();
		}
		return sInstance;
	}

	public void queryInventory(final Selvas.SelvasResponseListener listener) {
		JSONObject finalReq = new JSONObject();
		JSONObject argument = new JSONObject();

		try {
			argument.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
			argument.put("market", SelvasAppInfoClass.getInstance().getStoreType());

			finalReq.put("object", Constants.ApiURL.GREY_MARKET_PRODUCT);
			finalReq.put("method", "GET");
			finalReq.put("isAttachToken", false);
			finalReq.put("argument", argument);

			RequestHandler.getInstance().request(finalReq, new ResponseListener() {

				@Override
				public void onResponse(String tag, String id, int errorCode, String errorMessage) {

					SelvasLog.d(TAG, "[queryInventory] status : " + errorCode);
					SelvasLog.d(TAG, "[queryInventory] response : " + errorMessage);

					// When the HTTP status is not 200, the body is not parsed. The caller gets
					// internal code 600 with a localized message.
					if (errorCode != 200) {
						// http error code
						JSONObject result = new JSONObject();
						try {
							result.put("result", SelvasString.getString(13));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onError(errorCode, 600, result);
					} else {
						try {
							JSONObject errorMessageObject = new JSONObject(errorMessage);
							int resultCode = errorMessageObject.optInt("error");
							// 1000 is the server's success code. With any other code, the body is
							// forwarded to onError after its "error" field is removed.
							if (resultCode == 1000) {
								JSONArray productArray = errorMessageObject.optJSONArray("result");
								int arraySize = productArray.length();

								List<SkuDetails> skuinfoList = new ArrayList<SkuDetails>();
								List<Purchase> purchaseList = new ArrayList<Purchase>();

								for (int i = 0; i < arraySize; i++) {
									JSONObject product = productArray.getJSONObject(i);

									JSONObject skuDetailObj = new JSONObject();
									skuDetailObj.put("productId", product.optString("market_product_id"));
									skuDetailObj.put("type", "inapp");
									// The price string comes from amount_cn as a double, so an
									// amount of 6 becomes "6.0". purchaseAlipay later passes this
									// string on as the fee.
									skuDetailObj.put("price", String.valueOf(product.optDouble("amount_cn")));
									skuDetailObj.put("title", product.optString("market_product_name"));
									skuDetailObj.put("description", product.optString("market_product_description"));

									SkuDetails skuDetail = new SkuDetails("inapp", skuDetailObj.toString());
									skuinfoList.add(skuDetail);

									// Caching the product by sku lets purchaseAlipay find its
									// price without another request.
									mProductMap.put(skuDetail.getSku(), skuDetail);
								}

								// restore consume data
								if (!mConsumeDataMap.isEmpty()) {
									Iterator<Map.Entry<String, String>> entries = mConsumeDataMap.entrySet().iterator();
									while (entries.hasNext()) {
										Map.Entry<String, String> entry = entries.next();
										Purchase purchase = new Purchase("inapp", entry.getValue(), "");
										purchaseList.add(purchase);
									}
								}

								JSONObject result = new JSONObject();
								JSONObject resultDetail = new JSONObject();
								resultDetail.put("purchase", purchaseList);
								resultDetail.put("skuinfo", skuinfoList);
								result.put("result", resultDetail);
								listener.onSuccess(errorCode, resultCode, result);
							} else {
								errorMessageObject.remove("error");
								listener.onError(errorCode, resultCode, errorMessageObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							JSONObject result = new JSONObject();
							try {
								result.put("result", SelvasString.getString(2));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							listener.onError(errorCode, 40, result);
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			JSONObject result = new JSONObject();
			try {
				result.put("result", SelvasString.getString(2));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Building the request failed before any network call, so status 200 is reported
			// together with code 40.
			listener.onError(200, 40, result);
		}
	}

	public void purchaseAlipay(final Activity activity, final String productId, final String developerPayload, final Selvas.SelvasResponseListener listener) {
		SelvasLog.d(TAG, "productID : " + productId + ", mIsProcessPurchase : " + mIsProccessPurchase);

		// A sku stays in the map until consumeProduct removes it, so a product can't be bought
		// again before it is consumed (code 958).
		if (mConsumeDataMap.containsKey(productId)) {
			// already purchased & it's not consumed
			JSONObject result = new JSONObject();
			try {
				result.put("result", SelvasString.getString(2));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onError(200, 958, result);
		} else if (mIsProccessPurchase) {
			// another purchase process is running
			JSONObject result = new JSONObject();
			try {
				result.put("result", SelvasString.getString(2));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onError(200, 960, result);
		} else {
			// The flag is set before the work is posted to the UI thread. A second call made
			// before the runnable runs is therefore already rejected with 960.
			mIsProccessPurchase = true;

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The product must have been cached by queryInventory. If it was not, the flag
					// is cleared and code 908 is returned.
					if (mProductMap.containsKey(productId)) {
						// get product info
						SkuDetails skuDetails = mProductMap.get(productId);
						String fee = skuDetails.getPrice();

						AlipayPurchaseManager alipayPurchaseManager = AlipayPurchaseManager.getInstance();
						// Both callbacks clear the flag before forwarding the result, so the next
						// purchase can start even while the caller is still handling this one.
						alipayPurchaseManager.init(activity, productId, fee, developerPayload, new Selvas.SelvasResponseListener() {

							@Override
							public void onSuccess(int statusCode, int errorCode, JSONObject result) {
								mIsProccessPurchase = false;
								listener.onSuccess(statusCode, errorCode, result);

							}

							@Override
							public void onError(int statusCode, int errorCode, JSONObject result) {
								mIsProccessPurchase = false;
								listener.onError(statusCode, errorCode, result);
							}
						});
						alipayPurchaseManager.show();
					} else {
						mIsProccessPurchase = false;
						JSONObject result = new JSONObject();
						try {
							result.put("result", SelvasString.getString(2));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onError(200, 908, result);
					}
				}
			});
		}
	}

	public void consumeProduct(SelvasConsumeClass consumeClass, Selvas.SelvasResponseListener listener) {
		ArrayList<String> skuList = consumeClass.getSkus();

		// A list with fewer than two skus takes this single-item path and reads only its first
		// entry.
		if (skuList.size() < 2) {
			// if just single item
			String productId = skuList.get(0);
			JSONObject retJson = new JSONObject();
			JSONObject purchaseJson = new JSONObject();
			Purchase purchase = null;
			// If a stored purchase exists, it is returned and deleted. Otherwise a new purchase is
			// built with the current time, the package name, state 0 and an empty token, so the
			// call still reports success.
			if (mConsumeDataMap.containsKey(productId)) {
				purchase = getPurchase(productId);
				removeConsumeData(productId);
			} else {
				JSONObject obj = new JSONObject();
				try {
					obj.put("packageName", InternalContext.getInstance().getApplicationContext().getPackageName());
					obj.put("productId", productId);
					obj.put("purchaseTime", System.currentTimeMillis());
					obj.put("market", "SelvasMarket_IAP");
					obj.put("purchaseState", 0);
					obj.put("token", "");

					purchase = new Purchase("inapp", obj.toString(), "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				purchaseJson.put("purchase", purchase);
				retJson.put("result", purchaseJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onSuccess(200, 1000, retJson);
		} else {
			// Return if fail
			JSONArray failPurchaseList = new JSONArray();

			// Return if success
			JSONArray successPurchaseList = new JSONArray();

			// Skus with no stored purchase are skipped rather than added to failPurchaseList. That
			// list therefore stays empty, and this branch reports 1000.
			for (String productId : skuList) {
				if (mConsumeDataMap.containsKey(productId)) {
					Purchase purchase = getPurchase(productId);
					removeConsumeData(productId);
					successPurchaseList.put(purchase);
				}
			}

			JSONObject retJson = new JSONObject();
			JSONObject purchaseJson = new JSONObject();
			try {
				purchaseJson.put("successlist", successPurchaseList);
				purchaseJson.put("faillist", failPurchaseList);
				retJson.put("result", purchaseJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onSuccess(200, 1000, retJson);
		}
	}

	/**
	 * Rebuilds a Purchase from its stored string. It returns null if the string does not parse.
	 */
	private Purchase getPurchase(String sKey) {
		Purchase purchase = null;
		String sValue = mConsumeDataMap.get(sKey);
		try {
			purchase = new Purchase("inapp", sValue, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return purchase;
	}

	/**
	 * Stores the purchase under its sku in memory and in preferences, overwriting any earlier
	 * entry for that sku. apply() writes to disk asynchronously, but the in-memory map is updated
	 * right away.
	 */
	public void addConsumeData(Purchase purchase) {
		mConsumeDataMap.put(purchase.getSku(), purchase.toString());

		SharedPreferences.Editor consumeDataEditor = mConsumeDataPref.edit();
		consumeDataEditor.putString(purchase.getSku(), purchase.toString());
		consumeDataEditor.apply();
	}

	/**
	 * Deletes the entry from both the map and the preference file, so neither queryInventory nor
	 * purchaseAlipay sees it afterwards.
	 */
	private void removeConsumeData(String productId) {
		mConsumeDataMap.remove(productId);

		SharedPreferences.Editor consumeDataEditor = mConsumeDataPref.edit();
		consumeDataEditor.remove(productId);
		consumeDataEditor.apply();
	}
}
