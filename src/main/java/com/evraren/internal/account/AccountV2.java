/*
 * Logs a user in through a chain of asynchronous server requests. When no external id is stored,
 * _login first asks whether this device already has a guest account; depending on the code it
 * proceeds straight to __login, shows a keep-or-reset dialog that posts the choice before logging
 * in, or reports an error. __login builds a payload from the app, device, user and session
 * singletons, picks an endpoint from the external id and activation code, and on success writes
 * the returned identity and tokens into SelvasUserInfoClass. It then sends statistics logs,
 * notifies the caller, registers FCM, optionally connects chat, and calls checkRecommendCode.
 * Server results arrive through ResponseListener callbacks, and failures are routed to Selvas
 * error helpers.
 */
package com.evraren.internal.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Singleton implementation of the account login steps, overriding Account's _login hook.
 */
public class AccountV2 extends Account {
    /**
     * Created lazily by the first getInstance call and never cleared in this class.
     */
    private static AccountV2 sInstance;

    private AccountV2(){
    }

    /**
     * Returns the same instance on every call after the first; creation is not synchronized.
     */
    public static AccountV2 getInstance() {
        if(sInstance == null) {
            sInstance = new AccountV2();
        }
        return sInstance;
    }

    /**
     * Posts the device identifiers with the caller's keep-or-reset choice to the update endpoint.
     * On HTTP 200 with error code 1000 it continues into __login with the same listener and
     * activation code, so the caller gets its final callback from the login itself.
     */
    private void updatePreveGuestAccount(Selvas.SelvasResponseListener listener, boolean reset, String activationCode) {

        try {
            DeviceUtils deviceUtils = DeviceUtils.getInstance();

            JSONObject argument = new JSONObject();
            JSONObject data = new JSONObject();
            argument.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
            argument.put("android_id", deviceUtils.getAndroidId());
            argument.put("serial_key", deviceUtils.getSerial());
            argument.put("udid", deviceUtils.getUdid());
            // False when the dialog's positive button was pressed and true for the negative
            // button, as wired up in _login.
            argument.put("reset", reset);
            argument.put("type", "guest");

            data.put("object", Constants.ApiURL.UPDATE_LOGINEX_2_URL);
            data.put("method", "POST");
            data.put("argument", argument);
            // Like checkPrevGuestAccount, this request is sent without a token; only a successful
            // __login stores new access and refresh tokens.
            data.put("isAttachToken", false);

            RequestHandler.getInstance().request(data, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String method, int httpResultCode, String response) {
                    // Any non-200 status is handed to callbackRequestError and the method returns,
                    // so error-code parsing only happens on HTTP 200.
                    if (httpResultCode != HttpURLConnection.HTTP_OK) {
                        Selvas.getInstance().callbackRequestError(httpResultCode, response, listener);
                        return;
                    }

                    try {
                        JSONObject resultData = new JSONObject(response);
                        // remove both reads the code and strips the key, so the resultData passed
                        // to onError no longer contains "error".
                        int errorCode = (Integer) resultData.remove("error");
                        // 1000 is the success code in every response handler in this class.
                        if (1000 == errorCode) {
                            __login(listener, activationCode);

                        } else {
                            listener.onError(httpResultCode, errorCode, resultData);
                        }

                    } catch (JSONException e) {
                        Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            });

        } catch (JSONException e) {
            // A failure while building the request is only printed; no callback reaches the
            // listener.
            e.printStackTrace();
        }
    }

    /**
     * Asks the server, with a GET, whether a guest account already exists for these device
     * identifiers. The raw ResponseListener is passed straight through, so the caller parses the
     * error code itself.
     */
    private void checkPrevGuestAccount(ResponseListener listener) {
        try {
            DeviceUtils deviceUtils = DeviceUtils.getInstance();

            JSONObject argument = new JSONObject();
            JSONObject data = new JSONObject();
            argument.put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
            argument.put("android_id", deviceUtils.getAndroidId());
            argument.put("serial_key", deviceUtils.getSerial());
            argument.put("udid", deviceUtils.getUdid());
            argument.put("type", "guest");

            data.put("object", Constants.ApiURL.CHECK_LOGINEX_2_URL);
            data.put("method", "GET");
            data.put("argument", argument);
            data.put("isAttachToken", false);

            // No response handling here; _login's listener interprets codes 1000, 5100 and 5101.
            RequestHandler.getInstance().request(data, listener);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the main login request and, on success, updates the shared user and app state before
     * notifying the listener. The endpoint depends on whether an external id is stored and whether
     * an activation code was given.
     */
    private void __login(Selvas.SelvasResponseListener listener, String activationCode) {
        try {
            // The application context is used only for the package name sent in gameInfo.
            Context mApplicationContext = InternalContext.getInstance().getApplicationContext();
            JSONObject data = new JSONObject();
            JSONObject argument = new JSONObject();
            JSONObject gameInfo = new JSONObject();
            JSONObject loginInfo = new JSONObject();
            JSONObject deviceInfo = new JSONObject();
            JSONObject idsInfo = new JSONObject();
            JSONObject filterInfo = new JSONObject();

            SelvasAppInfoClass appInfo  = SelvasAppInfoClass.getInstance();
            gameInfo.put("client_id", appInfo.getGameClientId());
            gameInfo.put("secret_key", appInfo.getGameSecretKey());
            gameInfo.put("package_name", mApplicationContext.getPackageName());
            gameInfo.put("app_ver", appInfo.getAppVersion());
            // This fixed string is sent unchanged with every login request.
            gameInfo.put("hub_ver", "3.3.2.0001");
            gameInfo.put("market", appInfo.getStoreType());
            argument.put("gameInfo", gameInfo);

            DeviceUtils deviceUtils = DeviceUtils.getInstance();
            deviceInfo.put("udid", deviceUtils.getUdid());
            deviceInfo.put("device_model", deviceUtils.getDevice_model());
            deviceInfo.put("os_name", deviceUtils.getOs());
            deviceInfo.put("os_version", deviceUtils.getAndroidVersion());
            deviceInfo.put("android_id", deviceUtils.getAndroidId());
            deviceInfo.put("serial_key", deviceUtils.getSerial());
            deviceInfo.put("adid", deviceUtils.getAdid());

            SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
            deviceInfo.put("country", userInfo.getCountry());
            deviceInfo.put("language", userInfo.getInternalLanguage());
            argument.put("deviceInfo", deviceInfo);

            // filterInfo bundles referrer, hardware, network and current session id alongside the
            // device identity.
            filterInfo.put("user_referrer", userInfo.getUtmSource());
            filterInfo.put("device_screen", deviceUtils.getDisplayInfo());
            filterInfo.put("device_cpu", deviceUtils.getMaxFreq());
            filterInfo.put("device_memory", deviceUtils.getTotalMem());
            filterInfo.put("device_core", deviceUtils.getCpuCores());
            filterInfo.put("device_network", deviceUtils.checkNetworkStatus());
            filterInfo.put("session_id", SelvasSessionHandler.getInstance().getSessionId());
            argument.put("filterInfo", filterInfo);

            // With an external id, the plain login endpoint is used and any activation code is
            // ignored. Without one, the code decides: for example, activationCode "X" adds
            // activation_code and switches to LOGINEX_URL_2_CODE, while null keeps LOGINEX_URL_2.
            if (userInfo.getExternalId() != null) {
                loginInfo.put("id", userInfo.getExternalId());
                loginInfo.put("type", userInfo.getExternalType());
                argument.put("loginInfo", loginInfo);

                // idsInfo is added only when an IDS session id exists; open_id reuses the external
                // id.
                if (userInfo.getIDSSessionId() != null) {
                    idsInfo.put("game_id", userInfo.getIDSGameId());
                    idsInfo.put("open_id", userInfo.getExternalId());
                    idsInfo.put("sessionid", userInfo.getIDSSessionId());
                    idsInfo.put("market", appInfo.getStoreType());
                    argument.put("idsInfo", idsInfo);
                }

                data.put("object", Constants.ApiURL.LOGINEX_URL_2);

            }else {
                if (activationCode == null) {
                    data.put("object", Constants.ApiURL.LOGINEX_URL_2);

                }else {
                    argument.put("activation_code", activationCode);
                    data.put("object", Constants.ApiURL.LOGINEX_URL_2_CODE);
                }
            }

            data.put("argument", argument);
            data.put("method", "POST");
            data.put("isAttachToken", false);

            RequestHandler.getInstance().request(data, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String method, int httpResultCode, String response) {
                    if (httpResultCode != HttpURLConnection.HTTP_OK) {
                        Selvas.getInstance().callbackRequestError(httpResultCode, response, listener);
                        return;
                    }
                    try {
                        JSONObject resultData = new JSONObject(response);
                        // Here getInt plus remove is used, so a missing or non-numeric code throws
                        // and ends in the catch-all handler below.
                        int errorCode = resultData.getInt("error");
                        resultData.remove("error");
                        if (1000 == errorCode) {
                            // A missing result object or user_id throws, which the outer catch
                            // reports through sendJsonExceptionCallback.
                            JSONObject result = resultData.getJSONObject("result");
                            String userId = result.getString("user_id");
                            // An empty user id is turned into error 3000 carrying SelvasString
                            // entry 12, and no user state is changed.
                            if (userId == null || userId.isEmpty()) {
                                JSONObject resultObject = new JSONObject();
                                resultObject.put("result", SelvasString.getString(12));
                                listener.onError(httpResultCode, 3000, resultObject);
                                return;
                            }

                            // Compared before setUserid overwrites the stored id. Only when a
                            // different user was already stored are the statistics channel,
                            // session and FCM instance reset; a first login with no stored id
                            // skips this.
                            String currentUID = userInfo.getUserId();
                            if (currentUID != null && !currentUID.equals(userId)) {
                                SelvasStatisticsV2Custom.getInstance().setChannel(null);
                                SelvasSessionHandler.getInstance().resetSession();
                                EvraRenFCMManager.getInstance().deleteFCMInstance();
                            }

                            userInfo.setUserid(userId);
                            userInfo.setIsInternalUser(result.optBoolean("access", false));
                            // getString throws if either token is absent, so the remaining steps
                            // are skipped and the listener gets the JSON-exception callback.
                            userInfo.setAccessToken(result.getString("access_token"));
                            userInfo.setRefreshToken(result.getString("refresh_token"));

                            // optString yields an empty string when country is absent, so the
                            // stored country is then left unchanged.
                            String country = result.optString("country");
                            if(country != null && country.length() > 0){
                                userInfo.setCountry(country);
                            }

                            // Absent fields are stored as null for nick and gender and -1 for age
                            // and level.
                            userInfo.setUserNick(result.optString("nick_name",null));
                            userInfo.setUserGender(result.optString("gender",null));
                            userInfo.setUserAge(result.optInt("age",-1));
                            userInfo.setLevel(result.optInt("level",-1));

                            // Only logins without an activation code look at "creation". A newly
                            // created account sends a funnel log and a session log; every other
                            // successful login sends only the session log.
                            if (activationCode == null) {
                                boolean isCreated = result.optBoolean("creation", false);
                                if (isCreated) {
                                    String channel;
                                    // For example, with no UTM source the funnel target becomes
                                    // "none".
                                    if (userInfo.getUtmSource() == null) channel = "none";
                                    else channel = userInfo.getUtmSource();
                                    try {
                                        SelvasStatisticsV2Log funnel = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.FUNNEL)
                                                .setTarget(channel)
                                                .build();

                                        SelvasStatisticsV2Log session = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION)
                                                .setTarget(SelvasStatisticsV2Log.getScreen())
                                                .build();

                                        SelvasStatisticsV2.getInstance().sendLog(funnel);
                                        SelvasStatisticsV2.getInstance().sendLog(session);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // This is the only place in this class that marks the account
                                    // as new; nothing here sets it back to false.
                                    userInfo.setIsNewAccount(true);

                                } else {
                                    try {

                                        SelvasStatisticsV2Log session = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION)
                                                .setTarget(SelvasStatisticsV2Log.getScreen())
                                                .build();

                                        SelvasStatisticsV2.getInstance().sendLog(session);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                try {

                                    SelvasStatisticsV2Log session = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION)
                                            .setTarget(SelvasStatisticsV2Log.getScreen())
                                            .build();

                                    SelvasStatisticsV2.getInstance().sendLog(session);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The round-trip log carries the request's elapsed time.
                            SelvasStatisticsV2Log log = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Misc.RTT)
                                    .setTarget("login")
                                    .setValue(elapsedTime)
                                    .build();
                            // This log is built outside any inner try, so an exception here falls
                            // to the outer catch and onSuccess is never reached.
                            SelvasStatisticsV2.getInstance().sendLog(log);

                            // Cleared only after a successful login, never on error paths.
                            appInfo.setIsFirstInstalled(false);

                            if (listener != null) {
                                // resultData reaches the caller with its "error" key already
                                // removed, and the code is reported as 1000.
                                listener.onSuccess(httpResultCode, 1000, resultData);
                            }

                            // FCM registration, the chat connection and checkRecommendCode all run
                            // after the caller's onSuccess has returned.
                            EvraRenFCMManager.getInstance().registerFCMToken(InternalContext.getInstance().getApplicationContext());

                            if (appInfo.isEnabledChat()) {
                                SelvasXmppConnectManager.getInstance().connect(null);
                            }
                            checkRecommendCode();

                        } else {
                            if (listener != null) {
                                listener.onError(httpResultCode, errorCode, resultData);
                            }
                        }
                    } catch (Exception e) {
                        // Catches every Exception in the handler, including one thrown from the
                        // listener's own onSuccess, and reports it as a JSON exception.
                        Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            });
        } catch (JSONException e){
            // Unlike the two helper requests above, a request-building failure here is reported to
            // the listener.
            Selvas.getInstance().sendJsonExceptionCallback(listener);
        }
    }

    /**
     * Entry point for login. With no external id stored, the guest check must run first; otherwise
     * __login is called directly.
     */
    @Override
    protected void _login(final Activity activity, final Selvas.SelvasResponseListener listener, final String activationCode){
        if(SelvasUserInfoClass.getInstance().getExternalId() == null){
            checkPrevGuestAccount(new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String method, int httpResultCode, String response) {
                    if (httpResultCode != HttpURLConnection.HTTP_OK) {
                        Selvas.getInstance().callbackRequestError(httpResultCode, response, listener);
                        return;
                    }
                    try {
                        JSONObject resultData = new JSONObject(response);
                        int errorCode = (Integer) resultData.remove("error");
                        // 1000 and 5100 both go straight to login. 5101 means a previous guest
                        // account exists and the user must choose, and any other code goes to
                        // onError.
                        if (1000 == errorCode || 5100 == errorCode) {
                            __login(listener, activationCode);

                        }else if(5101 == errorCode){
                            // A previous guest account exists: ask whether to keep it or reset it
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A non-cancelable dialog must be created and shown on the UI
                                    // thread, which is why it is posted through runOnUiThread.
                                    // Because it is non-cancelable, the flow continues only
                                    // through one of the two buttons: positive keeps the account
                                    // (reset false) and negative resets it (reset true). Texts
                                    // come from SelvasString entries 42 to 44.
                                    new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                            .setCancelable(false)
                                            .setMessage(SelvasString.getString(42))
                                            .setPositiveButton(SelvasString.getString(43), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    updatePreveGuestAccount(listener, false, activationCode);
                                                }})
                                            .setNegativeButton(SelvasString.getString(44), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    updatePreveGuestAccount(listener, true, activationCode);
                                                }})
                                            .create().show();
                                }
                            });

                        }else{
                            // Unlike __login, this path calls the listener without a null check.
                            listener.onError(httpResultCode, errorCode, resultData);
                        }
                    } catch (Exception e) {
                        Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            });
        }else{
            // An external id skips the guest-account check and logs in with loginInfo.
            __login(listener, activationCode);
        }
    }
}
