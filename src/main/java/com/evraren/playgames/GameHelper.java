package com.evraren.playgames;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evraren.internal.util.SelvasLog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to the games client: connects when an account is signed in, and otherwise
 * starts the sign-in screen, whose result comes back through onActivityResult.
 */
public class GameHelper {
	private static final String TAG = "GameHelper";
	public static final int RC_RESOLVE = 5000;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final GoogleApiClient mGoogleApiClient;
	private final GameHelperListener mListener;

	public GameHelper(Context context, GameHelperListener listener) {
		mGoogleApiClient = new GoogleApiClient(context);
		mListener = listener;
	}

	/** Signs in; with silent set, a player who is not signed in yet is not shown the sign-in screen. */
	public void beginUserInitiatedSignIn(Activity activity, boolean silent) {
		mGoogleApiClient.connect();
		if (mGoogleApiClient.isConnected()) {
			mListener.onSignInSucceeded();
		} else if (silent) {
			mListener.onSignInFailed();
		} else {
			activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_RESOLVE);
		}
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		SelvasLog.d(TAG, "[onActivityResult] requestCode : " + requestCode + ", responseCode : " + responseCode);
		if (requestCode != RC_RESOLVE) {
			return;
		}
		if (responseCode == Activity.RESULT_OK && Auth.GoogleSignInApi.getSignInResultFromIntent(intent).isSuccess()) {
			mGoogleApiClient.connect();
		}
		if (mGoogleApiClient.isConnected()) {
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}
}
