/*
 * Holds one GoogleApiClient, made in the constructor, and stores the Play Games signed-in flag
 * through SharedUtil. isConnected and getGoogleApiClient both read that same client.
 */
package com.evraren.login;

import android.content.Context;

import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

/** Google sign-in for Play Games: keeps the API client and records whether the player is signed in. */
public class SignInGooglePlayGame {
	private static final String TAG = "SignInGooglePlayGame";

	private final GoogleApiClient mGoogleApiClient;

	public SignInGooglePlayGame(Context context) {
		mGoogleApiClient = new GoogleApiClient(context);
	}

	public boolean isConnected() {
		return mGoogleApiClient.isConnected();
	}

	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

	/**
	 * Logs the account's email, so account must not be null. It then connects the client and
	 * stores the flag as true.
	 */
	public void onConnected(GoogleSignInAccount account) {
		SelvasLog.d(TAG, "[onConnected] " + account.getEmail());
		mGoogleApiClient.connect();
		notifyListener(true);
	}

	/**
	 * Only writes the flag to SharedUtil; no listener is called here.
	 */
	public void notifyListener(boolean isSignedIn) {
		SharedUtil.getInstance().putIsPlayGameSignedIn(isSignedIn);
	}
}
