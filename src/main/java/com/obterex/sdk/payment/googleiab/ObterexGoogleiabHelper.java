/*
 * Connects in-app billing (service API version 3, "inapp" products) to the SDK's payment layer
 * through one shared instance. initialize reads the config and picks the payment server URL.
 * startHelper sets up billing on a worker thread, then getProductsInfo fetches product details in
 * batches of 20, records prices in skus, hands the details to the delegate and re-sends any owned
 * purchases. buy launches the purchase flow, and a completed purchase goes to sendRequest, which
 * posts it to the payment server with Volley and makes up to RESEND_TIME attempts. On server
 * status 1, consumePurchase consumes the purchase and reports success; requestServerId, skus and
 * resendCounter are shared by all of these steps.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance; initialize must run before startHelper, and startHelper must finish
 * before buy can succeed.
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper {

    /**
     * Request code passed to launchPurchaseFlow; the matching activity result reaches iabHelper
     * through onActivityResult.
     */
    private final static int RC_REQUEST = 10001;
    private final static int API_VERSION = 3;
    private final static String PRODUCT_TYPE = "inapp";
    /**
     * Maximum send attempts per purchase: the first call stores 1, failures raise it to 2 and 3,
     * and the fourth call sees 3, removes the entry and reports FailedToConnectPaymentServer, so
     * at most three requests go out.
     */
    private final static int RESEND_TIME = 3;
    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();
    private static final ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();
    private String paymentAppId;
    private String paymentServerUrl;
    private String base64EncodedPublicKey;
    /**
     * Set to true only on the main thread after product details are stored, and cleared when the
     * helper is disposed; it gates buy and canMakePurchases.
     */
    private boolean helperStarted;
    private IabHelper iabHelper;
    private ObterexPayment.Delegate delegate;
    private JSONArray productIds;
    private JSONArray skuDetails;
    private boolean isFacebookPurchase = false;
    /**
     * Attempt counts keyed by the Purchase instance given to sendRequest; retries pass the same
     * instance back, so its count grows across resends.
     */
    HashMap<Purchase, Integer> resendCounter = new HashMap<>();
    /**
     * Product id to price in major units and currency code, filled by getSkuDetails; a product
     * with no entry is sent to the server without amount or currency.
     */
    private HashMap<String, SKU> skus = new HashMap<>();
    /**
     * Set only by the three-argument buy and never cleared, so later purchases and resends keep
     * sending the last server id.
     */
    private String requestServerId;

    public static ObterexGoogleiabHelper getInstance() {
        return instance;
    }

    @Override
    public synchronized void initialize(JSONObject helperConfig) throws Exception {
        if (isHelperInitialized()) {
            return;
        }
        base64EncodedPublicKey = helperConfig.getString("base64_encoded_public_key");
        paymentAppId = helperConfig.getString("payment_app_id");
        paymentServerUrl = helperConfig.getString("payment_server_url");
        // Without a backup key the payment server stands as its own backup.
        String paymentServerUrlBackup = paymentServerUrl;
        if (helperConfig.has("payment_server_url_backup")){
            paymentServerUrlBackup = helperConfig.getString("payment_server_url_backup");
        }
        productIds = helperConfig.getJSONArray("products");

        // Optional flag; when the key is absent, purchase prices are not passed to the reflected
        // social helper.
        if (helperConfig.has("send_facebook_purchase")) {
            isFacebookPurchase = helperConfig.getBoolean("send_facebook_purchase");
        }
        // URL fallback applies only when a backup config endpoint is set: in backup mode the
        // backup URL is used directly, otherwise the primary host is pinged and replaced on
        // failure.
        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
            if (!RuntimeConstantsUtils.isUseBackup()){
                String[] s = paymentServerUrl.split("/");
                Log.e("suiyi111","payment host:"+s[2]);
                if (s.length > 0 ){
                    boolean isAvalid = SystemUtil.ping(s[2]);
                    Log.e("suiyi111","payment isAvalid:"+isAvalid);
                    if (!isAvalid){
                        // When the config has no backup key this assignment keeps the primary URL.
                        paymentServerUrl = paymentServerUrlBackup;
                    }
                }
            }else{
                paymentServerUrl = paymentServerUrlBackup;
            }
        }
        Log.e("suiyi111","payment finally url:"+paymentServerUrl);

        // Kept in the inherited helperConfig field.
        this.helperConfig = helperConfig;

        // Set last, so an exception thrown above leaves the early-return guard open for another
        // attempt.
        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases() {
        if (helperStarted) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set this before startHelper or buy, because their callbacks call the delegate directly; only
     * sendRequest checks it for null.
     */
    public void setDelegate(ObterexPayment.Delegate delegate) {
        this.delegate = delegate;
        LogUtil.LogToFile(null, "setDelegate", LOG_TAG);
    }

    /**
     * Each call builds a new IabHelper from the key read in initialize and the current activity.
     * Setup runs on a new thread, and its outcome is posted to the main looper, where success
     * continues with getProductsInfo.
     */
    public void startHelper() {
        LogUtil.LogToFile(null, "startHelper", LOG_TAG);

        Activity activity = ContextUtils.getCurrentActivity();
        iabHelper = new IabHelper(activity, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);
        // Bound to the activity's main looper so setup results and delegate callbacks run on the
        // UI thread.
        final Handler handler = new Handler(activity.getMainLooper());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(final IabResult result) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isSuccess()) {
                                        getProductsInfo();
                                    } else {
                                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                    }
                                }
                            });
                        }
                    });
                } catch (final Exception exception) {
                    // Exceptions thrown by startSetup are also reported on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            exception.printStackTrace();
                            Log.e(LOG_TAG, "Failed to start helper");
                            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Returns null; the product list reaches the caller through skuDetails and
     * onInitializeSuccess. The query runs on its own thread because getSkuDetails waits for the
     * billing service's reply.
     */
    private JSONArray getProductsInfo() {
        Activity activity = ContextUtils.getCurrentActivity();
        final Handler handler = new Handler(activity.getMainLooper());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> productIdsList = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < productIds.length(); ++i) {
                        productIdsList.add(productIds.getString(i));
                        // Ids go out in batches of 20: for example, 45 configured ids give queries
                        // of 20 and 20 inside the loop, then 5 after it.
                        if (productIdsList.size() == 20) {
                            // getSkuDetails catches its own failures, so a failed batch only
                            // leaves its products out and the result can be shorter than
                            // productIds.
                            getSkuDetails(jsonArray, productIdsList);
                            productIdsList.clear();
                        }
                    }
                    // Sends the leftover partial batch; with an empty or exact-multiple list
                    // nothing is left and no extra query is made.
                    if (productIdsList.size() != 0) {
                        getSkuDetails(jsonArray, productIdsList);
                    }
                    Log.i(LOG_TAG, "Retrieved products information, count: " + jsonArray.length());
                    Log.i(LOG_TAG, jsonArray.toString(2));

                    try {
                        // Builds a fresh array on every run, replacing details from any earlier
                        // start.
                        skuDetails = new JSONArray();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            skuDetails.put(jsonArray.get(i));
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (skuDetails == null) {
                                  Log.e(LOG_TAG, "Could not retrieve products info, failed to start helper");
                                  delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                } else {
                                    // helperStarted is set before onInitializeSuccess, so the
                                    // delegate may call buy from inside that callback.
                                    helperStarted = true;
                                    Log.i(LOG_TAG, "Helper started");
                                    if (skuDetails != null) {
                                        delegate.onInitializeSuccess(skuDetails);
                                        // Runs after the delegate learns of the products, so
                                        // purchases left from earlier sessions are re-sent once
                                        // billing is ready.
                                        checkOngoingPurchases();
                                    } else {
                                        Log.e(LOG_TAG, "Failed to retrieve products information");
                                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unlike the posted callbacks, this error is reported on the worker
                        // thread.
                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Also reported on the worker thread; this catches failures while reading
                    // product ids or logging the batch results.
                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                }
            }
        });
        thread.start();
        return null;
    }

    /**
     * Queries the billing service bound inside iabHelper directly and appends each returned detail
     * object to jsonArray. It also records the product's price in skus.
     */
    private void getSkuDetails(JSONArray jsonArray, ArrayList<String> productIds) {
        Activity activity = ContextUtils.getCurrentActivity();
        String packageName = DeviceUtils.getPackageName(activity);
        Bundle querySkus = new Bundle();

        querySkus.putStringArrayList("ITEM_ID_LIST", productIds);
        try {
            Bundle skuDetailsBundle = iabHelper.mService.getSkuDetails(API_VERSION, packageName, PRODUCT_TYPE, querySkus);
            int response = skuDetailsBundle.getInt("RESPONSE_CODE");
            // A non-OK response code adds nothing for this batch and raises no error to the
            // caller.
            if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                Log.e(LOG_TAG, "Failed to retrieve products information.");
                return;
            }

            // The details list's toString joins its JSON strings inside brackets with commas,
            // which parses back as a JSON array.
            String detailsListString = skuDetailsBundle.get("DETAILS_LIST").toString();
            JSONArray detailsList = new JSONArray(detailsListString);
            for (int i = 0; i < detailsList.length(); ++i) {
                jsonArray.put(detailsList.get(i));
                try {
                    String productId = detailsList.getJSONObject(i).getString("productId");
                    long priceAmount = detailsList.getJSONObject(i).getLong("price_amount_micros");
                    String currencyCode = detailsList.getJSONObject(i).getString("price_currency_code");
                    // Prices come in micros: 990000 micros becomes 0.99 in the product's currency.
                    skus.put(productId, new SKU(priceAmount / 1000000.0, currencyCode));
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries owned purchases and sends each one to the payment server with the callback flag set,
     * so a server success consumes it. When the query fails, nothing is reported to the delegate.
     */
    private void checkOngoingPurchases() {
        try {
            iabHelper.flagEndAsync();
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isSuccess()) {
                        List<Purchase> purchaseList = inv.getAllPurchases();
                        if (purchaseList.size() > 0) {
                            Log.i(LOG_TAG, "Unfinished purchase found, try to consume");
                            for (Purchase purchase : purchaseList) {
                                sendRequest(purchase, true);
                            }
                        } else {
                            Log.i(LOG_TAG, "Cool, no unfinished purchase found");
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param productId
     *            product id for this purchase created on Google Play
     * @param throughCargo
     *            some info used to identify this purchase in your game logic,
     *            can be any string
     */
    public void buy(String productId, String throughCargo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productId);
            jsonObject.put("throughCargo", throughCargo);
            jsonObject.put("serverId", requestServerId);
            LogUtil.LogToFile(jsonObject.toString(), "buy", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(!helperStarted) {
            // Without a finished startHelper no purchase flow is launched.
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            return;
        }

        Activity activity = ContextUtils.getCurrentActivity();
        try {
            IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (result.isSuccess()) {
                        sendRequest(purchase, true);
                    } else {
                        ObterexError error = ObterexError.GoogleIabFailedToBuy;
                        // Cancel codes from the service and from the helper both map to
                        // GoogleIabUserCanceled; any other failure code keeps the generic
                        // GoogleIabFailedToBuy.
                        switch (result.getResponse()) {
                            case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
                            case IabHelper.IABHELPER_USER_CANCELLED:
                                error = ObterexError.GoogleIabUserCanceled;
                                break;
                            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                                error = ObterexError.GoogleIabAlreadyOwned;
                                break;
                            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                                error = ObterexError.GoogleIabItemUnavailable;
                                break;
                            default:
                                break;
                        }

                        JSONObject jsonInfo = new JSONObject();
                        try {
                            jsonInfo.put("error_original", "google");
                            jsonInfo.put("errorMessage", error.getErrorMsg());
                            jsonInfo.put("type", "googleiap");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Failed purchases are logged with empty product, order and payload values
                        // and no server data, only the error info.
                        ObterexSdk.logPayment("", "", "", null, jsonInfo);
                        delegate.onPurchaseError(error);
                    }
                }
            };
            iabHelper.flagEndAsync();
            // The listener fires once the activity result for RC_REQUEST is handed to iabHelper
            // via onActivityResult.
            iabHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, onIabPurchaseFinishedListener, throughCargo);
        } catch (Exception e) {
            // Any exception from starting the flow is reported as a generic buy failure.
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
        }
    }

    public void buy(String productId, String serverId, String throughCargo){
        Log.i(LOG_TAG,"buy with productId = " + productId + " serverId = " + serverId + " throughCargo = " + throughCargo);
        // Stored before delegating, so the two-argument buy puts this id in its log and the server
        // request.
        requestServerId = serverId;
        this.buy(productId,throughCargo);
    }

    /**
     *
     * @param type 0 for subscriptions, any other value for in-app products
     * @param purchaseInfo purchase data as JSON, including its signature
     */
    public void paymentServerApi(int type, String purchaseInfo) {
        String itemType = "";
        if (type == 0){
            itemType = "subs";
        }else {
            itemType = "inapp";
        }
        try {
            // Only the logged copy gets itemType; the purchase below is built from a separate
            // parse of purchaseInfo.
            JSONObject jsonObject = new JSONObject(purchaseInfo);
            jsonObject.put("itemType", itemType);
            LogUtil.LogToFile(jsonObject.toString(), "paymentServerApi", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonPurchaseInfo = new JSONObject(purchaseInfo);
            // getString throws when the signature key is absent, so such input is caught below and
            // nothing is sent.
            String signature = jsonPurchaseInfo.getString("signature");
            String jsonInfo = null;
            if (jsonPurchaseInfo.has("signature")){
                jsonPurchaseInfo.remove("signature");
                // Both keys are removed so the remaining JSON is the signed payload passed as the
                // purchase's original JSON.
                jsonPurchaseInfo.remove("type");
                jsonInfo = jsonPurchaseInfo.toString();
                Log.e(LOG_TAG,"jsonPurchaseInfo:"+jsonInfo);
            }
            Purchase purchase = new Purchase(itemType, jsonInfo, signature);
            // isNeedCallback false: on server status 1 nothing more happens; server errors and
            // exhausted retries still reach the delegate.
            sendRequest(purchase, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the form fields from the purchase and the stored prices, then posts them with a new
     * Volley queue. Each failure re-enters this method with the same Purchase until the attempt
     * limit ends it.
     */
    private void sendRequest(final Purchase purchase, final boolean isNeedCallback) {
        int resendCount = 0;
        if (resendCounter.containsKey(purchase)) {
            resendCount = resendCounter.get(purchase);
        }
        if (resendCount == RESEND_TIME){
            Log.e(LOG_TAG, "Send request failed");
            resendCounter.remove(purchase);
            if (delegate != null){
                delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
            }
            return;
        }
        // Pre-increment stores the count of attempts made so far, including this one.
        resendCounter.put(purchase, ++resendCount);

        final String productId = purchase.getSku();
        String signature = purchase.getSignature();
        final String jsonString = purchase.getOriginalJson();
        final String throughCargo = purchase.getDeveloperPayload();

        final HashMap<String, String> request = new HashMap<>();
        request.put("appid", paymentAppId);
        // Requires a current user; the uid identifies who receives the purchase on the server.
        request.put("uid", ContextUtils.getCurrentUser().getUid());
        request.put("product_id", productId);
        request.put("signature", signature);
        request.put("signed_data", jsonString);
        request.put("through_cargo", throughCargo);
        if(requestServerId!=null) request.put("appservid",requestServerId);

        if (skus.containsKey(productId)) {
            // The amount is the double's string form, for example "0.99".
            request.put("amount", "" + skus.get(productId).amount);
            request.put("currency_code", skus.get(productId).currencyCode);
        }

        Log.i(LOG_TAG, "Buy sendRequest parameters = " + request.toString());

        RequestQueue queue = Volley.newRequestQueue(ContextUtils.getCurrentActivity());

        final String url = paymentServerUrl;
        // The id and start time tie this request to its monitoring trace in either listener.
        final String request_id = UUID.randomUUID().toString();
        final long request_ts = System.currentTimeMillis();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    // Status 1 is success; only purchases sent with the callback flag are then
                    // consumed.
                    if (result.getInt("status") == 1) {
                        JSONObject data = result.getJSONObject("data");
                        Log.i(LOG_TAG, "Request sent, try to consume purchase");
                        if(isNeedCallback){
                            consumePurchase(purchase, data);
                        }
                    } else {
                        Log.e(LOG_TAG, "Failed to send request");
                        JSONObject jsonInfo = new JSONObject();
                        jsonInfo.put("error_original", "server");
                        jsonInfo.put("type", "googleiap");
                        // Server rejections are logged with the purchase's sku, order id and
                        // payload, and error_original set to server.
                        ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload(), null, jsonInfo);
                        if (delegate != null) {
                            delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
                        }
                    }
                    // The attempt count is cleared once a body with its status is read; a body
                    // that lacks the status or data is re-sent below as one more attempt.
                    resendCounter.remove(purchase);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Send request failed, try to re-send");
                    e.printStackTrace();
                    // Retries with the same Purchase instance, so the attempt count keeps growing
                    // from its stored value.
                    sendRequest(purchase, isNeedCallback);
                } finally {
                    // Traced as success whenever a body arrived, even for a non-1 status or a body
                    // that failed to parse. The size is result.length(), the number of top-level
                    // keys, not bytes.
                    long request_end = System.currentTimeMillis();
                    int duration = (int) (request_end - request_ts);
                    int reponse_size = result.length();
                    ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", url, "success", duration, 0, reponse_size, "", request_id, "sdk", request_ts, request_end);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Send request failed, try to re-send");
                error.printStackTrace();
                Log.e(LOG_TAG, "Send request failed:"+error.getMessage());
                // The retry is queued before this failure is traced; once attempts run out, that
                // call reports FailedToConnectPaymentServer instead of sending.
                sendRequest(purchase, isNeedCallback);
                long request_end = System.currentTimeMillis();
                int duration = (int) (request_end - request_ts);
                // Failures are traced with a size of 0 because no body was received.
                int reponse_size = 0;
                ObterexRum.getInstance().traceServiceMonitoring("google-iab-request", url, "failure", duration, 0, reponse_size, "", request_id, "sdk", request_ts, request_end);
            }
        };

        ObterexJsonRequest jsonRequest = new ObterexJsonRequest(paymentServerUrl, request, listener, errorListener);
        queue.add(jsonRequest);
    }

    /**
     * Consumes the purchase after the server accepted it, then logs the payment with the server's
     * data. It optionally passes the price to a social helper and finally calls onPurchaseSuccess.
     */
    private void consumePurchase(final Purchase purchase, final JSONObject data) {
        try {
            iabHelper.flagEndAsync();
            iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        String productId = purchase.getSku();
                        String throughCargo = purchase.getDeveloperPayload();

                        try {
                            // Tags the server data so the payment log marks it as an in-app
                            // billing purchase.
                            data.put("type", "googleiap");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload(), data, null);

                        // Runs only when the config flag is set and a price was recorded for this
                        // product.
                        if (isFacebookPurchase && skus.containsKey(productId)) {
                            String price = String.valueOf(skus.get(productId).amount);
                            String currencyCode = skus.get(productId).currencyCode;
                            try {
                                // Loaded by reflection so the social module is optional; if it is
                                // absent, only a log line is written and the purchase still
                                // succeeds.
                                Class<?> classFacebook = Class.forName("com.obterex.sdk.social.facebook.ObterexFacebookHelper");
                                Object facebookHelper = classFacebook.newInstance();
                                Method method = classFacebook.getMethod("logPurchase", String.class, String.class, HashMap.class);
                                // Invoked with price and currency as strings and null for the map
                                // argument.
                                method.invoke(facebookHelper, price, currencyCode, null);
                            } catch (ClassNotFoundException e) {
                                Log.e(LOG_TAG, "ObterexFacebookHelper module not support(ClassNotFoundException)");
                            } catch (NoSuchMethodException e) {
                                Log.e(LOG_TAG, "ObterexFacebookHelper module not support(NoSuchMethodException)");
                            } catch (IllegalAccessException e) {
                                Log.e(LOG_TAG, "ObterexFacebookHelper module not support(IllegalAccessException)");
                            } catch (InvocationTargetException e) {
                                Log.e(LOG_TAG, "ObterexFacebookHelper module not support(InvocationTargetException)");
                            } catch (InstantiationException e) {
                                Log.e(LOG_TAG, "ObterexFacebookHelper module not support(InstantiationException)");
                            }
                        }

                        // Success is reported only after consumption succeeds; a failed consume
                        // reports GoogleIabFailedToConsume instead.
                        delegate.onPurchaseSuccess(productId, throughCargo);
                        Log.i(LOG_TAG, "Purchase consumed");
                    } else {
                        delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
                        Log.e(LOG_TAG, "Failed to consume purchase");
                    }
                }
            });
        } catch (Exception exception) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
            Log.e(LOG_TAG, "Failed to consume purchase");
        }
    }

    @Override
    public void onUserLogout() {
        if(null != iabHelper) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                // Runs in finally so the state is reset even when dispose throws
                // IllegalArgumentException.
                helperStarted = false;
                iabHelper = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skipped when the helper was never started or has been disposed.
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if(null != iabHelper) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                helperStarted = false;
                iabHelper = null;
            }
        }
    }

    /**
     * Price record for one product: amount in major units from the micros value, plus the currency
     * code.
     */
    private class SKU {

        double amount;
        String currencyCode;

        SKU(double amount, String currencyCode) {
            this.amount = amount;
            this.currencyCode = currencyCode;
        }
    }
}
