package com.evraren.purchase.google;

import java.util.ArrayList;
import java.util.List;

/** The SKUs of the products to consume. */
public class SelvasConsumeClass {
	private ArrayList<String> mSkus;

	public SelvasConsumeClass(List<String> skus) {
		mSkus = new ArrayList<String>(skus);
	}

	public ArrayList<String> getSkus() {
		return mSkus;
	}
}
