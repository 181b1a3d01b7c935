/*
 * Stand-in for the in-app billing helper's Purchase, written for this project: the store is not
 * rebuilt here, and it sells nothing, so no Purchase is ever made.
 */
package utilBilling;

public class Purchase {
	private String mSku;

	public String getSku() {
		// Always null, since nothing sets mSku; the helper's Purchase reads it from purchase data.
		return mSku;
	}
}
