/*
 * Runs one of three Google flows in a short-lived, title-less activity chosen by the integer extra
 * com.evraren.PURPOSE. Value 1 buys an item through the shared SelvasIabHelper, 2 starts a
 * user-initiated GameHelper sign-in, and 3 opens the Google sign-in screen; any other value
 * finishes at once. onActivityResult sends each returned result down the branch matching the same
 * mActivityType. onStart and onStop open and close a statistics session while the activity is
 * visible.
 */
package com.evraren.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.util.SelvasLog;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.playgames.GameHelper;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasIabHelper;

import java.util.Set;

public class SelvasPurchaseActivity extends Activity {

	private static final String TAG = "SelvasPurchaseActivity";
	
	Selvas mSelvas = null;
	SelvasIabHelper mSelvasIabHelper = null;
	
	String mSku = null;
	String mItemType = null;
	String mPayload = null;
	/**
	 * Read once in onCreate with a default of 0; onActivityResult relies on the same value to pick
	 * its branch.
	 */
	int mActivityType;
	
	SelvasIabPurchaseListener mSelvasIabPurchaseListener = null;
	
	/**
	 * Used both for launchPurchaseFlow and for finishActivity in onDestroy, so both refer to the
	 * same purchase screen.
	 */
	final static int SelvasRequestCode = 16571;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // 액션바 없애기


		// Sets the application context only when none is stored yet, using this activity.
		if (InternalContext.getInstance().getApplicationContext() == null)
			InternalContext.getInstance().setApplicationContext(this);
		mSelvas = Selvas.getInstance();
		if (mSelvas == null) {			
			finish();
			return;
		}
		
		Intent i = getIntent();
		mActivityType = i.getIntExtra("com.evraren.PURPOSE", 0);
		SelvasLog.d(TAG, "[onCreate] this : " + this + ", mActivityType : " + mActivityType);
		
		if (mActivityType == 1) {
			try {
				mSelvasIabHelper = SelvasPayment.INSTANCE.getSelvasIabHelper();
				mSelvasIabPurchaseListener = SelvasPayment.INSTANCE.getSelvasIabPurchaseListener();
				
				// With no external purchase listener nobody would get the result, so the activity
				// closes without buying.
				if (SelvasPayment.INSTANCE.notHaveExternalPurchaseListener()) {
					finish();
					return;
				} else {
					mSku = i.getStringExtra("com.evraren.SKU");
					mItemType = i.getStringExtra("com.evraren.ITEMTYPE");
					mPayload = i.getStringExtra("com.evraren.PAYLOAD");
					
					// If the helper is still busy, its flag is cleared and the caller gets code
					// -1005 at once instead of a second purchase starting.
					if (mSelvasIabHelper != null && mSelvasIabHelper.isAsyncInProgress()) { // another async operation is in progress
						mSelvasIabHelper.flagEndAsync();
						IabResult result = new IabResult(-1005, SelvasString.getString(10));
						mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
						finish();
						return;
					}
					
					// The result arrives through onActivityResult and handleActivityResult, which
					// calls this callback; it forwards the result and closes the activity.
					mSelvasIabHelper.launchPurchaseFlow(SelvasPurchaseActivity.this, mSku, mItemType, SelvasRequestCode, new SelvasIabHelper.OnIabPurchaseFinishedListener() {
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
								mSelvasIabPurchaseListener.onSelvasIabPurchase(result, purchase);
								finish();
							}
						}, mPayload);
				}
			} catch (Exception e) {
				// Any exception while starting is reported as code 3 with the exception's message.
				IabResult result = new IabResult(3, e.getMessage());
				mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
				finish();
			}
		} else if (mActivityType == 2) {
			try {
				GameHelper gpg = mSelvas.getSelvasGameHelper();
				if (gpg == null) {
					finish();
					return;
				}
				// The listener is registered before sign-in starts, so the activity finishes when
				// Selvas reports that sign-in is done.
				mSelvas.setInternalActivityGoogleSignInListener(SelvasPurchaseActivity.this, new Selvas.InternalActivityGoogleLoginListener() {
					@Override
					public void onFinished() {
						SelvasLog.d(TAG, "onFinished");
						finish();
					}
				});
				gpg.beginUserInitiatedSignIn(this, false);
			} catch (Exception e) {
				finish();
			} catch (Error error) {
				finish();
			}
		} else if (mActivityType == 3) {
			SignInGooglePlayGame signInGooglePlayGame = mSelvas.getGooglePlayGame();
			
			// Connects in optional sign-in mode when not yet connected, before the sign-in intent
			// is built from the same client.
			if(!signInGooglePlayGame.isConnected() && signInGooglePlayGame.getGoogleApiClient() != null){
				signInGooglePlayGame.getGoogleApiClient().connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
			}
			
			if(signInGooglePlayGame.getGoogleApiClient() != null){
				SelvasLog.d(TAG, "onCreate GoogleApiClient exist");
				
				Intent intent = Auth.GoogleSignInApi.getSignInIntent(signInGooglePlayGame.getGoogleApiClient());
				// Request code 9001 is the value that onActivityResult checks for this sign-in.
				startActivityForResult(intent, 9001);
			}else{
				SelvasLog.d(TAG, "onCreate GoogleApiClient null");
				finish();
			}
		} else {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		SelvasSessionHandler.getInstance().startSession();
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If the activity is destroyed while a purchase is still pending, the caller gets -1005
		// and the purchase screen started with SelvasRequestCode is closed.
		if (mSelvasIabHelper != null && mSelvasIabHelper.isAsyncInProgress()) {
			mSelvasIabHelper.flagEndAsync();
			IabResult result = new IabResult(-1005, SelvasString.getString(10));
			mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
			finishActivity(SelvasRequestCode);
		}
	}
	
	@Override
	protected void onStop() {
		 // Pairs with startSession in onStart.
		 SelvasSessionHandler.getInstance().stopSession(false);
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mActivityType == 1) {
			// handleActivityResult returns true when it used the result; otherwise the default
			// handling runs.
			if (!mSelvasIabHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else if (mActivityType == 2) {
			// The result goes to Selvas, which passes the sign-in outcome to the helper and its
			// listener.
			mSelvas.onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		} else if (mActivityType == 3) {
			super.onActivityResult(requestCode, resultCode, data);
			
			SelvasLog.d(TAG, "onActivityResult");
			SelvasLog.d(TAG, "requestCode : "+requestCode+" resultCode : " + resultCode);
			if (data != null && data.getExtras() != null) {
				Set<String> keys=data.getExtras().keySet();
				for(String key : keys){
					SelvasLog.d(TAG, "data key : " + key);
				}
			}
			
			mSelvas.getGooglePlayGame();
			
			// Only code 9001 carries a sign-in result; any other code reports false.
			if (requestCode == 9001) {
				if (mSelvas.getGooglePlayGame().getGoogleApiClient().isConnected()) {
					SelvasLog.d(TAG, "Api Client connected");
				} else {
					SelvasLog.d(TAG, "Api Client not connected");
				}
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				
				// On success the account goes to onConnected. On failure, or with no result when the
				// sign-in screen answered without an intent, the status is logged when present and
				// the listener receives false.
				if (result != null && result.isSuccess()){
					// Signed in successfully
					mSelvas.getGooglePlayGame().onConnected(result.getSignInAccount());
				}else{
					if (result != null && result.getStatus() != null) {
						SelvasLog.d(TAG,
								"Status msg : "
										+ result.getStatus().getStatusMessage()
										+ " code : "
										+ result.getStatus().getStatus()
												.getStatusCode());
					}

					mSelvas.getGooglePlayGame().notifyListener(false);
				}
			}else{
				mSelvas.getGooglePlayGame().notifyListener(false);
			}
		
			// Every type-3 result closes the activity, whether it succeeded or not.
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
