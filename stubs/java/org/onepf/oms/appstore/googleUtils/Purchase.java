// Stand-in for OpenIAB's Purchase (org.onepf.oms.appstore.googleUtils).
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * Sets the SKU and payload as given, where OpenIAB's Purchase parses them from purchase JSON.
	 */
	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
