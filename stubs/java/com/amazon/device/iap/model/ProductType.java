// Stand-in for the Amazon In-App Purchasing API's ProductType (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE, ENTITLED, SUBSCRIPTION
}
