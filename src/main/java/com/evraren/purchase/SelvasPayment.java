/*
 * Single process-wide holder for the billing helper and the game's purchase listener.
 * notHaveExternalPurchaseListener is true until a listener is set, and again after null is set.
 */
package com.evraren.purchase;

import com.evraren.purchase.google.SelvasIabHelper;

/** Holds the billing helper and the external purchase listener, which the game registers. */
public enum SelvasPayment {
	INSTANCE;

	/**
	 * Made once with the enum constant and never replaced, so every caller shares one helper and
	 * its purchase state.
	 */
	private final SelvasIabHelper mSelvasIabHelper = new SelvasIabHelper();
	private SelvasIabPurchaseListener mSelvasIabPurchaseListener = null;

	public SelvasIabHelper getSelvasIabHelper() {
		return mSelvasIabHelper;
	}

	public SelvasIabPurchaseListener getSelvasIabPurchaseListener() {
		return mSelvasIabPurchaseListener;
	}

	public void setSelvasIabPurchaseListener(SelvasIabPurchaseListener listener) {
		mSelvasIabPurchaseListener = listener;
	}

	public boolean notHaveExternalPurchaseListener() {
		return mSelvasIabPurchaseListener == null;
	}
}
