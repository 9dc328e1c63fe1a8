// Stand-in for OpenIAB's SkuDetails (org.onepf.oms.appstore.googleUtils).
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {
	private final String mPrice;
	private final String mJson;

	/**
	 * The price is taken as given, not read from the JSON as OpenIAB does.
	 */
	SkuDetails(String price, String json) {
		mPrice = price;
		mJson = json;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getJson() {
		return mJson;
	}
}
