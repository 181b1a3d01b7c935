/*
 * Stand-in for the in-app billing helper's Inventory, written for this project: the store is not
 * rebuilt here. It answers unpaid: it holds no purchase.
 */
package utilBilling;

public class Inventory {

	public Purchase getPurchase(String sku) {
		// Always null here, so nothing is ever owned; the real one looks the SKU up.
		return null;
	}
}
