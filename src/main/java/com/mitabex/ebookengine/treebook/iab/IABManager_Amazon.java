/*
 * Carries out in-app billing through Amazon's PurchasingService. setupIAB registers a
 * MyPurchasingListener and asks the store for product data and purchase history. The answers
 * arrive asynchronously in that listener, which stores prices through setPrice, marks entitled
 * receipts bought through setBoughtNode, and tells mOnFinish through onUpdate or onPurchase. buy
 * only starts a purchase, whose outcome comes back in onPurchaseResponse. The SDK expects a
 * registered listener, so setupIAB or restorePurchase, which simply reruns it, must run before
 * buy.
 */
package com.mitabex.ebookengine.treebook.iab;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.mitabex.ebookengine.TheApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IABManager_Amazon extends IABManager
{
	private static final String TAG = "IABManager_Amazon: AIB";
	private static final String LOG_TAG = "IABManager_Amazon";

	/**
	 * Receives every PurchasingService response. It is an inner class so it can reach the outer
	 * instance's mOnFinish, setPrice and setBoughtNode.
	 */
	public class MyPurchasingListener implements PurchasingListener
	{
		@Override
		public void onProductDataResponse (final ProductDataResponse productDataResponse)
		{
			final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus ();
			LOG_e (TAG, "onProductDataResponse: RequestStatus (" + status + ")");
			switch (status)
			{
				case SUCCESSFUL:
					LOG_e (TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
					final Set <String> unavailableSkus = productDataResponse.getUnavailableSkus ();
					LOG_e (TAG, "onProductDataResponse: " + unavailableSkus.size () + " unavailable skus. unavailableSkus=" + unavailableSkus);
					final Map <String, Product> productData = productDataResponse.getProductData ();
					LOG_e (TAG, "enablePurchaseForSkus: productData=" + productData + " size=" + productData.size ());
					// Prices are stored only for the SKUs from getAllSkus (the whole book and
					// unbought nodes), so plural SKUs requested in setupIAB get no stored price.
					// The stored value is the store's formatted price string.
					for (String sku : getAllSkus ())
					{
						Product p = productData.get (sku);
						if (p != null)
							setPrice (sku, p.getPrice ());
					}
					// The listener is told only on success; FAILED and NOT_SUPPORTED below only
					// log.
					if (mOnFinish != null)
						mOnFinish.onUpdate (IABManager_Amazon.this);
					break;

				case FAILED:
					LOG_e (TAG, "onProductDataResponse: failed, should retry request");
					break;

				case NOT_SUPPORTED:
					LOG_e (TAG, "onProductDataResponse: NOT_SUPPORTED, should retry request");
					break;
				default:
					;
			}
		}

		/**
		 * Purchase Response Event Handler This is "callback" that will be triggered perform the next action based on the request status.
		 */
		@Override
		public void onPurchaseResponse (final PurchaseResponse purchaseResponse)
		{
			final String requestId = purchaseResponse.getRequestId ().toString ();
			final String userId = purchaseResponse.getUserData ().getUserId ();
			final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus ();
			LOG_e (TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
			// Without a receipt, the listener receives the literal string null as the SKU.
			String sku = "null";
			if (purchaseResponse != null && purchaseResponse.getReceipt () != null)
				sku = purchaseResponse.getReceipt ().getSku ();
			switch (status)
			{
				case SUCCESSFUL:
					// 1. Retrive the receipt from the purchase response
					final Receipt receipt = purchaseResponse.getReceipt ();
					LOG_e (TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON ());
					// 2. Handle the entitlement
					// 3. After handling entitlement, call PurchasingService.notifyFulfillment to update fulfillment status
					handleReceipt (purchaseResponse.getRequestId ().toString (), receipt, purchaseResponse.getUserData ());
					// Fulfillment is reported to the store only after handleReceipt has stored the
					// purchase locally.
					PurchasingService.notifyFulfillment (receipt.getReceiptId (), FulfillmentResult.FULFILLED);
					if (mOnFinish != null)
						mOnFinish.onPurchase (IABManager_Amazon.this, sku, true);
					break;

				// Handled like SUCCESSFUL, recording the receipt and reporting success, but
				// notifyFulfillment is not sent.
				case ALREADY_PURCHASED:
					Log.i (TAG, "onPurchaseResponse: already purchased, you should verify the subscription purchase on your side and make sure the purchase was granted to customer");
					handleReceipt (purchaseResponse.getRequestId ().toString (), purchaseResponse.getReceipt (), purchaseResponse.getUserData ());
					if (mOnFinish != null)
						mOnFinish.onPurchase (IABManager_Amazon.this, sku, true);
					break;
				case INVALID_SKU:
					// indicates that developer has specified an invalid sku in their request. onProductDataResponse should have disabled buy button
					// already.
					LOG_e (TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
					try
					{
						final Set <String> s = new HashSet <String> ();
						s.add (purchaseResponse.getReceipt ().getSku ());
					}
					catch (RuntimeException ex)
					{
					}

					// An invalid SKU reaches the listener as a failed purchase.
					if (mOnFinish != null)
						mOnFinish.onPurchase (IABManager_Amazon.this, sku, false);
					break;
				case FAILED:
					LOG_e (TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
					// FAILED and NOT_SUPPORTED both show a long toast and report failure to the
					// listener.
					showMessage ("Purchase failed!");
					if (mOnFinish != null)
						mOnFinish.onPurchase (IABManager_Amazon.this, sku, false);
					break;
				case NOT_SUPPORTED:
					LOG_e (TAG, "onPurchaseResponse: NOT_SUPPORTED so remove purchase request from local storage");
					showMessage ("Purchase NOT SUPPORTED!");
					if (mOnFinish != null)
						mOnFinish.onPurchase (IABManager_Amazon.this, sku, false);
					break;
				default:
					break;
			}
		}

		/**
		 * The PurchaseUpdatesResponse provides the purchase history for the user and other applicable information.
		 */
		@Override
		public void onPurchaseUpdatesResponse (final PurchaseUpdatesResponse purchaseUpdatesResponse)
		{
			LOG_e (TAG, "onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId () + ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getRequestStatus () + ") userId (" + purchaseUpdatesResponse.getUserData ().getUserId () + ")");
			final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus ();
			switch (status)
			{
				case SUCCESSFUL:
					LOG_e (TAG, "onPurchaseUpdatesResponse SUCCESSFUL 1");

					// Handle every receipt; request the next page if there are more
					LOG_e (TAG, "onPurchaseUpdatesResponse SUCCESSFUL 2");
					// Each receipt in this page goes through handleReceipt, so entitled purchases
					// already in the user's history become local bought flags.
					for (final Receipt r : purchaseUpdatesResponse.getReceipts ())
					{
						LOG_e (TAG, "onPurchaseUpdatesResponse SUCCESSFUL 3");
						handleReceipt (purchaseUpdatesResponse.getRequestId ().toString (), r, purchaseUpdatesResponse.getUserData ());
					}
					LOG_e (TAG, "onPurchaseUpdatesResponse SUCCESSFUL 4");
					if (purchaseUpdatesResponse.hasMore ())
					{
						LOG_e (TAG, "onPurchaseUpdatesResponse SUCCESSFUL 5");
						// Passing false asks for the page after the previous one. Its response
						// returns to this same method, so onUpdate below can fire once per page.
						PurchasingService.getPurchaseUpdates (false);
					}
					LOG_e (TAG, "onPurchaseUpdatesResponse SUCCESSFUL 6");
					if (mOnFinish != null)
						mOnFinish.onUpdate (IABManager_Amazon.this);
					LOG_e (TAG, "onPurchaseUpdatesResponse SUCCESSFUL 7");
					break;
				// Unlike product data, failed or unsupported history requests still call onUpdate,
				// so the listener hears back for every named status.
				case FAILED:
					LOG_e (TAG, "onPurchaseUpdatesResponse: failed, should retry request");
					if (mOnFinish != null)
						mOnFinish.onUpdate (IABManager_Amazon.this);
					break;
				case NOT_SUPPORTED:
					LOG_e (TAG, "onPurchaseUpdatesResponse: NOT_SUPPORTED, should retry request");
					if (mOnFinish != null)
						mOnFinish.onUpdate (IABManager_Amazon.this);
					break;
				default:
					break;
			}
		}

		/**
		 * The callback for the PurchasingService.getUserData.
		 */
		@Override
		public void onUserDataResponse (final UserDataResponse userDataResponse)
		{
			// Only logs the user id and marketplace; nothing is stored.
			LOG_e (TAG, "onUserDataResponse: requestId (" + userDataResponse.getRequestId () + ") userIdRequestStatus: " + userDataResponse.getRequestStatus () + ")");
			final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus ();
			switch (status)
			{
				case SUCCESSFUL:
					LOG_e (TAG, "onUserDataResponse: get user id (" + userDataResponse.getUserData ().getUserId () + ", marketplace (" + userDataResponse.getUserData ().getMarketplace () + ") ");
					break;
				case FAILED:
					LOG_e (TAG, "onUserDataResponse failed, status code is " + status);
					break;
				case NOT_SUPPORTED:
					LOG_e (TAG, "onUserDataResponse NOT_SUPPORTED, status code is " + status);
					break;
				default:
					break;
			}
		}
	}

	protected IABManager_Amazon ()
	{
		super ();
		LOG_e (TAG, "IABManager_Amazon()");
	}
	protected IABManager_Amazon (AnswerListener onFinish)
	{
		super (onFinish);
		LOG_e (TAG, "IABManager_Amazon(onFinish)");
	}
	@Override
	protected void setupIAB (Context context, ArrayList<String> plurals_sku_list)
	{
		LOG_e (TAG, "setupIAB begin");
		// Each call registers a new listener, using the application context rather than the
		// context passed in.
		PurchasingService.registerListener (TheApp.getInstance ().getApplicationContext (), new MyPurchasingListener ());
		// The set drops duplicates between the tree SKUs and plurals_sku_list, which may be null.
		final Set <String> sku_list = new HashSet <String> ();
		final String sku[] = getAllSkus ();
		for (int i = 0; i < sku.length; i++)
		{
			Log.i (LOG_TAG, "setupIAB sku=" + sku[i]);
			sku_list.add (sku[i]);
		}
		if (plurals_sku_list != null)
			sku_list.addAll (plurals_sku_list);
		// Request product data, then sync the local purchase state with the store
		PurchasingService.getProductData (sku_list);
		// true resets the cursor, asking for the full purchase history from the start.
		PurchasingService.getPurchaseUpdates (true);
		
		LOG_e (TAG, "setupIAB end");
	}
	
	
	@Override
	public void buy (Context context, String sku)
	{
		setWaitScreen (context, true);
		LOG_e (TAG, "onBuyMagazineClick: sku (" + sku + ")");
		// Returns at once with a request id; the result arrives later in onPurchaseResponse.
		final String requestId = PurchasingService.purchase (sku);
		LOG_e (TAG, "onBuyMagazineClick: requestId (" + requestId + ")");
	}

	
	@Override
	public boolean handleActivityResult (int requestCode, int resultCode, Intent data)
	{
		LOG_e (TAG, "handleActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);
		// Purchases here are reported through MyPurchasingListener rather than activity results,
		// so this always returns false.
		return false;
	}
	private boolean handleReceipt (final String requestId, final Receipt receipt, final UserData userData)
	{
		LOG_e (TAG, "handleReceipt receipt=" + receipt.getSku () + " receipt.getProductType()="+ receipt.getProductType ().name ());
		
		// Only ENTITLED receipts mark a SKU bought; consumable and subscription receipts are only
		// logged. The key uses the receipt SKU, so an entitled whole-book SKU makes isBoughtNode
		// true for every chapter.
		switch (receipt.getProductType ())
		{
		case CONSUMABLE:
			LOG_e (TAG, "handleReceipt CONSUMABLE: receipt=" + receipt.getSku ());
			break;
		case ENTITLED:
			LOG_e (TAG, "handleReceipt ENTITLED: receipt=" + receipt.getSku ());
			setBoughtNode (receipt.getSku ());
			break;
		case SUBSCRIPTION:
			LOG_e (TAG, "handleReceipt SUBSCRIPTION: receipt=" + receipt.getSku ());
			break;
		}
		// The result is false in every case, and the callers here ignore it.
		return false;
	}

	private void showMessage (String msg)
	{
		LOG_e (TAG, msg);
		// The toast uses the application context, so it needs no activity.
		Toast.makeText (TheApp.getStaticApplicationContext (), msg, Toast.LENGTH_LONG).show ();
	}

	@Override
	public void restorePurchase (ArrayList<String> plurals_sku_list)
	{
		LOG_e (TAG, "restorePurchase 1");
		setupIAB (TheApp.getStaticApplicationContext (), plurals_sku_list);
		LOG_e (TAG, "restorePurchase 2.5");
	}
}
