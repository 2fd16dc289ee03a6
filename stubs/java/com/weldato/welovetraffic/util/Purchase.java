package com.weldato.welovetraffic.util;

/**
 * Stand-in for the In-app Billing sample's Purchase: the product bought. Only made by IabHelper
 * when a test has asked for a successful purchase; in use nothing is ever bought.
 */
public class Purchase {
	String sku;
	String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}
}
