package com.weldato.welovetraffic.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the In-app Billing sample's IabHelper (Google Play billing), as SplashScreen,
 * Register2, Subscription and Main call it. It answers unpaid: setup reports that billing is not
 * available and every purchase flow reports failure at once, with no Purchase, so nothing is ever
 * bought. Only a test's own call to setTestPurchaseResult(true) makes the next flow succeed.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	// Set only by tests through setTestPurchaseResult; the app never sets it.
	private static boolean testPurchaseSucceeds = false;

	// No store is asked, so neither the context nor the app's public key is needed.
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * For tests only: nothing in the app calls it. With true, the next purchase flow (and only
	 * that one) reports success with a Purchase of the sku it was launched for; false clears it.
	 */
	public static void setTestPurchaseResult(boolean succeed) {
		testPurchaseSucceeds = succeed;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(false, "Billing is not available on this device."));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase purchase = null;
		IabResult result;
		if (testPurchaseSucceeds) {
			testPurchaseSucceeds = false;
			purchase = new Purchase(sku, extraData);
			result = new IabResult(true, "Success (test purchase).");
		} else {
			result = new IabResult(false, "Purchase of " + sku + " not completed: billing is not available.");
		}
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, requestCode, listener, extraData);
	}

	// No billing activity is ever started, so no result belongs to this helper.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
