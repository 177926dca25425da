/*
 * Stand-in for Google sign-in (Auth.GoogleSignInApi), which is not rebuilt here. The sign-in intent
 * opens SignInActivity, which signs in the first Google account of this device (AccountManager,
 * type "com.google") and answers with it, or answers "cancelled" (12501) when the device has none.
 * As in the real API, an answer without an intent (the user backed out) gives no result (null).
 */
package com.google.android.gms.auth.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class Auth {
	public static final SignInApi GoogleSignInApi = new SignInApi();

	private static final String PREFS = "google_sign_in_standin";
	private static final String EXTRA_EMAIL = "googleSignInAccount";
	private static final int SIGN_IN_CANCELLED = 12501;

	/** The account signed in on this device, or null. */
	public static String getSignedInAccount(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("account", null);
	}

	public static class SignInApi {
		public Intent getSignInIntent(GoogleApiClient client) {
			return new Intent(client.getContext(), SignInActivity.class);
		}

		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			if (data == null) {
				return null;
			}
			String email = data.getStringExtra(EXTRA_EMAIL);
			if (email == null) {
				return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign-in cancelled"));
			}
			return new GoogleSignInResult(new GoogleSignInAccount(email), new Status(0, "Success"));
		}
	}

	/** The sign-in screen: signs in the device's first Google account and answers with it. */
	public static class SignInActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			if (accounts.length == 0) {
				setResult(RESULT_CANCELED, new Intent());
			} else {
				getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("account", accounts[0].name).commit();
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, accounts[0].name));
			}
			finish();
		}
	}
}
