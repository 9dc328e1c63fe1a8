// Stand-in for OpenIAB's OpenIabHelper (org.onepf.oms): a store that answers unpaid.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;

import java.util.List;
import java.util.Map;

/**
 * Setup succeeds, the inventory holds no purchase and no item details, and every purchase flow
 * ends in a failed result. Listeners are called on the main thread.
 */
public class OpenIabHelper {
	public static final String NAME_GOOGLE = "com.google.play";
	public static final String NAME_YANDEX = "com.yandex.store";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public OpenIabHelper(Context context, Map<String, String> storeKeys) {
	}

	public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
			IabHelper.QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, moreItemSkus, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			final IabHelper.QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final IabHelper.OnIabPurchaseFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
			}
		});
	}

	/** No purchase activity is ever started, so no result belongs to the store. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
