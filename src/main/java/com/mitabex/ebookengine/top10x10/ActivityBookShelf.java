/*
 * Shows the books of one bookshelf category, read from the BOOKS table rows stored by
 * BookShelfInfoStore for the current categoryID. The base class parses the incoming book and
 * creates the progresser before onCreate here builds the adapter, the header and the bulk-purchase
 * panel. ReloadKeeper swaps in a fresh cursor and recomputes that panel; it runs on creation, on
 * resume, after a bulk purchase and when a BookShelfDownloadFinish event arrives. Activity results
 * first go to a bulk-buy retry, then to the progresser, and last to the base class.
 */
package com.mitabex.ebookengine.top10x10;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.HeaderView;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoCursorAdapter;
import com.mitabex.ebookengine.bookinfo.BookInfoDBHelper;
import com.mitabex.ebookengine.bookinfo.BookShelfInfoStore;
import com.mitabex.ebookengine.eventbus.BookShelfDownloadFinish;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.mitabex.ebookengine.ui.AkuninButton;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.MiscText;
import com.squareup.otto.Subscribe;

public class ActivityBookShelf extends ActivityBookList {
    private static final String LOG_TAG = "ActivityBookShelf";
    /**
     * Resolved once when the class loads; the header falls back to it when the book has no small
     * cover.
     */
    private static int iconDef = TheApp.RM().get_drawable_bookshelf_category_icon();

    private View mFreePanel = null;
    private AkuninButton mBulkBuyButton = null;
    private TextView mBulkText = null;

    /**
     * Builds a filter for this category's bookshelf rows. For categoryID "abc" it yields
     * STORE="BookShelfInfoStore" AND CATEGORY_STR_ID="abc" AND ORDER_NUM>=0, so rows with a
     * negative order number never appear.
     */
    private String getWhere() {
        return "STORE=\"" + BookShelfInfoStore.class.getSimpleName() + "\"" + " AND CATEGORY_STR_ID=\"" + categoryID + "\"" +
                " AND " +
                "ORDER_NUM" + ">=0";
    }

    @Override
    protected Cursor createNewCursor() {
        SQLiteDatabase db = BookInfoDBHelper.getReadableDatabase(this).getDB();
        // Rows are sorted by category ID, then by ORDER_NUM.
        Cursor cc = db.query("BOOKS", BookInfo.getCursorColumns(),
                getWhere(), null, null, null, "CATEGORY_STR_ID" + "," + "ORDER_NUM");
        return cc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first; it sets bookInfo, categoryID and progresser, which
        // every step below reads.
        super.onCreate(savedInstanceState);

        setContentView(TheApp.RM().get_layout_activity_bookshelf());
        setUnderCoverView((ImageView) findViewById(TheApp.RM().get_id_bitmap_under_cover()));

        header = (HeaderView) findViewById(TheApp.RM().get_id_BookShelfheader());

        listView = (ListView) findViewById(TheApp.RM().get_id_bookShelfListView());

        // The adapter gets the same filter string that the cursor query uses.
        mAdapter = new BookInfoCursorAdapter(this, createNewCursor(), progresser, getWhere());

        listView.setAdapter(mAdapter);

        mFreePanel = findViewById(TheApp.RM().get_id_free_panel());
        if (mFreePanel != null) {
            fontToAllTextView(mFreePanel);
        }
        mBulkBuyButton = (AkuninButton) findViewById(TheApp.RM().get_id_btnBulkBuy());
        mBulkText = (TextView) findViewById(TheApp.RM().get_id_bulk_purchase_text());

        // Runs after the bulk views are looked up, because it calls UpdateUI, which reads them.
        ReloadKeeper();

        // A result of -1 means no cover was found, and iconDef is used instead.
        int icon = bookInfo.getCoverResIdOrDefault(this, CoverImageView.CoverType.SMALL);
        if (header != null) {
            header.setTitle(bookInfo.getCategory(categoryID).getTitle());
            if (icon != -1) header.setIcon(icon);
            else header.setIcon(iconDef);
        }

        UpdateUI();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row taps and the adapter's own clicks both pass this category as the parent
                // book, so the info screen gets its unbought count, with mayBeClosed set to true.
                onClickBook(ActivityBookShelf.this, progresser, bookInfo, mAdapter.getBookInfo(i), true);
            }
        });

        mAdapter.setOnClickListener(new BookInfoCursorAdapter.OnClickListener() {
            @Override
            public void OnClick(BookInfo info) {
                onClickBook(ActivityBookShelf.this, progresser, bookInfo, info, true);
            }
        });

        BusProvider.post(new UpdateStatusTextEvent(bookInfo.getTitle()));

        // Posted to the main looper, so the event goes out after onCreate and the current message
        // finish.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(false));
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        Log_debug.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // After finalize has cleared the progresser, all results are ignored.
        if (progresser == null)
            return;
        // IAB
        if (requestCode == 1 && resultCode == 2) {
            onClickBulkBuy(null);
        } else {
            // The progresser gets the result first; only results it does not consume reach
            // ActivityBookList.onActivityResult.
            if (!progresser.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log_debug.d(LOG_TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    @Subscribe
    public void onMetaInfoQueueState(MetaInfoQueueStateEvent event) {
        super.onMetaInfoQueueState(event);
    }

    @Subscribe
    public void onBookShelfDownloadFinish(BookShelfDownloadFinish event) {
        // Resets the stored shelf update counter to 0, shows the category title as progress text
        // and reloads the rows.
        new GeneralSettings().setBookShelfUpdateCount(0);
        BusProvider.post(new UpdateStatusProgressTextEvent(bookInfo.getCategory(categoryID).getTitle()));
        ReloadKeeper();
    }

    @Override
    protected View getMainView() {
        return findViewById(TheApp.RM().get_id_mainView());
    }

    public void onClickBulkBuy(View vwExample) {
        // With no network, a dialog is shown and nothing is bought; otherwise the purchase uses
        // this category's IAB SKU and reloads the list when done.
        if (!MiscNetwork.isNetworkConnected(this)) {
            NeedWifiDialog.show(this);
            return;
        }

        progresser.IAB_Buy(bookInfo, new Runnable() {
            @Override
            public void run() {
                ReloadKeeper();
            }
        }, bookInfo.getIAB_SKU(), false);
    }

    @Override
    protected void UpdateUI() {
        // In the paid version the panel is hidden once and the button reference is nulled, so this
        // and later calls skip the pricing block.
        if (TheApp.getInstance().isPaidVersion()) if (null != mBulkBuyButton) {
            mFreePanel.setVisibility(View.GONE);
            mBulkBuyButton = null;
        }
        if (mBulkBuyButton != null) {
            String strPrice = bookInfo.getPrice(BookInfo.BuyAt.IAB);
            // Until an IAB price string is known, the panel is left as it is.
            if (strPrice == null) return;
            String strCurrency = MiscText.extractCurrency(strPrice);

            float pSum = bookInfo.getSumPriceNumber(BookInfo.BuyAt.IAB);
            float pInapp = bookInfo.getPriceNumber(BookInfo.BuyAt.IAB);


            // The saving is the sum of single prices minus the bulk price, e.g. 10.5 − 7.0 gives
            // "3.50" (the decimal separator follows the default locale). It becomes "..." when
            // either number is 0; otherwise the currency goes after the amount when it equals
            // "руб" and before it for any other currency.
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


            int numBooks = bookInfo.getUnboughtBooksCount();

            final String OS = "" + numBooks;

            // Picks a string form from the last digits of the count: a tens digit of 1 (11, 12,
            // 114) uses the general form, a last digit of 2–4 (3, 23) uses the _234 form, a last
            // digit of 1 (1, 21) uses the _1 form, and others (5, 10) use the general form.
            if (OS.length() >= 2 && OS.charAt(OS.length() - 2) == '1')
                mBulkText.setText(getString(TheApp.RM().get_string_text_buy_all(), "" + numBooks, strSaving));
            else if (OS.charAt(OS.length() - 1) == '2' || OS.charAt(OS.length() - 1) == '3' || OS.charAt(OS.length() - 1) == '4') {
                mBulkText.setText(getString(TheApp.RM().get_string_text_buy_all_234(), "" + numBooks, strSaving));
            } else if (OS.charAt(OS.length() - 1) == '1') {
                mBulkText.setText(getString(TheApp.RM().get_string_text_buy_all_1(), "" + numBooks, strSaving));
            } else {
                mBulkText.setText(getString(TheApp.RM().get_string_text_buy_all(), "" + numBooks, strSaving));
            }

            // The panel is hidden when buying singly costs less than the bulk price, and shown
            // when the sum is equal or higher.
            if (pSum < pInapp) mFreePanel.setVisibility(View.GONE);
            else mFreePanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void ReloadKeeper() {
        mAdapter.changeCursor(createNewCursor());
        UpdateUI();
    }
}
