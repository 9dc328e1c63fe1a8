// Stand-in for the Amazon In-App Purchasing API's FulfillmentResult (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED
}
