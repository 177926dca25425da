/*
 * Signs a user in with Google through a GoogleApiClient built once in initialize, and caches the
 * signed-in account as a SocialUser. login stores the caller's callback and launches the sign-in
 * activity. The host must forward activity results to onActivityResult, which builds the user and
 * reports success or failure through that stored callback. isUserLoggedIn and getUserData read the
 * cached user, logout drops it and signs out, and onDestroy disconnects the client. One shared
 * instance holds all of this state, so initialize must run before login, logout or the other
 * client calls.
 */
package com.obterex.sdk.social.googleplus;

import android.content.Intent;
import android.util.Log;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.googleplus.listeners.OnGoogleplusGetUserDataListener;
import com.obterex.sdk.utils.ContextUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

public class ObterexGoogleplusHelper extends BaseSocialHelper implements GoogleApiClient.OnConnectionFailedListener {
    private static final String LOG_TAG = "ObterexGoogleplusHelper";

    /**
     * Request code passed to startActivityForResult in login; onActivityResult ignores results
     * that carry any other code.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Created eagerly, so every caller shares the same client id, client, pending callback and
     * cached user.
     */
    private static final ObterexGoogleplusHelper instance = new ObterexGoogleplusHelper();
    public static ObterexGoogleplusHelper getInstance() {
        return instance;
    }

    private String clientId;

    private GoogleApiClient googleApiClient;
    private ObterexCallback loginCallback;

    private SocialUser user;

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // A second call returns here, so a later config is ignored and the first client is kept.
        if (isHelperInitialized()) {
            return;
        }

        // getString throws JSONException when client_id is absent, before any field changes, so
        // the helper stays uninitialized.
        clientId = helperConfig.getString("client_id");

        // The client id is requested as the ID-token audience, and email is requested so getEmail
        // can be filled after sign-in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(clientId).requestEmail().build();
        // The client is tied to whichever activity is current when initialize runs.
        googleApiClient = new GoogleApiClient.Builder(ContextUtils.getCurrentActivity()).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        googleApiClient.connect();

        // These are set only after the client is built and connecting, so an exception above
        // leaves helperInitialized false and a retry runs the setup again.
        this.helperConfig = helperConfig;
        this.helperInitialized = true;
    }

    /**
     * Clears the default account, once the client is connected, so a previous choice is not reused
     * silently. The callback is stored first because the result comes back later through
     * onActivityResult.
     */
    @Override
    public void login(ObterexCallback loginCallback) {
        if (googleApiClient.isConnected()) {
            googleApiClient.clearDefaultAccountAndReconnect();
        }
        this.loginCallback = loginCallback;

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        ContextUtils.getCurrentActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void logout() {
        // The cached user is cleared at once, so isUserLoggedIn turns false without waiting for
        // the sign-out result.
        user = null;
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {

            }
        });
    }

    /**
     * Needs a connected client and a user from a successful sign-in result; the connect() in
     * initialize alone signs no one in.
     */
    @Override
    public boolean isUserLoggedIn() {
        return googleApiClient!=null && googleApiClient.isConnected() && user != null;
    }

    /**
     * The user stays null until a successful sign-in result arrives, and until then this reports
     * an error.
     */
    public void getUserData(OnGoogleplusGetUserDataListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.GooglePlusCurrentPersonIsNull);
            return;
        }
        listener.onSuccess(user);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure goes to the callback stored by the most recent login.
        Log.i(LOG_TAG, "onConnectionFailed:" + connectionResult);
        loginCallback.onError(ObterexError.GooglePlusConnectionFailed);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // The intent is decoded only for this helper's request code, so results meant for
            // other activities pass through untouched.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            //如果result不为空并且登录成功
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                //在这里进行登录成功后的操作
                String id = acct.getId();
                String name = acct.getDisplayName();
                String email = acct.getEmail();
                String accessToken = acct.getIdToken();
                // getPhotoUrl is null for an account without a photo, and then avatar stays null
                // instead of calling toString on null.
                String avatar = acct.getPhotoUrl()==null?null:acct.getPhotoUrl().toString();

                // The fourth field is passed as null, and the ID token from getIdToken fills the
                // last slot.
                user = new SocialUser(id, avatar, name, null, email, accessToken);
                Log.i(LOG_TAG, "Google Plus Login Success");

                // The callback receives the user as JSON, while the same object stays cached for
                // getUserData.
                loginCallback.onSuccess(user.toJson());
            } else {
                //登录失败代码
                loginCallback.onError(ObterexError.GooglePlusConnectionFailed);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Guarded so onDestroy does nothing before initialize has run or while the client is not
        // connected.
        if (googleApiClient!=null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public String getPlatformName() {
        return "gp";
    }

}
