/*
 * Stand-in for the in-app billing helper, written for this project: the store and its billing
 * service are not rebuilt here. It answers unpaid: set-up succeeds, the inventory holds no purchase,
 * every purchase flow ends in failure with no purchase, and it handles no activity result.
 */
package utilBilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Ignores the context and the key; the helper keeps both for binding to the store and
	 * verifying signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Reports success at once, on the caller's thread; the helper binds to the store's billing
		// service and can report failure.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Always an empty inventory, whatever is asked, while the helper queries the store for
		// owned items.
		return new Inventory();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Calls back at once with failure and no purchase, while the helper opens the store's
		// purchase screen and answers later.
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"No store here: " + sku + " was not bought."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false, so no result is ever claimed; the helper handles the result that matches
		// its own request code.
		return false;
	}
}
