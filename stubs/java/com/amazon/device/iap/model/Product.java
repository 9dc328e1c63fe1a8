// Stand-in for the Amazon In-App Purchasing API's Product (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

public final class Product {
	private final String price;

	Product(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
