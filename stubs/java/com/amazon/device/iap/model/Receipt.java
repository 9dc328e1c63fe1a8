// Stand-in for the Amazon In-App Purchasing API's Receipt (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
	private final String receiptId;
	private final String sku;
	private final ProductType productType;

	Receipt(String receiptId, String sku, ProductType productType) {
		this.receiptId = receiptId;
		this.sku = sku;
		this.productType = productType;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getSku() {
		return sku;
	}

	public ProductType getProductType() {
		return productType;
	}

	/**
	 * Writes only three keys, since this stub holds no purchase or cancel date as the Amazon
	 * Receipt does.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("receiptId", receiptId);
			json.put("sku", sku);
			json.put("itemType", productType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
