package com.evraren.api;

import android.app.Activity;
import android.content.Intent;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SharedUtil;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.playgames.GameHelper;

import org.json.JSONObject;

/**
 * The hub SDK's entry point, one per process.
 */
public class Selvas {
    private static Selvas sInstance = null;

    public interface SelvasResponseListener {
        void onSuccess(int statusCode, int errorCode, JSONObject result);

        void onError(int statusCode, int errorCode, JSONObject result);
    }

    private Selvas() {
    }

    public static synchronized Selvas getInstance() {
        if (sInstance == null) {
            sInstance = new Selvas();
        }
        return sInstance;
    }

    // ---- Purchase activity's sign-ins (purposes 2 and 3): the games helper, whose result sets
    // the play-games flag and tells the activity to close, and the Google sign-in. ----
    public interface InternalActivityGoogleLoginListener {
        void onFinished();
    }

    private GameHelper mGameHelper = null;
    private InternalActivityGoogleLoginListener mInternalActivityGoogleLoginListener = null;
    private SignInGooglePlayGame mSignInGooglePlayGame = null;

    public GameHelper getSelvasGameHelper() {
        if (mGameHelper == null) {
            mGameHelper = new GameHelper(InternalContext.getInstance().getApplicationContext(), new GameHelper.GameHelperListener() {
                @Override
                public void onSignInSucceeded() {
                    onGameSignInFinished(true);
                }

                @Override
                public void onSignInFailed() {
                    onGameSignInFinished(false);
                }
            });
        }
        return mGameHelper;
    }

    private void onGameSignInFinished(boolean isSignedIn) {
        SharedUtil.getInstance().putIsPlayGameSignedIn(isSignedIn);
        if (mInternalActivityGoogleLoginListener != null) {
            InternalActivityGoogleLoginListener listener = mInternalActivityGoogleLoginListener;
            mInternalActivityGoogleLoginListener = null;
            listener.onFinished();
        }
    }

    public void setInternalActivityGoogleSignInListener(Activity activity, InternalActivityGoogleLoginListener listener) {
        mInternalActivityGoogleLoginListener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mGameHelper != null) {
            mGameHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public SignInGooglePlayGame getGooglePlayGame() {
        if (mSignInGooglePlayGame == null) {
            mSignInGooglePlayGame = new SignInGooglePlayGame(InternalContext.getInstance().getApplicationContext());
        }
        return mSignInGooglePlayGame;
    }
}
