/*
 * Wraps in-app billing for a single SKU through one static IabHelper shared by every instance.
 * billing(c) must run first: it creates the helper once and starts its asynchronous setup, whose
 * outcome is only logged. The verifyItem overloads then query the inventory for ITEM_SKU, the
 * Context one also caching a positive result in the "pro" preference, and buy launches the
 * purchase flow.
 */
package com.zenlelin.autobatterysaver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import utilBilling.IabException;
import utilBilling.IabHelper;
import utilBilling.IabResult;
import utilBilling.Inventory;
import utilBilling.Purchase;

public class billing {
	/**
	 * This field is static, so the helper and its setup are shared across billing instances. A
	 * null value means billing(c) has not been called yet.
	 */
	public static IabHelper mHelper = null;
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// SKU of the in-app purchase
	static final String ITEM_SKU = "android.battery.purchase";

	/**
	 * Returns true at once when "pro" is already stored. Otherwise it needs a helper and an
	 * inventory query, and only a found purchase for ITEM_SKU sets "pro" to true, so later calls
	 * skip the query. A missing helper or an IabException gives false and leaves the flag
	 * untouched.
	 */
	public boolean verifyItem(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(
				"com.zenlelin.autobatterysaver", 0);
		SharedPreferences.Editor mEditor = prefs.edit();
		boolean verifyItem = prefs.getBoolean("pro", false);
		if (!verifyItem) {

			if (mHelper == null) {
				return false;
			}

			List<String> additionalSkuList = new ArrayList<String>();
			additionalSkuList.add(ITEM_SKU);
			try {
				// The first argument false asks for owned purchases without SKU details, and the
				// call waits for the result on the calling thread.
				Inventory inventory = mHelper.queryInventory(false,
						additionalSkuList);
				Purchase sku = inventory.getPurchase(ITEM_SKU);
				if (sku == null) {
					return false;
				} else {
					mEditor.putBoolean("pro", true).commit();
					return true;
				}
			} catch (IabException e1) {
				return false;
			}

		}
		return true;
	}

	public void billing(final Context c) {
		SharedPreferences prefs = c.getSharedPreferences(
				"com.zenlelin.autobatterysaver", 0);
		SharedPreferences.Editor mEditor = prefs.edit();

		// Only the first call builds and starts the helper. Later calls return at once, even if
		// the earlier setup failed.
		if (mHelper == null) {
			// compute your public key and store it in base64EncodedPublicKey
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			mHelper = new IabHelper(c, base64EncodedPublicKey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d("saving battery",
								"In-app Billing setup failed: " + result);
					} else {
						// Hooray, IAB is fully set up.
						Log.d("saving battery", "In-app Billing is set up OK");
					}
				}
			});

		}

	}

	// Listener that's called when a purchase flow finishes
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				return;
			} else if (purchase.getSku().equals(ITEM_SKU)) {
			}
		}
	};

	/**
	 * Requires billing(c) to have set mHelper. The outcome arrives later in
	 * mPurchaseFinishedListener, tagged with RC_REQUEST.
	 */
	public void buy(Activity act) {
		String payload = "mypurchasetoken";
		mHelper.launchPurchaseFlow(act, ITEM_SKU, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	/**
	 * Runs the same query as verifyItem(Context) but never reads or writes "pro", so it reflects
	 * only the current inventory.
	 */
	public boolean verifyItem() {

		if (mHelper == null) {
			return false;
		}

		List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(ITEM_SKU);

		try {
			Inventory inventory = mHelper.queryInventory(false,
					additionalSkuList);
			Purchase sku = inventory.getPurchase(ITEM_SKU);
			if (sku == null) {

				return false;
			} else {

				return true;
			}
		} catch (IabException e1) {
			return false;
		}

	}
}
