/*
 * Keeps a single shared bookshelf catalogue and refreshes it in the background. update() starts a
 * BookShelfUpdater, which is limited to one start per ten minutes. The updater loads the shared
 * instance from the database and passes it to the base updater to download and merge. When it
 * finishes, it posts progress and status events, calls checkBulkPurchase, refreshes the reading
 * history and tells the home and history screens to redraw. checkBulkPurchase runs on its own: it
 * sets up in-app billing, queries the inventory and then records the bulk price and whether the
 * bulk product is owned.
 */
package com.mitabex.ebookengine.bookinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BookShelfDownloadFinish;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.UpdateCounters;
import com.mitabex.ebookengine.eventbus.UpdateHistoryEvent;
import com.mitabex.ebookengine.eventbus.UpdateHomeEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusImageEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.utils.Log_debug;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class BookShelfInfoStore extends BookInfoStore {
	public static final String ROOT_ID = "bookshelf";
    private static final String LOG_TAG = "BookShelfInfoStore";
  
	/**
	 * Created lazily by getInstance with no locking, so it must be called from a single thread.
	 */
	private static BookShelfInfoStore	instance	= null;
	
	protected BookShelfInfoStore(){
	}
	
	public static BookShelfInfoStore getInstance(){
		if(instance == null){
			instance = new BookShelfInfoStore();
		}
		return instance;
	}
	
    @Override
    protected String getAssetsFilename() {
        return TheApp.RM().get_string_BookShelfAssetFilename ();
    }		
    
    @Override
    public String getStoreType(){
    	return BookShelfInfoStore.class.getSimpleName();
    }		

	@Override
	public LitresQuery.LitresBuyType getLitresBuyType() {
		return LitresQuery.LitresBuyType.Content;
	}
	
    public static void update(Context context) {
    	// Returns silently when updates are off globally or when no bookshelf asset is set up.
    	if(TheApp.isAllUpdatesDisabled()) return;
    	if(TheApp.RM().get_string_BookShelfAssetFilename () != null) {
        	new BookShelfUpdater(context).execute(new BookInfoStore[0]);
    	}
    }
    
    // AsyncTask
    private static class BookShelfUpdater extends BookInfoUpdater {
    	/**
    	 * Holds the time, in epoch milliseconds, before which a new update is refused. It starts
    	 * at -1, so the first update always runs.
    	 */
    	private static long isRunning = -1;

		protected BookShelfUpdater(Context context) {
			super(context);
		}
	
		@Override
		protected Boolean doInBackground(BookInfoStore... params) {
		Date date = new Date();
		// skip the update if another one was started less than 10 minutes ago
		if(isRunning<=date.getTime()){
			isRunning = date.getTime()+600000l;
          // Reloads the shared singleton from the database so the base updater merges into current
          // data and not into an empty store.
          BookInfoStore store = getInstance().LoadFromDB(this.context);
       	  return super.doInBackground(new BookInfoStore[]{store});
		}
		else{
			// Returning false still leads to onPostExecute, which then skips the success events
			// but still runs the billing check and the refresh events.
			return false;
		}
		}
		
		@Override
		protected void onPostExecute(Boolean updateOK) {
			super.onPostExecute(updateOK);
	        if (updateOK) {
				BusProvider.post(new UpdateCounters());				
				BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtBookShelfFinish ())));
				// The Handler is created in onPostExecute, which runs on the main thread, so the
				// delayed logo swap also runs there, three seconds after the finish text is shown.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Bitmap ebooksLogo = BitmapFactory.decodeResource(BookShelfUpdater.this.context.getResources(), TheApp.RM().get_drawable_mitabex());
						BusProvider.post(new UpdateStatusImageEvent(ebooksLogo));
					}
				}, 3000);
			}
			// The billing check starts here but finishes later, so the events below are posted
			// before the bulk purchase state is known.
			getInstance().checkBulkPurchase();
			new ReadingHistory().updateItemsByStore();
			
			BusProvider.post(new BookShelfDownloadFinish());
			BusProvider.post(new UpdateHomeEvent());
			BusProvider.post(new UpdateHistoryEvent());
    	}
    	
    	@Override
    	public void  onProgressUpdate(Integer... progress) {
			// Turns the percent into status text, for example a progress of 42 becomes the
			// bookshelf percent string plus " 42%".
			BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtBookShelfPercent ()) + " " + progress[0] + "%" ));
    	}
    }

    @Override
    protected String getUpdateFileName() {
    	return TheApp.RM().get_string_urlBookShelfJsonFile ();
    }

	@Override
	public BookInfoStore getAnotherInstance(Context context) {
		// Unlike getInstance, this builds a new, separate store filled from the database and
		// leaves the singleton unchanged.
		BookShelfInfoStore bookShelf = new BookShelfInfoStore();
		bookShelf.LoadFromDB(context);
		return bookShelf;
	}
	    	
	@Override
	protected void saveCounter(int newCounter) {
		new GeneralSettings().setBookShelfUpdateCount(newCounter);
	}	

	@Override
	public BookInfo.BookInfoType getDefaultBookInfoType() { return BookInfo.BookInfoType.TOP10X10; }

	/**
	 * Nothing happens without a Google public key. That key is also the precondition for the other
	 * store.
	 */
	public void checkBulkPurchase() {
		String base64EncodedPublicKey = TheApp.getInstance().get_base64EncodedPublicKey();
		if (base64EncodedPublicKey == null) {
			return;
		}
		final String yandexPublicKey = TheApp.getInstance().get_YANDEX_PUBLIC_KEY();
		Log_debug.d(LOG_TAG, "Creating IAB helper.");
		Map<String, String> map = new HashMap<>();
		// Only the store chosen by TheApp.IAB_STORE gets a key, so the helper is offered just one
		// store. For any other store type the map stays empty.
		if(TheApp.IAB_STORE == TheApp.StoreType.Google) {
			map.put("com.google.play", base64EncodedPublicKey);
		}
		if(TheApp.IAB_STORE == TheApp.StoreType.Yandex) {
			map.put("com.yandex.store", yandexPublicKey);
		}

		Log_debug.d(LOG_TAG, "Creating IAB helper.");
		final OpenIabHelper helper = new OpenIabHelper(TheApp.getContext(), map);
		final IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log_debug.d(LOG_TAG, "Query inventory finished.");

				if (inventory == null) {
					TheApp.complain(TheApp.getContext(), "Failed to query inventory: " + result);
					return;
				}

				Log_debug.d(LOG_TAG, "Query inventory was successful.");

				// Every in-app purchase in the inventory is processed first, and then the bulk
				// product is handled on its own.
				BookShelfInfoStore.this.checkAllIAP(inventory);

				
				String bulkSku = TheApp.RM().getBulkSku();
				
				// Both lookups may return null when the bulk SKU was not in the query or is not
				// owned.
				Purchase bulkPurchase = inventory.getPurchase(bulkSku);
				SkuDetails details = inventory.getSkuDetails(bulkSku);
				
				// update the bulk price
  				if(details != null) 
  					TheApp.getInstance().setBulkPrice(details.getPrice());
  				
  				// enable bulk purchase 
				if (bulkPurchase != null && TheApp.verifyDeveloperPayload(bulkPurchase)) {
  					// The purchase counts only when its developer payload passes verification, so
  					// an owned bulk SKU that fails the check leaves the flag unchanged.
  					TheApp.getInstance().setBulkPurchaceTrue();
  				}
				
				Log_debug.d(LOG_TAG, "Initial inventory query finished; enabling main UI.");
			}
		};

		Log_debug.d(LOG_TAG, "Starting setup.");
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log_debug.d(LOG_TAG, "Setup finished.");

				if (!result.isSuccess()) {
					TheApp.complain(TheApp.getContext(), "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (helper == null) return;

				Log_debug.d(LOG_TAG, "Setup successful. Querying inventory.");
				boolean moreItems = true;
				ArrayList<String> productList = new ArrayList<String>();
				
				// The bulk SKU goes first, then every other SKU the store knows, so one inventory
				// query covers both the bulk product and the single purchases.
				productList.add(TheApp.RM().getBulkSku());
				addAllSkus(productList);
				try {
					// The helper may throw IllegalStateException, for example while another
					// operation is still running. The exception is only printed, so the inventory
					// listener is never called and the bulk state stays as it was.
					helper.queryInventoryAsync(moreItems, productList, mGotInventoryListener);
				} catch(IllegalStateException e) {
					e .printStackTrace();
				}
			}

		});
	}

	@Override
	public String getRootID() {
		return ROOT_ID;
	}

}
