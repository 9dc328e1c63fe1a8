/*
 * Shows the top-level bookshelf list of rows stored under CATEGORY_STR_ID "bookshelf" and opens
 * ActivityBookShelf for the row tapped. A fresh start asks BookShelfInfoStore to update the shelf,
 * and the BookShelfDownloadFinish event then reloads the cursor and restores the status text. In
 * the free version a progresser is created for bulk in-app buying, and UpdateUI recomputes the
 * bulk price panel from the app-wide bulk price and the adapter's summed prices.
 */
package com.mitabex.ebookengine.top10x10;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoCursorAdapter;
import com.mitabex.ebookengine.bookinfo.BookInfoDBHelper;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.bookinfo.BookShelfInfoStore;
import com.mitabex.ebookengine.eventbus.BookShelfDownloadFinish;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.mitabex.ebookengine.ui.AkuninButton;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.MiscText;
import com.squareup.otto.Subscribe;

public class ActivityBookShelfCategory extends ActivityCategoryList {
    final static private String LOG_TAG = "ActivityBookShelfCategory";


    /**
     * A fixed filter on the shelf's root category; unlike ActivityBookShelf it has no ORDER_NUM
     * condition.
     */
    final static private String where = "STORE=\"" + BookShelfInfoStore.class.getSimpleName() + "\"" + " AND " + "CATEGORY_STR_ID=\"bookshelf\"";

    private View mFreePanel = null;
    private AkuninButton mBulkBuyButton = null;
    private TextView mBulkText = null;
    /**
     * Created only in the free version; in the paid version it stays null and the adapter receives
     * null.
     */
    protected BookInfoProgresser progresser = null;

    private Cursor createNewCursor() {
        SQLiteDatabase db = BookInfoDBHelper.getReadableDatabase(this).getDB();
        Cursor cc = db.query("BOOKS", BookInfo.getCursorColumns(),
                where, null, null, null, "CATEGORY_STR_ID" + "," + "ORDER_NUM");
        return cc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(TheApp.RM().get_layout_activity_bookshelfcat());

        listView = (ListView) findViewById(TheApp.RM().get_id_bookShelfListView());

        mFreePanel = findViewById(TheApp.RM().get_id_free_panel());
        if (mFreePanel != null) {
            fontToAllTextView(mFreePanel);
        }
        mBulkBuyButton = (AkuninButton) findViewById(TheApp.RM().get_id_btnBulkBuy());
        mBulkText = (TextView) findViewById(TheApp.RM().get_id_bulk_purchase_text());

        // Only the free version needs a progresser, for bulk purchases and IAB setup.
        if (TheApp.getInstance().isFreeVersion()) {
            progresser = new BookInfoProgresser(this);
        }

        mAdapter = new BookInfoCursorAdapter(this, createNewCursor(), progresser, where);

        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ActivityBookShelfCategory.this, ActivityBookShelf.class);

                // The tapped row travels as JSON under "bookInfo", which ActivityBookList.onCreate
                // parses.
                intent.putExtra("bookInfo", mAdapter.getBookInfo(position).saveToJSONObject().toString());
                startActivity(intent);
            }
        });


        // Runs only on a fresh start, not on recreation from saved state; the update reports
        // completion through BookShelfDownloadFinish.
        if (savedInstanceState == null) {
            BusProvider.post(new UpdateStatusProgressTextEvent(getResources().getString(TheApp.RM().get_string_strBookShelfUpdating())));
            BookShelfInfoStore.update(this);
        }

        UpdateUI();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(false));
            }
        });
    }

    /**
     * Releases only the progresser and clears the reference.
     */
    @Override
    public void finalize() {
        if (progresser != null) progresser.finalize();
        progresser = null;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Redraws rows so state changed on deeper screens shows on return.
        mAdapter.notifyDataSetChanged();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The status bar shows the shelf description after the current message finishes.
                BusProvider.post(new UpdateStatusTextEvent(getString(TheApp.RM().get_string_txtBookShelfCategoryDesc())));
            }
        });

        if (TheApp.getInstance().isFreeVersion()) {
            // IAB setup with no book; when it finishes, the price panel is recomputed.
            progresser.setupIAB(ActivityBookShelfCategory.this, null, new Runnable() {
                @Override
                public void run() {
                    UpdateUI();
                }
            });
        }
    }

    @Subscribe
    public void onBookShelfDownloadFinish(BookShelfDownloadFinish event) {
        // Swaps in a fresh cursor and resets the stored update counter to 0.
        mAdapter.changeCursor(createNewCursor());
        new GeneralSettings().setBookShelfUpdateCount(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The shelf description replaces the status text 5000 ms after the update
                // finishes.
                BusProvider.post(new UpdateStatusTextEvent(getString(TheApp.RM().get_string_txtBookShelfCategoryDesc())));
            }
        }, 5000);
        UpdateUI();
    }

    public void onClickBulkBuy(View vwExample) {
        if (!MiscNetwork.isNetworkConnected(this)) {
            NeedWifiDialog.show(this);
            return;
        }

        // Buys the app-wide bulk SKU with no particular book, then recomputes the panel.
        progresser.IAB_Buy(null, new Runnable() {
            @Override
            public void run() {
                UpdateUI();
            }
        }, TheApp.RM().getBulkSku(), false);
    }

    protected void UpdateUI() {
        if (TheApp.getInstance().isPaidVersion()) if (null != mBulkBuyButton) {
            mFreePanel.setVisibility(View.GONE);
            mBulkBuyButton = null;
        }
        if (mBulkBuyButton != null) {
            String strPrice = TheApp.getInstance().getBulkPrice();
            String strCurrency = MiscText.extractCurrency(strPrice);

            // pSum is the adapter's sum of prices from the database, and pInapp is the app's bulk
            // price; e.g. 12.0 and 9.5 give a saving of "2.50".
            float pSum = mAdapter.getSumPriceNumber(BookInfoDBHelper.getReadableDatabase(this));
            float pInapp = TheApp.getInstance().getBulkPriceNumber();


            String strSaving = "" + String.format("%.02f", pSum - pInapp);
            if (pSum == 0 || pInapp == 0) {
                strSaving = "...";
            } else {
                if (strCurrency != null) {
                    if ((strCurrency).equals("руб")) {
                        strSaving += strCurrency;
                    } else {
                        strSaving = strCurrency + strSaving;
                    }
                }
            }

            mBulkBuyButton.setText(getString(TheApp.RM().get_string_btn_buy_all()) + (strPrice == null ? "" : " " + strPrice));
            // A single string form is used here, filled only with the saving and with no
            // count-based choice.
            mBulkText.setText(getString(TheApp.RM().get_string_text_buy_all_all(), strSaving));

            if (pSum < pInapp) mFreePanel.setVisibility(View.GONE);
            else mFreePanel.setVisibility(View.VISIBLE);
        }
    }
}
