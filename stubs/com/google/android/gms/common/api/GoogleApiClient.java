/*
 * Stand-in for Google Play services' API client (sign-in and the games client), which is not
 * rebuilt here: it connects when a Google account of this device has signed in through the
 * sign-in stand-in (Auth), and stays disconnected otherwise.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;

public class GoogleApiClient {
	public static final int SIGN_IN_MODE_OPTIONAL = 2;

	private final Context mContext;
	private boolean mConnected = false;

	public GoogleApiClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public void connect() {
		mConnected = Auth.getSignedInAccount(mContext) != null;
	}

	public void connect(int signInMode) {
		connect();
	}

	public boolean isConnected() {
		return mConnected;
	}

	public Context getContext() {
		return mContext;
	}
}
