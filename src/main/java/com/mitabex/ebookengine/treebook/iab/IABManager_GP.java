/*
 * Connects the IABManager base to OpenIAB in-app billing. setupIAB builds a static OpenIabHelper
 * with store public keys and starts an async setup; on success it queries inventory for
 * getAllSkus() plus any extra SKUs. The inventory callback stores prices with setPrice, marks
 * owned SKUs with setBoughtNode, clears the wait screen and calls mOnFinish.onUpdate. buy launches
 * the purchase flow and reports through mOnFinish.onPurchase, and the hosting activity must
 * forward its results to handleActivityResult so the helper can finish that flow. Because mHelper
 * is static it is shared by every instance, and when it is null each callback returns early.
 */
package com.mitabex.ebookengine.treebook.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.treebook.analytics.YandexAppMetrica;
import com.mitabex.ebookengine.treebook.tree.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class IABManager_GP extends IABManager {
	private static final String LOG_TAG = "IABManager_GP";
	private static final String TAG = LOG_TAG + ": AIB";
	private static OpenIabHelper mHelper;

	protected IABManager_GP() {
		Log.d(LOG_TAG, "IABManagergetInstance ----------- new IABManager_GP()");
	}

	protected IABManager_GP(AnswerListener iabProcessHandler) {
		super(iabProcessHandler);
		Log.d(LOG_TAG, "IABManagergetInstance ----------- new IABManager_GP()");
	}

	@Override
	protected void setupIAB(final Context context, final ArrayList<String> moreSkus) {
		Log.i(LOG_TAG, "setupIAB begin");

        // Create the helper, passing it our context and the public key to verify signatures with
        LOG_d(TAG, "Creating IAB helper.");
        // Maps OpenIAB store names to the public keys used to check purchase signatures; the key
        // under NAME_GOOGLE is always added, and the second key only when the store type is
        // StoreType.Yandex.
        Map<String, String> storeKeys = new HashMap<String, String>();
        storeKeys.put(OpenIabHelper.NAME_GOOGLE, TheApp.getInstance().get_base64EncodedPublicKey());
		if (getStoreType() == StoreType.Yandex) {
			storeKeys.put(OpenIabHelper.NAME_YANDEX, TheApp.getInstance().get_YANDEX_PUBLIC_KEY());
		}

        Log.d(TAG, "Creating IAB helper.");

        // Each call replaces the shared static helper, so a re-setup from restorePurchase drops
        // the previous one; listeners still waiting read this same field.
        mHelper = new OpenIabHelper(context, storeKeys);
		Log.e(LOG_TAG, "setupIAB 2");

        // Listener that's called when we finish querying the items and subscriptions we own
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                LOG_i(TAG, "Query inventory finished.");
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    Log.e(LOG_TAG, "setupIAB mGotInventoryListener (mHelper == null) mHelper=" + mHelper);
                	return;
                }

                // Is it a failure?
                if (result.isFailure()) {
                    complain(context, "Failed to query inventory: " + result);
                    return;
                }

                LOG_i(TAG, "Query inventory was successful.");

                // Store prices and mark owned items as bought
				String[] allSkus = getAllSkus();
                // Only SKUs from getAllSkus() are read back here; SKUs added through moreSkus are
                // queried but not priced or marked in this loop.
                for (int i = 0; i < allSkus.length; i++) {
					String sku = allSkus[i];
					Purchase purchase = inventory.getPurchase(sku);
					SkuDetails skuDetails = inventory.getSkuDetails(sku);
					LOG_i(TAG, "Checking(" + i + "): " + sku + " Purchase= " + purchase);
					LOG_i(TAG, "Checking(" + i + "): " + sku + " skuDetails=" + skuDetails);
					// A SKU the store returned no details for keeps whatever price it already had.
					if (skuDetails != null) {
						setPrice(sku, skuDetails.getPrice());
						LOG_i(TAG, "Checking(" + i + ") getPrice: " + sku + " skuDetails=" + skuDetails);
					}
					if (purchase != null) {
						setBoughtNode(purchase.getSku());
					}
				}


                Log.i(LOG_TAG, "setupIAB mGotInventoryListener finish");
                // The wait screen is cleared and onUpdate fired only on this successful path; the
                // failure returns above skip both.
                setWaitScreen(context, false);
				if (mOnFinish != null) mOnFinish.onUpdate(IABManager_GP.this);
                LOG_i("IABManager_GP: AIB", "Initial inventory query finished; enabling main UI.");
            }
        };

        LOG_d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                LOG_d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain(context, "Problem setting up in-app billing: " +result);
                	Log.e(LOG_TAG, "setupIAB onIabSetupFinished mHelper:=null");
                	// Nulling the helper makes later buy calls launch nothing and makes
                	// handleActivityResult return false.
                	mHelper = null;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
	                    Log.e(LOG_TAG, "setupIAB onIabSetupFinished (mHelper == null) mHelper=" + mHelper);
                	return;
                }
                // Without a tree the failure goes to analytics and no inventory query is made.
                if (Tree.getInstance() == null) {
                	String msg = "IABManager_GP.startSetup tree==null";
                	YandexAppMetrica.exception(msg, new Throwable());
                	return;
                }
                
                LOG_d(TAG, "Setup successful. Querying inventory.");
                // Query list is getAllSkus() followed by moreSkus; for example {a, b} plus [c]
                // gives [a, b, c].
                ArrayList<String> allSkus = new ArrayList<String>();
				String[] allSkusa = getAllSkus();
				for (int i = 0; i < allSkusa.length; i++) {
					allSkus.add(allSkusa[i]);
                    Log.i(LOG_TAG, "setupIAB allSkus.add(" + allSkusa[i] + ")");
				}
				if (moreSkus != null) allSkus.addAll(moreSkus);
				
                Log.d(LOG_TAG, "setupIAB onIabSetupFinished run queryInventoryAsync allSkus=" + allSkus);
				// If queryInventoryAsync throws IllegalStateException it is only printed, and the
				// inventory listener is not called for this setup.
				try {
					mHelper.queryInventoryAsync(true, allSkus, null, mGotInventoryListener);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
            }
        });
        Log.i(LOG_TAG, "setupIAB end");
    }

	/**
	 * Restoring re-runs the whole setup with the application context and passes allSkus as extra
	 * SKUs to query, so prices and owned items are read again.
	 */
	@Override
	public void restorePurchase(ArrayList<String> allSkus) {
        //Пересоздать инстанс - не самое красивое решение
		setupIAB(TheApp.getStaticApplicationContext(), allSkus);
    }
	
    /**
     * Needs a prior successful setup; with a null helper nothing is launched and no onPurchase is
     * sent, though the wait screen is still cleared.
     */
    public void buy(final Context context, final String sku) {
		LOG_d(LOG_TAG, "Buy in-app");

        // Every outcome reaches onPurchase: false when the helper is gone or the result failed,
        // with the text "null" as SKU when there is no purchase.
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                LOG_d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                if (mHelper == null) {
					if (mOnFinish != null) mOnFinish.onPurchase(IABManager_GP.this, (purchase != null) ? purchase.getSku(): "null", false);
					return;
				}

                if (result.isFailure()) {
                    complain(context, "Error purchasing: " + result);
					if (mOnFinish != null) mOnFinish.onPurchase(IABManager_GP.this, (purchase != null) ? purchase.getSku(): "null", false);
                    return;
                }

                LOG_d(LOG_TAG, "Purchase successful. SKU=[" + purchase.getSku() + "] Requested sku=[" + sku + "]");

				// Marks the SKU the store reports, which is logged above next to the requested
				// one.
				setBoughtNode(purchase.getSku());
				
				if (mOnFinish != null) mOnFinish.onPurchase(IABManager_GP.this, (purchase != null) ? purchase.getSku(): "null", true);

            }
        };
        LOG_d(LOG_TAG, "Purchase 1 SKU=[" + sku + "]");
        try {
            if (mHelper != null)
			{
				LOG_d(LOG_TAG, "Purchase 2 SKU=[" + sku + "]");
				// The context must be an Activity for this cast; 10001 is the request code later
				// handed to handleActivityResult.
				mHelper.launchPurchaseFlow((Activity) context, sku, 10001, mPurchaseFinishedListener);
				LOG_d(LOG_TAG, "Purchase 3 SKU=[" + sku + "]");
			}
			// Cleared right after launching, before the purchase listener runs.
			setWaitScreen(context, false);
        } catch (IllegalStateException e) {
			e.printStackTrace();
			// Retry the purchase later
			new Handler().postDelayed(new Runnable() {
				public void run() {
					buy(context, sku);
				}
			}, 2000);
		}
		
    }

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        LOG_e("IABManager_GP: AIB", "handleActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);

        // Returns false until setup has succeeded, leaving the result to the caller.
        if (mHelper == null) return false;

		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
