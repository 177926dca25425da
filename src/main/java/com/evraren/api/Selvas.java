package com.evraren.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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

    /**
     * Opens the URL with the view intent; the listener gets 1000 and the URL, or 40 when no app
     * opens it.
     */
    public void showWebURLPage(Activity activity, String url, SelvasResponseListener listener) {
        openViewPage(activity, url, listener);
    }

    /**
     * Opens the hub's page of the article with the view intent, reporting as showWebURLPage.
     */
    public void showArticleContentPage(int type, int articleSn, SelvasResponseListener listener) {
        String url = Constants.getInstance().getUrl(Constants.ApiURL.ARTICLE_CONTENT_PAGE_URL, "/" + type + "/" + articleSn);
        openViewPage(InternalContext.getInstance().getApplicationContext(), url, listener);
    }

    private void openViewPage(Context context, String url, SelvasResponseListener listener) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(200, 40, result);
            }
            return;
        }
        if (listener != null) {
            listener.onSuccess(200, 1000, result);
        }
    }
}
