// Stand-in for OpenIAB's IabHelper (org.onepf.oms.appstore.googleUtils): its listener interfaces.
package org.onepf.oms.appstore.googleUtils;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
