// Stand-in for the Amazon In-App Purchasing API's PurchasingService (com.amazon.device.iap): a store that answers unpaid.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * No user is signed in and nothing is owned: product data lists every asked SKU as unavailable,
 * the purchase updates hold no receipt and every purchase fails. Answers go to the registered
 * listener on the main thread.
 */
public final class PurchasingService {
	private static PurchasingListener sListener;

	private PurchasingService() {
	}

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	public static String getProductData(Set<String> skus) {
		final String requestId = newRequestId();
		final ProductDataResponse response = new ProductDataResponse(requestId,
				ProductDataResponse.RequestStatus.SUCCESSFUL, new HashSet<String>(skus), new HashMap<String, Product>());
		answer(new Runnable() {
			public void run() {
				sListener.onProductDataResponse(response);
			}
		});
		return requestId;
	}

	public static String getPurchaseUpdates(boolean reset) {
		final String requestId = newRequestId();
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new UserData(null, null), new ArrayList<Receipt>(), false);
		answer(new Runnable() {
			public void run() {
				sListener.onPurchaseUpdatesResponse(response);
			}
		});
		return requestId;
	}

	public static String purchase(String sku) {
		final String requestId = newRequestId();
		final PurchaseResponse response = new PurchaseResponse(requestId,
				PurchaseResponse.RequestStatus.FAILED, new UserData(null, null), null);
		answer(new Runnable() {
			public void run() {
				sListener.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	/** Nothing is ever bought here, so there is nothing to fulfil. */
	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
	}

	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}

	private static void answer(Runnable call) {
		if (sListener != null)
			new Handler(Looper.getMainLooper()).post(call);
	}
}
