package com.evraren.purchase;

import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;

/** Receives the result of a purchase that SelvasPurchaseActivity runs. */
public interface SelvasIabPurchaseListener {
	void onSelvasIabPurchase(IabResult result, Purchase purchase);
}
