/*
 * Registers this app's Firebase Cloud Messaging token with the server and with Helpshift. The
 * singleton is built on the first getInstance call from the sender and app ids in the manifest
 * meta-data, using the application context held by InternalContext, which must already be set.
 * When either id is null, no Firebase instance is kept, and registerFCMToken and deleteFCMInstance
 * then return at once. The static registerToken and installHelpShift hold the shared sending path,
 * which EvraRenFII also calls when the token refreshes.
 */
package com.evraren.internal.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.helpshift.Core;
import com.evraren.api.Constants;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief	FCM instance를 생성하고, FCM token을 발급 받아 SelvasNet으로 등록을 요청한다.
 *  		AndroidManifest meta-data : [com.evraren.fcm.senderId], [com.evraren.fcm.appId] */
public class EvraRenFCMManager {
    private static final String TAG = "EvraRenFCMManager";
    private static EvraRenFCMManager ourInstance = null;
    private FirebaseInstanceId mFirebaseInstanceId = null;

    public static EvraRenFCMManager getInstance() {
        // Created on the first call and reused afterwards; if the constructor throws, ourInstance
        // stays null and the next call tries again.
        if (ourInstance == null) {
            ourInstance = new EvraRenFCMManager();
        }

        return ourInstance;
    }

    private EvraRenFCMManager() {
        // senderId 또는 appId가 없을경우 FCM instance를 생성하지 않음.
        Context context = InternalContext.getInstance().getApplicationContext();
        final String senderId = Util.getMetatStringData(context,"com.evraren.fcm.senderId");
        final String appId = Util.getMetatStringData(context,"com.evraren.fcm.appId");

        SelvasLog.d(TAG,"[EvraRenFCMManager] senderId : " + senderId);
        SelvasLog.d(TAG,"[EvraRenFCMManager] appId : " + appId);

        // A null from either lookup leaves mFirebaseInstanceId null, which turns every later
        // instance method into a no-op.
        if (senderId == null || appId == null) {
            return;
        }

        FirebaseOptions.Builder options = new FirebaseOptions.Builder();
        options.setApplicationId(appId);
        options.setGcmSenderId(senderId);

        FirebaseOptions evraRenFirbaseOption = options.build();

        // Creating the default app throws if one already exists, and the catch then creates an app
        // named "EvraRen". If that name is also taken, the second exception escapes from
        // getInstance.
        try {
            // 기본 FirebaseApp으로 초기화한다.
            FirebaseApp app = FirebaseApp.initializeApp(context, evraRenFirbaseOption);

            mFirebaseInstanceId = FirebaseInstanceId.getInstance(app);
        } catch( Exception e) {
            // 기본 FirebaseApp 초기화에 실패하면 EvraRen 이름으로 다시 초기화한다.
            FirebaseApp app = FirebaseApp.initializeApp(context, evraRenFirbaseOption, "EvraRen");

            mFirebaseInstanceId = FirebaseInstanceId.getInstance(app);
        }
    }

    public void registerFCMToken(Context context) {
        SelvasLog.d(TAG,"[registerFCMToken] context : " + context + " mFirebaseInstanceId : " + mFirebaseInstanceId);

        if (mFirebaseInstanceId == null) {
            return;
        }

        // instanceId is read only for logging; the token is sent both to the server and to
        // Helpshift.
        final String instanceId = mFirebaseInstanceId.getId();
        // The token can still be null before Firebase has issued one. In that case nothing is
        // registered here, and EvraRenFII registers the token on refresh.
        final String instanceToken = mFirebaseInstanceId.getToken();

        SelvasLog.d(TAG,"[registerFCMToken] instanceId : " + instanceId);
        SelvasLog.d(TAG,"[registerFCMToken] instanceToken received : " + (instanceToken != null));

        if (instanceToken != null) {
            registerToken(instanceToken, context);
            installHelpShift(context,instanceToken);
        }
    }

    static void installHelpShift(Context context,String instanceToken) {
        try {
            // Both exceptions and errors from Helpshift are logged and swallowed, so a Helpshift
            // failure never stops the caller's token flow.
            Core.registerDeviceToken(context, instanceToken);
        } catch (Exception e) {
            e.printStackTrace();
            SelvasLog.e(TAG, e.getMessage(), e);
        } catch (Error e) {
            SelvasLog.e(TAG, e.getMessage(), e);
        }
    }
    /**@brief	해당 App의 FCM instance를 삭제한다. */
    public void deleteFCMInstance() {
        if (mFirebaseInstanceId == null) {
            return;
        }

        // The id and token are read only for logging; an IOException from deleteInstanceId is
        // printed and ignored.
        final String instanceId = mFirebaseInstanceId.getId();
        final String instanceToken = mFirebaseInstanceId.getToken();

        SelvasLog.d(TAG,"[deleteFCMInstance] instanceId : " + instanceId);
        SelvasLog.d(TAG,"[deleteFCMInstance] instanceToken received : " + (instanceToken != null));

        try {
            mFirebaseInstanceId.deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the registration call. Every field goes into queryData, which is URL-escaped and
     * appended after "?" to the REGISTER_PUSH_ID URL, so the POST carries its data in the query
     * string. advertisement and night are always sent as true. The response arrives later through
     * the listener, so this method returns before the token is confirmed.
     */
    public static void registerToken(final String token, final Context context) {
        final SelvasAppInfoClass appInfoClass = SelvasAppInfoClass.getInstance();
        final SelvasUserInfoClass userInfoClass = SelvasUserInfoClass.getInstance();
        final DeviceUtils deviceUtils = DeviceUtils.getInstance();

        JSONObject requestData = new JSONObject();
        JSONObject queryData = new JSONObject();
        try {
            queryData.put("client_id", appInfoClass.getGameClientId());
            queryData.put("push_id", token);	// FCM token
            queryData.put("udid", deviceUtils.getUdid());
            queryData.put("user_id", userInfoClass.getUserId());
            queryData.put("os_name", deviceUtils.getOs());
            queryData.put("country", userInfoClass.getCountry());
            queryData.put("app_ver", appInfoClass.getAppVersion());
            queryData.put("market", appInfoClass.getStoreType());
            queryData.put("package_name", context.getPackageName());
            queryData.put("advertisement", true);
            queryData.put("night", true);
            queryData.put("language", userInfoClass.getInternalLanguage());
            queryData.put("level", userInfoClass.getLevel());

            final String escapingQueryData = Util.escapeUrlString(null, queryData);
            requestData.put("url", Constants.getInstance().getUrl(Constants.ApiURL.REGISTER_PUSH_ID, "?" + escapingQueryData));
            requestData.put("method", "POST");
            requestData.put("isAttachToken", false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestHandler.getInstance().request(requestData,
                new ResponseListener() {
                    @Override
                    public void onResponse(String elapsedTime, String method, int resultCode, String responseData) {
                        // A non-200 status is only logged and the stored token stays unchanged, so
                        // the next registration call tries again.
                        if (resultCode != HttpURLConnection.HTTP_OK) {
                            SelvasLog.d(TAG, "[onResponse] fcm token register failed");
                            return;
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(responseData);

                            // The token is stored in SelvasUserInfoClass only when the body's
                            // error field equals 1000. Any other value is dropped silently, and a
                            // body that is not JSON or lacks the field ends in the JSONException
                            // handler.
                            int error = jsonResponse.getInt("error");
                            if (error == 1000) {
                                SelvasLog.d(TAG, "[onResponse] fcm token register successed");
                                SelvasUserInfoClass.getInstance().setFCMToken(token);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
