package com.evraren.internal.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;

/**@brief	Firebase Instance ID Service : token이 갱신되면 FCM token을 받아 EvraRen Server에 다시 등록 시킨다. */
public class EvraRenFII extends  FirebaseInstanceIdService {
    /**
     * Runs when Firebase refreshes the token, possibly before the SDK has been set up in this
     * process.
     */
    private static final String TAG = "EvraRenFII";
    private FirebaseInstanceId mFirebaseInstanceId = null;

    @Override
    public void onTokenRefresh() {
        // applicationContext가 없을 경우 저장한다.
        Context context = getApplicationContext();
        // The service can start before the SDK sets the context, so the context is stored here for
        // later InternalContext users.
        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(context);
        }

        String token = "";

        // Tries the default Firebase app first, then the "EvraRen" app that EvraRenFCMManager
        // creates when the default app is already in use.
        try {
            mFirebaseInstanceId = FirebaseInstanceId.getInstance();
        } catch (Exception e) {
            try {
                mFirebaseInstanceId = FirebaseInstanceId.getInstance(FirebaseApp.getInstance("EvraRen"));
            } catch (Exception eSub) {
                mFirebaseInstanceId = null;
            }
        }

        if (mFirebaseInstanceId != null) {
            token = mFirebaseInstanceId.getToken();
        }

        SelvasLog.d(TAG,"[onTokenRefresh] token received : " + (token != null && !token.isEmpty()));

        EvraRenFCMManager.registerToken(token, context);
        EvraRenFCMManager.installHelpShift(context,token);
    }
}
