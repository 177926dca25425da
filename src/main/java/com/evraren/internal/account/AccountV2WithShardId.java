/*
 * Logs a user into the service through one lazily created instance. _login builds a JSON request
 * from app, device, filter and optional external-login details, picks the endpoint from whether an
 * external id or an activation code is present, and hands it to RequestHandler. On a reply with
 * error code 1000, the callback appends the shard id to the returned user id, resets channel,
 * session and FCM state when a different user logs in, stores tokens and profile fields in
 * SelvasUserInfoClass, and sends statistics logs. It then reports success before starting FCM
 * registration, the chat connection and the recommend-code check. A non-200 status, any other
 * error code and parse failures go to the listener's error paths instead.
 */
package com.evraren.internal.account;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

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
import com.evraren.internal.util.OperatorData;

import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account subclass whose login result carries user ids combined with the server's shard id, both
 * as a string and as a number.
 */
public class AccountV2WithShardId extends Account{
    /**
     * Created on the first getInstance call and reused afterwards; there is no locking around the
     * null check.
     */
    private static AccountV2WithShardId sInstance;
    public static AccountV2WithShardId getInstance(){
        if(sInstance == null){
            sInstance = new AccountV2WithShardId();
        }
        return sInstance;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private AccountV2WithShardId(){

    }

    /**
     * 서비스 로그인
     */
    @Override
    protected void _login(final Activity activity, final Selvas.SelvasResponseListener listener, final String activationCode){

        try {
            Context mContext = InternalContext.getInstance().getApplicationContext();
            final JSONObject inputObj = new JSONObject();
            JSONObject argObj = new JSONObject();
            JSONObject gameInfoObj = new JSONObject();
            JSONObject loginInfoObj = new JSONObject();
            JSONObject deviceInfoObj = new JSONObject();
            JSONObject idsObj = new JSONObject();
            JSONObject filterObj = new JSONObject();

            SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
            gameInfoObj.put("client_id", appInfo.getGameClientId());
            gameInfoObj.put("secret_key", appInfo.getGameSecretKey());
            gameInfoObj.put("package_name", mContext.getPackageName());
            gameInfoObj.put("app_ver", appInfo.getAppVersion());
            // The hub version is sent as a fixed value and does not depend on the app's own
            // version.
            gameInfoObj.put("hub_ver", "3.3.2.0001");
            gameInfoObj.put("market", appInfo.getStoreType());
            argObj.put("gameInfo", gameInfoObj);

            DeviceUtils deviceUtils = DeviceUtils.getInstance();
            deviceInfoObj.put("udid", deviceUtils.getUdid());
            deviceInfoObj.put("device_model", deviceUtils.getDevice_model());
            deviceInfoObj.put("os_name", deviceUtils.getOs());
            deviceInfoObj.put("os_version", deviceUtils.getAndroidVersion());
            deviceInfoObj.put("android_id", deviceUtils.getAndroidId());
            deviceInfoObj.put("adid", deviceUtils.getAdid());
            SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
            deviceInfoObj.put("country", userInfo.getCountry());
            deviceInfoObj.put("language", userInfo.getInternalLanguage());
            // The mccCode key is added only when operator data can be read; otherwise deviceInfo
            // simply lacks it.
            OperatorData operator = DeviceUtils.getMccCode(mContext);
            if(operator != null) {
                deviceInfoObj.put("mccCode", operator.getMcc());
            }
            argObj.put("deviceInfo", deviceInfoObj);

            //filterInfo 추가..
            filterObj.put("user_referrer", userInfo.getUtmSource());
            filterObj.put("device_screen", deviceUtils.getDisplayInfo());
            filterObj.put("device_cpu", deviceUtils.getMaxFreq());
            filterObj.put("device_memory", deviceUtils.getTotalMem());
            filterObj.put("device_core", deviceUtils.getCpuCores());
            filterObj.put("device_network", deviceUtils.checkNetworkStatus());
            filterObj.put("session_id", SelvasSessionHandler.getInstance().getSessionId());
            argObj.put("filterInfo", filterObj);

            // With an external id, the request carries loginInfo and always uses LOGINEX_URL_2, so
            // any activation code is ignored; idsInfo is added only when an IDS session id also
            // exists.
            if(userInfo.getExternalId() != null){
                loginInfoObj.put("id", userInfo.getExternalId());
                loginInfoObj.put("type", userInfo.getExternalType());
                argObj.put("loginInfo", loginInfoObj);
                if(userInfo.getIDSSessionId() != null) {
                    idsObj.put("game_id", userInfo.getIDSGameId());
                    idsObj.put("open_id", userInfo.getExternalId());
                    idsObj.put("sessionid", userInfo.getIDSSessionId());
                    idsObj.put("market", appInfo.getStoreType());
                    argObj.put("idsInfo", idsObj);
                }
                inputObj.put("object", Constants.ApiURL.LOGINEX_URL_2);
            } else {
                // Without an external id, the activation code alone decides the endpoint and is
                // sent as a top-level argument.
                if(activationCode == null) {
                    inputObj.put("object", Constants.ApiURL.LOGINEX_URL_2);
                }else{
                    argObj.put("activation_code",activationCode);
                    inputObj.put("object", Constants.ApiURL.LOGINEX_URL_2_CODE);
                }
            }

            inputObj.put("argument", argObj);
            inputObj.put("method", "POST");
            inputObj.put("isAttachToken",false);

            RequestHandler.getInstance().request(inputObj, new ResponseListener(){
                @Override
                public void onResponse(String response_rtt, String communicationType, int responseCode, String rawResponse) {
                    // A non-200 status is reported with the raw body and never parsed, so no user
                    // state changes.
                    if(responseCode != HttpsURLConnection.HTTP_OK){
                        Selvas.getInstance().callbackRequestError(responseCode, rawResponse, listener);
                        return;
                    }
                    try {
                        JSONObject response = new JSONObject(rawResponse);
                        // getInt throws if "error" is absent, which lands in the catch below; the
                        // key is removed so the listener receives the body without it.
                        int errorCode = response.getInt("error");
                        response.remove("error");

                        if(1000 == errorCode) {
                            JSONObject resultObj = response.getJSONObject("result");
                            String userid = resultObj.getString("user_id");
                            // userid null 혹은 공백일때 로그인 실패처리..
                            if(userid == null || userid.isEmpty()){
                                JSONObject tmpResponse = new JSONObject();
                                tmpResponse.put("result", SelvasString.getString(12));
                                listener.onError(responseCode, 3000, tmpResponse);
                                return;
                            }

                            // user_id 업데이트 추가. (shard_id)
                            int shardId = resultObj.optInt("shard_id", 0);
                            // resultObj is part of response, so the listener sees the combined
                            // ids. A non-numeric user id makes the long conversion throw, and the
                            // catch sends the JSON exception callback before any user state is
                            // stored.
                            resultObj.put("user_id", getUserIdWithShardId(userid, shardId));
                            resultObj.put("user_id2", getLongUserIdWithShardId(userid, shardId));

                            String beforeUserId = userInfo.getUserId();
                            // The raw, uncombined ids are compared; on the first login
                            // beforeUserId is null, so nothing is reset.
                            if(beforeUserId != null && !beforeUserId.equals(userid)){     // 다른 user계정으로 로그인하면 채널 정보 및 사용자 진입 정보 초기화/재설정..
                                SelvasStatisticsV2Custom.getInstance().setChannel(null);  // 채널 초기화.
                                SelvasSessionHandler.getInstance().resetSession();  // session id reset.
                                EvraRenFCMManager.getInstance().deleteFCMInstance();
                            }

                            // The raw user id is stored, not the shard-combined one. If
                            // access_token or refresh_token is missing, getString throws after
                            // this line, so the id is already saved when the JSON exception
                            // callback fires.
                            userInfo.setUserid(userid);
                            userInfo.setIsInternalUser(resultObj.optBoolean("access", false));
                            userInfo.setAccessToken(resultObj.getString("access_token"));
                            userInfo.setRefreshToken(resultObj.getString("refresh_token"));
                            String loginCountry = resultObj.optString("country");
                            // The stored country is overwritten only by a non-empty value from the
                            // server; absent profile fields become null or -1.
                            if(loginCountry != null && loginCountry.length() > 0)
                                userInfo.setCountry(loginCountry);
                            userInfo.setUserNick(resultObj.optString("nick_name", null));
                            userInfo.setUserGender(resultObj.optString("gender", null));
                            userInfo.setUserAge(resultObj.optInt("age", -1));
                            userInfo.setLevel(resultObj.optInt("level", -1));

                            // 신규유저 여부.
                            if(activationCode == null) {
                                // The creation flag is checked only for logins without an
                                // activation code. A new account sends a funnel log, with target
                                // "none" when there is no UTM source, and is marked as new. Every
                                // branch sends a session log.
                                if (resultObj.optBoolean("creation", false)) {
                                    String utmSource = userInfo.getUtmSource() == null ? "none" : userInfo.getUtmSource();
                                    // 최초 진입했으므로 여기서 origin정보를 보낸다.
                                    try {
                                        SelvasStatisticsV2Log statisticsLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2User.FUNNEL).setTarget(utmSource).build();
                                        SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).setTarget(SelvasStatisticsV2Log.getScreen()).build();
                                        SelvasStatisticsV2.getInstance().sendLog(statisticsLog); // funnel 로그 전송.
                                        SelvasStatisticsV2.getInstance().sendLog(sessionLog); // session 로그 전송.
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    userInfo.setIsNewAccount(true);
                                } else {
                                    try {
                                        SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).setTarget(SelvasStatisticsV2Log.getScreen()).build();
                                        SelvasStatisticsV2.getInstance().sendLog(sessionLog); // session 로그 전송.
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {    // activation_code 있는 경우..
                                try {
                                    SelvasStatisticsV2Log sessionLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.SESSION).setTarget(SelvasStatisticsV2Log.getScreen()).build();
                                    SelvasStatisticsV2.getInstance().sendLog(sessionLog); // session 로그 전송.
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Rtt time 로그를 보낸다.
                            SelvasStatisticsV2Log statisticsLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Misc.RTT).setTarget("login").setValue(response_rtt).build();
                            // The RTT log carries the response_rtt value supplied by
                            // RequestHandler. Its builder has no local try, so a JSONException
                            // there reaches the outer catch and the listener gets the JSON
                            // exception callback instead of success.
                            SelvasStatisticsV2.getInstance().sendLog(statisticsLog); // rtt 로그 전송.

                            // The first-install flag is cleared only after a fully processed
                            // successful login.
                            appInfo.setIsFirstInstalled(false);
                            if(listener != null){
                                // Success is reported before FCM registration, the chat connection
                                // and the recommend-code check, so those steps run after the
                                // listener returns.
                                listener.onSuccess(responseCode, 1000, response);
                            }
                            // FCM token registration is skipped when appInfo.isObteRex() is true.
                            if(!appInfo.isObteRex()){
                                EvraRenFCMManager.getInstance().registerFCMToken(InternalContext.getInstance().getApplicationContext());  // FCM token 등록
                            }
                            if(appInfo.isEnabledChat()){
                                // The chat connection is opened only when chat is enabled for the
                                // app.
                                SelvasXmppConnectManager.getInstance().connect(null); //사용자 로그인 후 xmpp 접속
                            }
                            // 추천자 코드 확인.
                            checkRecommendCode();
                        } else {
                            // Any error code other than 1000 is passed on with the response body,
                            // whose "error" key has already been removed.
                            if(listener != null){
                                listener.onError(responseCode, errorCode, response);
                            }
                        }
                    } catch (Exception e) {
                        Selvas.getInstance().sendJsonExceptionCallback(listener);
                    }
                }
            });
        } catch (JSONException e) {
            // This catch covers failures while building the request, in which case no request is
            // sent.
            Selvas.getInstance().sendJsonExceptionCallback(listener);
        }
    }

    /**
     * userId 와 shardId를 결합.
     */
    private String getUserIdWithShardId(final String userId, final int shardId){
        // String.format pads the shard to at least four digits, so "123" with shard 7 becomes
        // "1230007". For any shard from 0 to 9999 this matches the number from
        // getLongUserIdWithShardId. Locale.US keeps the digits ASCII whatever the device's locale.
        String userIdWithShardId = userId+ String.format(Locale.US, "%04d", shardId); // 자리수가 1000~9999면 자릿수 붙이기. 0000~0999면 0000~0999 형태로 붙이기.
        // 에러 잡기 목적..
        try{
            // The parse is only a check and its value is discarded. On failure a DEBUG event with
            // the combined string, the inputs and the locale is sent, and the string is still
            // returned unchanged.
            Long.parseLong(userIdWithShardId);
        }catch (Exception e){
            try{
                SelvasStatisticsV2Log statisticsLog = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Event.EVENT).setAction("sh_userlog").setTarget("DEBUG").setValue("s: "+userIdWithShardId+", userId: "+userId + ", shardId: " +shardId+ ", locale: "+getCurrentLocale()).build();
                SelvasStatisticsV2.getInstance().sendLog(statisticsLog);
            }catch (JSONException ignored){}
        }
        return userIdWithShardId;
    }

    /**
     * userId 와 shardId를 이용해서 신규 Long 값 생성하여 전달.
     */
    private long getLongUserIdWithShardId(final String userId, final int shardId) throws Exception {
        // This differs from the string form above 9999: user "45" with shard 12345 gives 462345
        // here but "4512345" there. Non-numeric ids throw NumberFormatException, and the
        // multiplication is unchecked, so ids above 922337203685477 wrap around.
        return Long.parseLong(userId)*10000L + shardId;
    }

    /**
     * Returns the app configuration's primary locale; it is used only in the debug log of
     * getUserIdWithShardId.
     */
    private Locale getCurrentLocale(){
        Context mContext = InternalContext.getInstance().getApplicationContext();
        Locale current = null;
        // getLocales() exists only from API 24; older versions read the single locale field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)    // SDK_INT: 24
            current = mContext.getResources().getConfiguration().getLocales().get(0);
        else
            current = mContext.getResources().getConfiguration().locale;
        return current;
    }
}
