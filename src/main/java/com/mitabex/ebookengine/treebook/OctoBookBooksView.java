/*
 * Shows the store's category list as a grid tab whose cells switch between three states: a running
 * download, a downloaded book with reading progress and a delete control, and a load or buy
 * button. ReloadKeeper builds an Item array from a fresh OctoBooksInfoStore and binds it through
 * GridAdapter. getView records each ViewHolder against its book's hash code in mViewHolders, so
 * progress callbacks from the BookInfoProgresser can update visible cells directly. registerOnBus
 * wires the init, progress and finish listeners and rebuilds the list; unregisterOnBus closes the
 * progresser. Finish and queue-empty events drop cached covers, then call notifyDataSetChanged so
 * every cell rebinds.
 */
package com.mitabex.ebookengine.treebook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitabex.ebookengine.ActivityBookInfo;
import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.bookinfo.OctoBooksInfoStore;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.paged_activity.PagedTabContent;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.mitabex.ebookengine.utils.MiscText;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OctoBookBooksView extends PagedTabContent {

  private static final String                                 LOG_TAG             = "OctoBookBooksView";

  private GridView                                            mGridView;
  private GridAdapter                                         mAdapter;
  /**
   * Indexed by grid position: the item click listener and the btnBuy tags both index into it, so
   * it is rebuilt together with the adapter in ReloadKeeper.
   */
  private Item[]                                              mItems;

  /**
   * Created in the constructor and set to null by finalize.
   */
  protected BookInfoProgresser                                progresser          = null;
  protected OctoBooksInfoStore                                bookInfoStore;

  /**
   * A single shared instance, so the same listener can be attached again after init, after a
   * purchase starts, and on every registerOnBus.
   */
  private BookInfoProgresser.OnProgressListener               onProgressListener  = new BookInfoProgresser.OnProgressListener() {
    @Override
    public void onProgress(final BookInfo _bookInfo, long _size, long _totalSize, int _procentDownloaded) {
      setProgress(_bookInfo, _procentDownloaded);
    };
  };

  /**
   * The button's tag holds the grid position set in getView, which selects the book in mItems; the
   * click then follows the same decision as a cell tap.
   */
  private View.OnClickListener                                onButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final BookInfo _bookInfo;
      _bookInfo = mItems[((Integer) v.getTag()).intValue()].bookInfo;
      onClickButton(_bookInfo);
    }
  };

  /**
   * Holds the decoded bitmaps for one book. getView fills cover and picture lazily; reloadCovers
   * and finalize recycle them.
   */
  private static class Item {
    public BookInfo  bookInfo;
    public Bitmap    cover;
    public Bitmap    picture;

    public Item(BookInfo _pBookInfo) {
      bookInfo = _pBookInfo;
    }
  }

  /**
   * Maps each live ViewHolder to the hash code of the book it was last bound to. getView puts the
   * same holder key again on reuse, so a holder maps to one book at a time. The map is cleared
   * before full rebinds.
   */
  private HashMap<ViewHolder, Integer>     mViewHolders = new HashMap<ViewHolder, Integer>();

  public OctoBookBooksView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Inflates the tab layout into this view itself, so the findViewById call below finds the
    // grid.
    View.inflate(context, TheApp.RM().get_layout_content_octobooks_view(), this);

    // The progresser must exist before ReloadKeeper binds the adapter, because getView queries it
    // for download state.
    progresser     = new BookInfoProgresser(getContext());
    mGridView      = (GridView) findViewById(TheApp.RM().get_id_grid());

    ReloadKeeper();

    // A cell tap and its button share onClickButton: it stops an active download, opens a
    // downloaded book, or shows the info screen.
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView< ? > parent, View clickedView
                              , int position, long id) {
          final BookInfo _bookInfo;

          _bookInfo = mItems[position].bookInfo;

          OctoBookBooksView.this.onClickButton(_bookInfo);
        }
      });
  }
  /**
   * Creates a fresh store and a new Item array, so covers decoded for earlier items are not
   * carried over. Both the constructor and each registerOnBus call this method.
   */
  protected void ReloadKeeper() {
    bookInfoStore = new OctoBooksInfoStore();
    ArrayList<BookInfo> _root = bookInfoStore.getCategoryList();

    mItems = new Item[_root.size()];

    for (int i = 0; i < _root.size(); i += 1) {
      mItems[i] = new Item(_root.get(i));
    }

    mAdapter  = new GridAdapter(getContext(), TheApp.RM().get_layout_content_books_grid_item(), mItems);
    mGridView.setAdapter(mAdapter);
  }

  /**
   * Releases the progresser and the store, recycles every cached cover and picture, then asks for
   * a collection pass; onDestroy calls it.
   */
  @Override
  public void finalize() {
    if (progresser != null) {
      progresser.finalize();
    }
    progresser = null;

    if (bookInfoStore != null) {
      bookInfoStore.finalize();
    }
    bookInfoStore = null;

    for (int i = 0; i < mItems.length; i += 1) {
      if (mItems[i].cover != null) {
        MiscDraw.recycleBitmap(mItems[i].cover);
      }
      if (mItems[i].picture != null) {
        MiscDraw.recycleBitmap(mItems[i].picture);
      }
    }
    MemoryUtils.gcOnClose();
  }

  /**
   * The order of checks matters. An active download is cancelled first, even if the book also
   * reports as downloaded; only then is a downloaded file opened. In every other case the info
   * screen opens, whether the book is paid or not.
   */
  private void onClickButton(BookInfo _bookInfo) {
    if (progresser != null && progresser.isNowDownloading(_bookInfo)) {
      progresser.stopDownloading(_bookInfo);
    } else if (_bookInfo.isDownloaded()) {
      EntityMan.launch((Activity) getContext(), _bookInfo.getLocalFilename());
    } else if (_bookInfo.isPaid()) {
      ActivityBookInfo.show((Activity) getContext(), _bookInfo, false);
    } else {
      ActivityBookInfo.show((Activity) getContext(), _bookInfo, false);
    }
  }

  /**
   * Recycles and nulls each item's cover, so the next getView decodes it again from the book file
   * or a resource; pictures are kept. Callers follow this with notifyDataSetChanged to trigger
   * that rebind.
   */
  private void reloadCovers() {
    for (int i = 0; i < mAdapter.getCount(); i += 1) {
      Item _item;

      _item = mAdapter.getItem(i);

      if (_item != null) {
        if (_item.cover != null) {
          MiscDraw.recycleBitmap(_item.cover);
        }
        _item.cover = null;
      }
    }
  }

  /**
   * Books that are not in this store are ignored. Cells are matched by the BookInfo hash code, and
   * the loop checks every entry, so all holders bound to the same book are updated.
   */
  public void setProgress(BookInfo _bookInfo, int _percentage) {
    if (bookInfoStore.isMyBook(_bookInfo)) {
      final int  _hashCode;
      _hashCode = _bookInfo.hashCode();

      for (Map.Entry<OctoBookBooksView.ViewHolder, Integer> _viewHolder : mViewHolders.entrySet()) {
        final Integer _id;
        _id = _viewHolder.getValue();
        if (_id.intValue() == _hashCode) {
          updateProgress(_viewHolder.getKey(), _bookInfo, _percentage);
        }
      }
    }
  }

  /**
   * Switches a cell to download mode. The bar's maximum is reset to 100 because getView may have
   * set it to a book's page range; for example, 42 percent puts the bar at position 42 of 100. The
   * buy button becomes Cancel, and its click stops the download through onClickButton.
   */
  private void updateProgress(ViewHolder _holder, BookInfo _bookInfo, int _percentage) {
    if (_holder.picture != null) {
      _holder.picture.setVisibility(View.GONE);
    }
    if (_holder.pattern2 != null) {
      _holder.pattern2.setVisibility(View.GONE);
    }
    if (_holder.categoryTitle != null) {
      _holder.categoryTitle.setVisibility(View.GONE);
    }
    _holder.progress.setMaxPosition(100);
    _holder.progress.setPosition(_percentage);
    _holder.progress.setVisibility(View.VISIBLE);
    _holder.progress.invalidate();

    _holder.progrDescr.setText(progresser.getProgressShortText(_bookInfo));
    _holder.progrDescr.setVisibility(View.VISIBLE);
    _holder.btnBuy.setVisibility(View.VISIBLE);
    _holder.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnCancel());
    _holder.btnBuy.setOnClickListener(onButtonClickListener);
  }

  @Override
  public void registerOnBus(ScopedBus _bus) {
    Log_debug.e(LOG_TAG, "registerOnBus");
    _bus.register(this);
    // The progresser is resumed before listeners are attached, undoing the close done in
    // unregisterOnBus.
    progresser.Resume();
    // After init, a download that is still running gets the progress listener again. If the store
    // has IAB, setupIAB runs, and its callback clears the holder map and rebinds so the buttons
    // reflect purchase state.
    progresser.setOnInitListener(new BookInfoProgresser.OnInitListener() {
      @Override
      public void onInit() {
        if (progresser.isNowDownloading()) {
          progresser.setOnProgressListener(onProgressListener);
        }
        if (bookInfoStore.isIABpresent()) {
          progresser.setupIAB(getContext(), bookInfoStore.toBookInfo(), new Runnable() {
            @Override
            public void run() {
              mViewHolders.clear();
              mAdapter.notifyDataSetChanged();
            }
          });
        }
      }
    });
    // Only this store's books are handled. On success, cached covers are dropped so the new file's
    // cover gets extracted, and the filename is stored in the BookInfo. On failure, a non-null
    // message is shown as a toast. Either way the holders are cleared and the grid rebinds.
    progresser.setOnFinishListener(new BookInfoProgresser.OnFinishListener() {
      @Override
      public void onFinish(BookInfo _bookInfo, String _filename, boolean _success, String _message, boolean _canceled) {
        if (bookInfoStore.isMyBook(_bookInfo)) {
          if (_success) {
            reloadCovers();

            _bookInfo.setLocalFilename(_filename);
          } else if (_message != null) {
            Toast.makeText(getContext(), _message, Toast.LENGTH_LONG).show();
          }
          mViewHolders.clear();
          mAdapter.notifyDataSetChanged();
        }
      }
    });
    progresser.setOnProgressListener(onProgressListener);

    // The store and items are rebuilt on every registration, so each start reads the category list
    // again.
    ReloadKeeper();
  }

  /**
   * Counterpart of registerOnBus: it stops bus delivery and closes the progresser, which the next
   * registerOnBus resumes.
   */
  @Override
  public void unregisterOnBus(ScopedBus _bus) {
    Log_debug.e(LOG_TAG, "unregisterOnBus");
    _bus.unregister(this);
    progresser.close();
  }

  @Override
  public void onDestroy() {
    finalize();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only request code 1 is handled. Its result carries the book as JSON under "bookInfo", plus
    // "BuyAt" and "sku" extras.
    switch (requestCode) {
      case 1:

        if (resultCode == Activity.RESULT_OK) {
          final BookInfo _bookInfo;

          try {
            // Unparseable JSON ends the handling after printing the stack trace.
            _bookInfo = new BookInfo(new JSONObject(data.getExtras().getString("bookInfo")));
          } catch (JSONException e) {
            e.printStackTrace();
            return;
          }
          if (bookInfoStore.isMyBook(_bookInfo)) {
            BookInfo.BuyAt   _buyAt;
            String           _sku;

            // The BuyAt extra must name an enum constant; valueOf throws otherwise.
            _buyAt = BookInfo.BuyAt.valueOf(data.getExtras().getString("BuyAt"));
            _sku   = data.getExtras().getString("sku");

            // The last argument is true only when a sku was supplied.
            progresser.buyBook(_buyAt, _bookInfo, _sku, _sku == null ? false : true);
            // Attaches the progress listener again so the purchase's download updates the grid.
            progresser.setOnProgressListener(onProgressListener);
          }
        }
        break;
    }
  }

  protected EntityInfoExtractor mEntityInfoExtractor = null;

  /**
   * Reuses one extractor across getView calls and retargets it with update instead of allocating
   * one per cell; it always requests WhatInfo.ALL.
   */
  protected EntityInfoExtractor createEntityInfoExtractor(eFile _file) {
    final EntityInfoExtractor.WhatInfo _whatInfo;

    _whatInfo = EntityInfoExtractor.WhatInfo.ALL;
    if (mEntityInfoExtractor == null) {
      mEntityInfoExtractor = new EntityInfoExtractor(_file, _whatInfo);
    } else {
      mEntityInfoExtractor.update(_file, _whatInfo);
    }
    return mEntityInfoExtractor;
  }

  /**
   * Reloads covers once the meta info queue becomes empty.
   *
   * @param e new state of queue
   */
  @Subscribe
  public void onMetaInfoQueueState(MetaInfoQueueStateEvent e) {
    // Only the EMPTY state triggers a rebind. Covers are dropped first so that getView extracts
    // them again from the book files.
    if (e.getState() == MetaInfoQueueStateEvent.MetaInfoQueueState.EMPTY) {
      Log_debug.d(LOG_TAG, "onMetaInfoQueueState");
      reloadCovers();
      mAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Cached child views of one grid cell. The picture, pattern1, pattern2, title and categoryTitle
   * fields stay null when the resource manager reports -1 for their ids, so every use checks for
   * null.
   */
  private static class ViewHolder {
    public ProgressWidget  progress;
    public ImageView       picture;
    public View            pattern1;
    public View            pattern2;
    public ImageView       cover;
    public TextView        progrDescr;
    public TextView        title;
    public TextView        categoryTitle;
    public TextView        btnBuy;
  }

  private class GridAdapter extends ArrayAdapter<Item> {

    public GridAdapter(Context context, int resource, Item[] objects) {
      super(context, resource, objects);
    }

    /**
     * Draws dashed lines only between cells, and only on API 11 or later: the top row loses its
     * horizontal line and the last column its vertical one. Example with 3 columns: position 2 is
     * in the top row (2 < 3) and ends a row ((2+1) % 3 == 0), so both lines are hidden; position 4
     * shows both (4 >= 3, 5 % 3 == 2).
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showHideBorders(int position, View view) {
      if (TheApp.isAPI11OrLater()) {
        int _numCols = mGridView.getNumColumns();

        if (position < _numCols) {
          // hide hor line for top row
          view.findViewById(TheApp.RM().get_id_dashline_hor()).setVisibility(View.GONE);
        } else {
          // show hor line for the rest of items
          view.findViewById(TheApp.RM().get_id_dashline_hor()).setVisibility(View.VISIBLE);
        }

        if ((position + 1) % _numCols == 0) {
          // hide vertical line if it's the last item in the row
          view.findViewById(TheApp.RM().get_id_dashline_vert()).setVisibility(View.GONE);
        } else {
          // show vertical line after all items except the last one
          view.findViewById(TheApp.RM().get_id_dashline_vert()).setVisibility(View.VISIBLE);
        }
      }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      ViewHolder    _holder;

      // A recycled view without a tag keeps its layout but still gets a new holder below.
      if (view != null && view.getTag() != null) {
        _holder = (ViewHolder) view.getTag();
      } else {
        _holder = null;
      }
      if (view == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(TheApp.RM().get_layout_octobook_books_grid_item(), parent, false);
      }
      if (_holder == null) {
        _holder = new ViewHolder();
        _holder.progress = (ProgressWidget) view.findViewById(TheApp.RM().get_id_progress());
        _holder.progress.setMaxPosition(100);

        // An id of -1 marks a view the current resource set lacks; the matching holder field stays
        // null.
        if (TheApp.RM().get_id_picture() != -1) {
          _holder.picture = (ImageView)  view.findViewById(TheApp.RM().get_id_picture());
        }
        if (TheApp.RM().get_id_pattern1() != -1) {
          _holder.pattern1 = (View) view.findViewById(TheApp.RM().get_id_pattern1());
        }
        if (TheApp.RM().get_id_pattern2() != -1) {
          _holder.pattern2 = (View) view.findViewById(TheApp.RM().get_id_pattern2());
        }
        _holder.cover                                           = (ImageView) view.findViewById(TheApp.RM().get_id_cover_page());
        _holder.progrDescr = (TextView)  view.findViewById(TheApp.RM().get_id_progress_description());
        _holder.btnBuy                                          = (TextView)   view.findViewById(TheApp.RM().get_id_btnBuy());
        if (TheApp.RM().get_id_title() != -1) {
          _holder.title                                        = (TextView)   view.findViewById(TheApp.RM().get_id_title());
        }
        if (TheApp.RM().get_id_ContentCategoryTitle() != -1) {
          _holder.categoryTitle                                        = (TextView)   view.findViewById(TheApp.RM().get_id_ContentCategoryTitle());
        }

        // The tag stores the holder, so later reuse skips the lookups and the font setup.
        view.setTag(_holder);

        EbrActivity.fontToAllTextView(view);
      }
      showHideBorders(position, view);

      final Item     _item;
      _item = (Item) getItem(position);

      final int      _hashCode;
      _hashCode = _item.bookInfo.hashCode();

      // Putting the holder again replaces its previous book, so a reused cell stops receiving the
      // old book's progress.
      mViewHolders.put(_holder, _hashCode);

      final boolean _isLoaded;
      // True while the book is downloading; the cell then shows that download's current progress.
      _isLoaded = progresser.isNowDownloading(_item.bookInfo);

      // This position tag is read by onButtonClickListener.
      _holder.btnBuy.setTag(position);
      final ImageView _delete = (ImageView) view.findViewById(TheApp.RM().get_id_book_delete());
      // The delete icon starts hidden and is shown only for a downloaded book with no running
      // download.
      _delete.setVisibility(View.GONE);
      if (_isLoaded) {
        updateProgress(_holder, _item.bookInfo, progresser.getProgress(_item.bookInfo));
      } else {
        if (_holder.picture != null) {
          _holder.picture.setVisibility(View.VISIBLE);
        }
        if (_holder.pattern1 != null) {
          _holder.pattern1.setVisibility(View.VISIBLE);
        }
        if (_holder.pattern2 != null) {
          _holder.pattern2.setVisibility(View.VISIBLE);
        }
        if (_holder.categoryTitle != null) {
          _holder.categoryTitle.setVisibility(View.VISIBLE);
        }
        _holder.progress.setVisibility(View.GONE);
        _holder.progrDescr.setVisibility(View.GONE);
        if (_item.bookInfo.isDownloaded()) {
          _holder.btnBuy.setVisibility(View.GONE);

          _delete.setVisibility(View.VISIBLE);

          _delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View _v) {

              // Deletion asks for confirmation first. On OK, it removes the reading-history
              // entries for the book's paths, deletes the file or directory, and rebinds the grid.
              Message.ShowMessage(getContext(),
                 TheApp.RM().get_string_book_delete_title()
                  , TheApp.RM().get_string_book_delete_msg()
                  , TheApp.RM().get_string_txtOk()
                  , TheApp.RM().get_string_txtCancel()
                  , new Runnable() {

                      @Override
                      public void run() {
                        File       _fileTmp
                                         = new File(_item.bookInfo.getLocalFilename());
                        ReadingHistory _history = new ReadingHistory();
                        HashSet<String> _files = new HashSet<String>();

                        // For a directory, only the absolute paths of its direct children are
                        // collected, not nested ones.
                        if (_fileTmp.isDirectory()) {
                          for (String _name : _fileTmp.list()) {
                            File _fileTmp2 = new File(_fileTmp, _name);
                            _files.add(_fileTmp2.getAbsolutePath());
                          }
                        } else {
                          _files.add(_fileTmp.getAbsolutePath());
                        }
                        _history.deleteFromHistory(_files, EnumSet.of(ReadingHistory.CleanupRetainPolicy.DELETE_ALL));

                        DirectoryCoordinator.deleteDirectoryOrFile(_fileTmp
                                .getAbsolutePath());

                        // The cached cover is dropped so the rebind decodes a fresh one.
                        reloadCovers();
                        mAdapter.notifyDataSetChanged();
                      }
                  });
            }
          });

        } else {
          // Free, already bought and optionally paid books show an enabled Load button. Paid books
          // with neither IAB nor book art show a disabled IAB buy label. Other paid books show an
          // enabled IAB buy label. All of them share onButtonClickListener.
          final boolean _isOptaional;
          _isOptaional = _item.bookInfo.isPaidOptional();
          if (!_item.bookInfo.isPaid()) {
            _holder.btnBuy.setVisibility(View.VISIBLE);
            _holder.btnBuy.setEnabled(true);
            _holder.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
          } else if (_item.bookInfo.isBuyed() != BookInfo.BuyAt.NONE || _isOptaional) {
            _holder.btnBuy.setVisibility(View.VISIBLE);
            _holder.btnBuy.setEnabled(true);
            _holder.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
          } else if (!_item.bookInfo.isIAB() && !_item.bookInfo.hasBookArt()) {
            _holder.btnBuy.setVisibility(View.VISIBLE);
            _holder.btnBuy.setEnabled(false);
            _holder.btnBuy.setText(_item.bookInfo.getBuyText(BookInfo.BuyAt.IAB));
          } else {
            _holder.btnBuy.setVisibility(View.VISIBLE);
            _holder.btnBuy.setEnabled(true);
            _holder.btnBuy.setText(_item.bookInfo.getBuyText(BookInfo.BuyAt.IAB));
          }
          _holder.btnBuy.setOnClickListener(onButtonClickListener);
        }
      }

      if (_holder.title != null) {
        _holder.title.setText(_item.bookInfo.getBookName());
      }
      if (_holder.categoryTitle != null) {
        _holder.categoryTitle.setText(_item.bookInfo.getCategoryTitle());
      }

      // Reading progress is computed only for downloaded books with no running download, from
      // metadata the shared extractor reads out of the book file.
      if (!_isLoaded && _item.bookInfo.isDownloaded()) {
        // progressBar
        String _current = "";
        int    _max     = 10000
             , _cur     = 0;
        int    _prcnt   = 0;
        final EntityInfoExtractor _extract = createEntityInfoExtractor(FileFactory.create(_item.bookInfo.getLocalFilename()));
        final ItemData            _inf     = _extract.extract();

        // Only books with config_id get position info; the others keep max 10000, cur 0 and empty
        // text.
        final boolean             _isExternal = _inf.containsKey("config_id");
        // The cover is decoded from base64 metadata only when it is missing or recycled. Decode
        // errors leave it as it was, and a null cover falls back to the resource decode below.
        if (_item.cover==null || _item.cover.isRecycled()) {
          String _base64 = _inf.get("book_cover_page_full");
          if (MiscText.notNullOrEmpty(_base64)) {
            byte[] _decodedCover;
            try {
              _decodedCover = Base64.decode(_base64, Base64.DEFAULT);
              _item.cover   = BitmapFactory.decodeByteArray(_decodedCover, 0, _decodedCover.length);
            } catch (IllegalArgumentException e) {
              e.printStackTrace();
            } catch (OutOfMemoryError e) {
              e.printStackTrace();
              //--- clean up bitmaps, perform VM GC 
              MemoryUtils.gcAfterOOM();
            }
          }
        }

        if (_isExternal) {
          // Positions are zero-based. With overall_pos 200 and current_pos 49, the text shows 50
          // of 200 and 25 percent, from (49+1)/200*100. max is at least 1, so the division never
          // divides by zero. parseInt throws if a value is missing or not numeric.
          _max     = Math.max(1, Integer.parseInt(_inf.get("overall_pos")));
          _cur     = Integer.parseInt(_inf.get("current_pos"));
          _prcnt   = Math.round((_cur + 1.0f) / _max * 100.0f);

          final String _info = getResources().getString(TheApp.RM().get_string_fmt_book_progress(),
                  Integer.valueOf(_cur + 1), Integer.valueOf(_max), Integer.valueOf(_prcnt));

          _current         = _info;
        }

        // The bar and text are filled but stay hidden. The bar's range is 0 to max-1, matching the
        // zero-based positions.
        _holder.progress.setVisibility(View.GONE);
        _holder.progrDescr.setVisibility(View.GONE);
        _holder.progress.setMaxPosition(_max - 1);
        _holder.progress.setPosition(_cur);
        _holder.progress.invalidate();

        // Marks are cleared first because a reused holder may still carry another book's
        // bookmarks.
        _holder.progress.clearMarks();

        if (_inf.containsKey("bookmark")) {
          HistoryItem[] _dataB;

          _dataB = HistoryItem.unflatten(_inf.get("bookmark"));

          for (HistoryItem _historyItem : _dataB) {
            _holder.progress.addMark(_historyItem.getCurrentPos());
          }
        }

        _holder.progrDescr.setText(_current);
      } else {
        _holder.progress.setVisibility(View.GONE);
        _holder.progrDescr.setVisibility(View.GONE);
      }
      //--- cover
      if (_item.cover == null) {
        // With no cached or extracted cover, this decodes the BIG cover resource id that the
        // BookInfo returns.
        _item.cover = BitmapFactory.decodeResource(getContext().getResources()
                                              , _item.bookInfo.getCoverResIdOrDefault(getContext(), CoverImageView.CoverType.BIG));
      }
      _holder.cover.setImageBitmap(_item.cover);

      //--- picture
      if (_holder.picture != null) {
        // The preview picture comes from preview.pict_res_id in the book's JSON, looked up as a
        // drawable by name. A missing key or an unknown resource leaves it null, and the ImageView
        // is hidden.
        if (_item.picture == null) {
          JSONObject _obj = null;

          try {
            _obj = _item.bookInfo.getJSONObject("preview");

            String _resourceStr = _obj.getString("pict_res_id");

            // resource names can't start with a digit
            if (Character.isDigit(_resourceStr.charAt(0))) {
              // For example, a value of 123 is looked up as img_123.
              _resourceStr = "img_" + _resourceStr;
            }
            int _resourceId = getContext().getResources().getIdentifier(_resourceStr, "drawable", getContext().getPackageName());

            // getIdentifier returns 0 when no drawable has that name.
            if (_resourceId != 0 && _resourceId != -1) {
              _item.picture = BitmapFactory.decodeResource(getContext().getResources(), _resourceId);
            }
          } catch (JSONException e) {
            // ignore
          }
        }
        if (_item.picture == null) {
          _holder.picture.setVisibility(View.GONE);
        } else {
          _holder.picture.setImageBitmap(_item.picture);
        }
      }
      return view;
    }
  }
}
