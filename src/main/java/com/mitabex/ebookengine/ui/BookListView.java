/*
 * Shows a list of books from a BookInfo collection, building one row per index and choosing each
 * row's button label, download or reading progress, cover and rating from the book's purchase and
 * download state. setBooks stores the collection and a BookInfoProgresser and posts a refresh, and
 * getItemsCount and getViewFor then feed the inherited list. Each row and its button carry their
 * index as a tag, which the tap handlers turn back into a BookInfo for the registered
 * OnClickListener. Cover bitmaps decoded from downloaded files live in a static cache shared by
 * all instances, and the static updateView applies the same state rules to ViewHolder rows.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoCursorAdapter;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.list.ViewHolder;
import com.mitabex.ebookengine.ui.paged_activity.ContentAudioBooksView;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MD5Check;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.mitabex.ebookengine.utils.MiscText;

import java.io.File;

public class BookListView extends EbrStaticListView{
	private Typeface typeface;
	private Typeface typefaceItalic;	
	/**
	 * Null until setBooks runs. getItemsCount then reports 0, but the click handlers and
	 * setProgress read this field directly.
	 */
	private BookInfo books;
	/**
	 * Source of download state. getBookListView calls it without a null check, so setBooks must
	 * supply it before any rows are built.
	 */
	private BookInfoProgresser progresser = null;
	
	private final static String LOG_TAG = "BookListView";
	
	/**
	 * Single extractor shared by createEntityInfoExtractor across every downloaded row.
	 */
	protected EntityInfoExtractor mEntityInfoExtractor = null;
	
	/**
	 * Cover bitmaps decoded from book files, keyed by book ID, at most 30 entries. A bitmap that
	 * is evicted or replaced is left to the garbage collector, because rows may still show it.
	 * Callers check isRecycled before drawing a cached bitmap.
	 */
	static private LruCache<String, Bitmap> sImageCache = new LruCache<String, Bitmap>(30) {
		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
		}
	};
	
	/**
	 * Callback that receives the BookInfo behind a tapped row or button.
	 */
	public static interface OnClickListener{
		public void OnClick(BookInfo clickedItem);
	}
	
	private OnClickListener clickListener;
	

	public BookListView(Context context) {
		super(context);
		init();
	}
	public BookListView(Context context, AttributeSet attrs) {
        super(context, attrs);
		init();  
    }
	
	public void finalize(){
		books = null;
		if(progresser != null) progresser.finalize();
		super.finalize();
	}
		
	public void setOnClickListener(OnClickListener listener){
		clickListener = listener;
	}
	
	/**
	 * Publishes this list's scroll position, maximum and visible height on the event bus; the
	 * identity hash lets subscribers tell which list instance sent the event.
	 */
	public void updateScroll() {
		BusProvider.post( new ScrollableStateChangedEvent(getScrollPosition(), getScrollMaxPosition(), getScrollVisibleHeight(), System.identityHashCode(this)) );
	}
	
	/**
	 * Every size change triggers a refresh of the current page.
	 */
	protected void onSizeChanged (int w, int h, int oldw, int oldh){
	    super.onSizeChanged(w, h, oldw, oldh);	    
	    updateCurrentPageSavePosition();
	}
	
	/**
	 * Handles the row button: its Integer tag, set in getBookListView, is the row index that is
	 * looked up in books.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(clickListener!=null){
				Integer tag = (Integer) v.getTag(); 
				clickListener.OnClick(books.getItem(tag));
			}
		}
	};		
	
	/**
	 * The refresh is posted, so it runs later on the view's message queue, after both fields are
	 * assigned.
	 */
	public void setBooks(BookInfo baseBookInfo,  BookInfoProgresser theProgresser){
		progresser = theProgresser;
		books = baseBookInfo;
		post( new Runnable() {
			public void run() {
				updateCurrentPageSavePosition();
			}
		});
	}
	
	private void init() {
		typeface = FontManager.getFont(FontManager.FontFlavour.BOLD);
		typefaceItalic = FontManager.getFont(FontManager.FontFlavour.BOLD_ITALC);
	}

	/**
	 * Reports an empty list until setBooks supplies a collection.
	 */
	@Override 
	protected int getItemsCount(){
		return books == null ? 0 : books.size();
	}
	
	/**
	 * Opening an options menu does nothing for this list.
	 */
	@Override
	protected void showOptionsMenu() {		
	}
	
	/**
	 * Builds a new row on every call and does not reuse contentView; the row's own tags record its
	 * index for taps.
	 */
	@Override
	protected View getViewFor(int index, View contentView, ViewGroup parent) {		
		BookInfo bookInfo = books.getItem(index);
		return getBookListView(getContext(), progresser, bookInfo, index, typeface, typefaceItalic, onClickListener).itemRow;		
	}
	
	/**
	 * Applies the row state rules to an existing ViewHolder instead of inflating a row, and does
	 * nothing if the book or the holder is null. Selection box, bookmark name and file size are
	 * hidden on every call, so a recycled holder shows no leftovers.
	 */
	static public void updateView(BookInfo bookInfo, ViewHolder vh, BookInfoProgresser progresser){
		if( bookInfo == null || vh == null ) return;
		Log_debug.e(LOG_TAG, "bookInfo.isPaid()=" + bookInfo.isPaid() + " bookInfo.isIAB()=" + bookInfo.isIAB() + " bookInfo.isBuyed()=" + bookInfo.isBuyed().name());
		vh.selection_box.setVisibility(View.GONE);
		vh.bookmark_name.setVisibility(View.GONE);
		vh.filesize.setVisibility(View.GONE);
	
		CoverImageView vCover = vh.icon;
		
		// Categories get the folder drawable, while books load their cover preview URI, flagged as
		// audio where needed.
		if(bookInfo.isCategory()){
			vCover.setImageResource(TheApp.RM().get_drawable_fileman_dir());
		}else{
			vCover.setCoverSource(bookInfo.getCoverPreviewUri(), bookInfo.isAudio());
		}		
		
		// A null progresser counts as not downloading, so rows can be drawn without download
		// tracking.
		boolean isDownloading = progresser == null ? false : progresser.isNowDownloading(bookInfo);
		vh.filename.setVisibility(View.VISIBLE);		
		vh.filename.setText(bookInfo.getBookAuthor());
		vh.description.setVisibility(View.VISIBLE);
		vh.description.setText(bookInfo.getBookName());
			
		
      
		if (bookInfo.isNew()){
			vh.counter.setVisibility(View.VISIBLE);
		}else{
			vh.counter.setVisibility(View.GONE);
		}

		
		boolean showRating = true;
		
		// Re-enabled first, because a recycled holder may have been disabled by one of the paid
		// branches below.
		vh.btnBuy.setEnabled(true);
		// While downloading, progress uses a 0..100 scale, the button offers cancel, and the
		// rating stays hidden.
		if( isDownloading ){	    								
			vh.progress.setMaxPosition(100);
			vh.progress.setPosition( progresser.getProgress(bookInfo) );
			vh.progress.setVisibility(View.VISIBLE);
			
			vh.progress_description.setVisibility(View.VISIBLE);
	    	vh.progress_description.setText( progresser.getProgressText(bookInfo) );	    		    			    	

	    	vh.btnBuy.setVisibility(View.VISIBLE);
	    	vh.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnCancel() );
	    	showRating = false;
		}else{
			vh.progress.setVisibility(View.GONE);
			vh.progress_description.setVisibility(View.GONE);
			if( bookInfo.isCategory() ){
				vh.btnBuy.setVisibility(View.GONE);
			}else{
				// IAB books: once downloaded, the button is hidden and reading or listening
				// progress is shown. Before that, the button reads Load if a purchase is recorded,
				// otherwise the book's buy text.
				if( bookInfo.isIAB() ){				
					if( bookInfo.isDownloaded() ){								
						vh.btnBuy.setVisibility(View.GONE);
						
						if( bookInfo.isAudio() ){
							ContentAudioBooksView.updateProgress( vh.progress, vh.progress_description, null, bookInfo.getLocalFilename() );
						}else{					
							BookInfoCursorAdapter.updateProgress(vh.root, vh.progress, vh.progress_description, new HistoryItem(bookInfo.getLocalFilename()).asMap());
						}
					}else{
						if( bookInfo.isBuyed() != BookInfo.BuyAt.NONE ){
							vh.btnBuy.setVisibility(View.VISIBLE);
							vh.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnLoad() );
						}else{
							vh.btnBuy.setVisibility(View.VISIBLE);
							vh.btnBuy.setText(bookInfo.getBuyText(null));
						}										
					}										
				}else{
					if( bookInfo.isDownloaded() ){						
						File localFile = new File(bookInfo.getLocalFilename());
						boolean isExistFile = localFile.exists();
						// The ternary condition is the whole && chain. An update is offered only
						// if the file exists, the book is downloaded and an MD5 is known, and the
						// checksum then fails; a missing file or a null MD5 gives false.
						boolean isNeedUpdate = isExistFile && bookInfo.isDownloaded() && bookInfo.getMd5() != null ? MD5Check.checkMD5(bookInfo.getMd5(), localFile) == false : false;
						if(isNeedUpdate){
							vh.btnBuy.setText( TheApp.RM().get_string_txtTop10x10BtnUpdate() );
							vh.btnBuy.setVisibility(View.VISIBLE);
						}else{
							vh.btnBuy.setVisibility(View.GONE);
						}						
						
						if( bookInfo.isAudio() ){
							ContentAudioBooksView.updateProgress( vh.progress, vh.progress_description, null, bookInfo.getLocalFilename() );
						}else{
							BookInfoCursorAdapter.updateProgress(vh.root, vh.progress, vh.progress_description, new HistoryItem(bookInfo.getLocalFilename()).asMap());
						}
						showRating = false;
					}else{
						// For an empty or "0" art value, free books can be loaded, while paid ones
						// show disabled buy text.
						if( bookInfo.getBookArt().length() == 0 || bookInfo.getBookArt().equals("0") ){
							if( bookInfo.isPaid() == false ){
								vh.btnBuy.setVisibility(View.VISIBLE);
								vh.btnBuy.setEnabled(true);
								vh.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
							}else{					
								vh.btnBuy.setVisibility(View.VISIBLE);											
								vh.btnBuy.setText(bookInfo.getBuyText(null));
								vh.btnBuy.setEnabled(false);
							}
						}else{
							// When an art value is present: a zero book size shows disabled buy
							// text, paid and unbought shows buy text, and anything else shows
							// Load.
							if( bookInfo.getBookSize() == 0){
								vh.btnBuy.setVisibility(View.VISIBLE);											
								vh.btnBuy.setText(bookInfo.getBuyText(null));
								vh.btnBuy.setEnabled(false);
							}else if( bookInfo.isPaid() && (bookInfo.isBuyed() == BookInfo.BuyAt.NONE)){
								vh.btnBuy.setVisibility(View.VISIBLE);
								vh.btnBuy.setText(bookInfo.getBuyText(null));
							}else{
								vh.btnBuy.setVisibility(View.VISIBLE);
								vh.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
							}
						}
					}
								
				}
			}
		}
		
		// Ratings are halved for the star bar, so 7 becomes 3.5 stars. A value of -1 hides the
		// bar, as do the downloading branch and the downloaded non-IAB branch.
		final int rating = bookInfo.getRating();		
		if( showRating && rating != -1 ){
			vh.rating.setVisibility(View.VISIBLE);
			vh.rating.setEnabled(false);
			vh.rating.setRating( ((float) rating) / 2 );
		}else{
			vh.rating.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the single shared extractor, retargeted at the given file. A caller must finish with
	 * one result before the next call, since update changes that same instance.
	 */
	protected EntityInfoExtractor createEntityInfoExtractor(eFile what){
		EntityInfoExtractor.WhatInfo whatInfo = EntityInfoExtractor.WhatInfo.ALL;		

		// one extractor instance is reused for all rows
		if( mEntityInfoExtractor == null){
			mEntityInfoExtractor = new EntityInfoExtractor(what, whatInfo);
		}else{				
			mEntityInfoExtractor.update(what, whatInfo);
		}						
			
		return mEntityInfoExtractor;
	}
	
	/**
	 * Inflates a row, fixes its height to the row dimension and fills it from bookInfo; a null
	 * book returns the bare sized row. Unlike updateView, each branch also attaches or removes the
	 * click handler, and button visibility stays at the layout default unless a branch changes it.
	 */
	private ProgressViewKeeper getBookListView(Context context, BookInfoProgresser progresser, final BookInfo bookInfo, final int index, Typeface typeface, Typeface typefaceNormal, final View.OnClickListener onClickListener){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ProgressViewKeeper v = new ProgressViewKeeper();
		v.itemRow = inflater.inflate(TheApp.RM().get_layout_booklist_listrow_layout(), null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.height = (int) context.getResources().getDimension(R.dimen.livejournal_row_height);	        		        		
		v.itemRow.setLayoutParams(params);
		
		if( bookInfo == null ) return v;
		
		Log_debug.e(LOG_TAG, "getViewFor index=" + index + " name=" + bookInfo.getBookName());

		final TextView tvAuthor = (TextView)v.itemRow.findViewById(TheApp.RM().get_id_tvAuthor());
		tvAuthor.setTypeface( typefaceNormal );
		tvAuthor.setText( bookInfo.getBookAuthor() );
		final TextView tvBookName = (TextView)v.itemRow.findViewById(TheApp.RM().get_id_tvBookName());
		tvBookName.setTypeface(typeface);
		boolean isDownloading = progresser.isNowDownloading(bookInfo);		
		tvBookName.setText( bookInfo.getBookName() );
				
		v.btn = (AkuninButton)v.itemRow.findViewById(TheApp.RM().get_id_btnBuy());
		v.btn.setTypeface(typeface);
		v.progress = (ProgressWidget)v.itemRow.findViewById(TheApp.RM().get_id_prProgress());
		v.progrDescr = (TextView)v.itemRow.findViewById(TheApp.RM().get_id_tvFileSize());
		v.progrDescr.setTypeface(typeface);					
		final CoverImageView vCover =  (CoverImageView) v.itemRow.findViewById(TheApp.RM().get_id_imgBookIcon());

		Bitmap preview = null;
		// Embedded covers are read only from files that are downloaded and not currently
		// downloading.
		if (!isDownloading && bookInfo.isDownloaded()) {
				String locaPath = bookInfo.getLocalFilename();

				eFile what = FileFactory.create(locaPath);
				EntityInfoExtractor mEntityInfoExtractor = createEntityInfoExtractor(what);
				ItemData itemData = mEntityInfoExtractor.extract();

				// The cache is keyed by book ID. A missing or recycled entry triggers decoding of
				// the base64 full cover page from the extracted item data.
				preview = sImageCache.get(bookInfo.getBookID());
				if (preview == null || preview.isRecycled()) {
					String base64PFP = itemData.get("book_cover_page_full");
					if (MiscText.notNullOrEmpty(base64PFP)) {
						
						try {
							// Bad base64 throws IllegalArgumentException and a too-large image
							// throws OutOfMemoryError. Neither produces a new preview, and the
							// recycled check below clears any stale cached one, so the fallback
							// cover is drawn.
							byte[] decodedString = Base64.decode(base64PFP, Base64.DEFAULT);
							preview = BitmapFactory.decodeByteArray(decodedString, 0,
									decodedString.length);
							if (preview != null) {
								sImageCache.put(bookInfo.getBookID(), preview);
							}

						} catch (IllegalArgumentException ex) {
							ex.printStackTrace();

						}catch(OutOfMemoryError oom){
							oom.printStackTrace();
							MemoryUtils.gcAfterOOM();
						}
					}
				}

				// A recycled bitmap cannot be drawn, so it is dropped here and the fallback path
				// takes over.
				if(preview!=null){
					if( preview.isRecycled() == false ){
						vCover.setImageBitmap(preview);
					}else{
						preview = null;
					}
				}

		}

		// Fallback: the book draws its own small cover into the view.
		if(preview==null){
			bookInfo.drawCover(vCover, CoverImageView.CoverType.SMALL);
            }
		
		if(bookInfo.isNew()){
			View imgBtn = v.itemRow.findViewById(TheApp.RM().get_id_imgBookCounter());		
   	 		imgBtn.setVisibility(View.VISIBLE);
		}
								
		boolean showRating = true;
		
		// Downloading rows show progress on a 0..100 scale and a cancel button wired to the click
		// handler.
		if( isDownloading ){	    								
			v.progress.setMaxPosition(100);
			v.progress.setPosition( progresser.getProgress(bookInfo) );
			v.progress.setVisibility(View.VISIBLE);
			
			v.progrDescr.setVisibility(View.VISIBLE);
	    	v.progrDescr.setText( progresser.getProgressText(bookInfo) );	    		    			    	

	        v.btn.setText(TheApp.RM().get_string_txtTop10x10BtnCancel() );
			v.btn.setOnClickListener(onClickListener);
			showRating = false;
		}else{
			v.progress.setVisibility(View.GONE);
			v.progrDescr.setVisibility(View.GONE);
			if( bookInfo.isCategory() ){
				v.btn.setVisibility(View.GONE);
			}else{
				// IAB books always get the click handler. Downloaded ones hide the button and the
				// audio postfix and show progress instead.
				if( bookInfo.isIAB() ){				
					if( bookInfo.isDownloaded() ){								
						v.btn.setVisibility(View.GONE);	
						TextView postfix = (TextView)v.itemRow.findViewById(TheApp.RM().get_id_tvAudioBookPostfix());
						postfix.setVisibility(View.GONE);
						
						if( bookInfo.isAudio() ){
							ContentAudioBooksView.updateProgress( v.progress, v.progrDescr, null, bookInfo.getLocalFilename() );
						}else{					
							BookInfoCursorAdapter.updateProgress(v.itemRow, v.progress, v.progrDescr, new HistoryItem(bookInfo.getLocalFilename()).asMap());
						}
					}else{
						if( bookInfo.isBuyed() != BookInfo.BuyAt.NONE ){
							
							v.btn.setText(TheApp.RM().get_string_txtTop10x10BtnLoad() );
						}else{
							v.btn.setText(bookInfo.getBuyText(null));
						}
					}										
					
					v.btn.setOnClickListener(onClickListener);
				}else{
					// Non-IAB books that are not downloaded and have an empty or "0" art value can
					// be loaded when a global filename exists. Otherwise they can play an audio
					// fragment when that string resource id is not -1 and a preview stream URI
					// exists; failing both, the button is disabled and detached.
					if( bookInfo.isDownloaded() == false ){						
						
						if( bookInfo.getBookArt().length() == 0 || bookInfo.getBookArt().equalsIgnoreCase("0") ){
							if( bookInfo.getGlobalFilename() != null && bookInfo.getGlobalFilename().length() > 0 ) {
								v.btn.setEnabled(true);
								v.btn.setText(TheApp.RM().get_string_txtTop10x10BtnLoad() );
								v.btn.setOnClickListener(onClickListener);
							}
							else if (TheApp.RM().get_string_play_fragment_as_audio() != -1
									&& bookInfo.getAudioStreamPreviewUri() != null) {
								v.btn.setEnabled(true);
								v.btn.setText(TheApp.RM().get_string_play_fragment_as_audio());
								v.btn.setOnClickListener(onClickListener);
							}else{
								v.btn.setEnabled(false);
								v.btn.setOnClickListener(null);
							}						
						}else{
							// A zero size disables the button, paid and unbought offers buy, and
							// anything else offers Load.
							if( bookInfo.getBookSize() == 0){
								v.btn.setEnabled(false);
								v.btn.setOnClickListener(null);
							}else if( bookInfo.isPaid() && (bookInfo.isBuyed() == BookInfo.BuyAt.NONE)){
								v.btn.setText(bookInfo.getBuyText(null));
								v.btn.setOnClickListener(onClickListener);
							}else{
								v.btn.setText(TheApp.RM().get_string_txtTop10x10BtnLoad() );
								v.btn.setOnClickListener(onClickListener);
							}
						}
					}else{						
						File localFile = new File(bookInfo.getLocalFilename());
						boolean isExistFile = localFile.exists();
						// Same MD5 rule as in updateView: only a checksum mismatch keeps the
						// button, labelled Update and clickable.
						boolean isNeedUpdate = isExistFile && bookInfo.isDownloaded() && bookInfo.getMd5() != null ? MD5Check.checkMD5(bookInfo.getMd5(), localFile) == false : false;
						
						if(isNeedUpdate){
							v.btn.setText( TheApp.RM().get_string_txtTop10x10BtnUpdate() );							
							v.btn.setVisibility(View.VISIBLE);
							v.btn.setOnClickListener(onClickListener);
						}else{
							v.btn.setVisibility(View.GONE);
						}
						
						if( bookInfo.isAudio() ){
							ContentAudioBooksView.updateProgress( v.progress, v.progrDescr, null, bookInfo.getLocalFilename() );
						}else{
							BookInfoCursorAdapter.updateProgress(v.itemRow, v.progress, v.progrDescr, new HistoryItem(bookInfo.getLocalFilename()).asMap());
						}
						showRating = false;
					}
								
				}
			}
		}
		
		// Same halving rule as in updateView; the RatingBar is found in the row by its id.
		final int rating = bookInfo.getRating();		
		if( showRating && rating != -1 ){
			final RatingBar rb = (RatingBar)v.itemRow.findViewById( TheApp.RM().get_id_rating() );
			rb.setVisibility(View.VISIBLE);
			rb.setEnabled(false);
			rb.setRating( ((float) rating) / 2 );
		}else{
			v.itemRow.findViewById( TheApp.RM().get_id_rating() ).setVisibility(View.GONE);
		}	
		//добавим для кнопки tag		
		v.btn.setTag( Integer.valueOf(index) );
		//добавим для итем row touch
		v.itemRow.setTag( Integer.valueOf(index) );
		
		return v;
	}
	
	/**
	 * A tap on a row reads the index tag set in getBookListView and reports that book. The tap
	 * always counts as consumed, even with no listener or no tagged view.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {		
		if( getTouchedView() != null ){
			final Object tag = getTouchedView().getTag();
			if( tag != null && clickListener != null ) {
				final int position = (Integer)tag;
				clickListener.OnClick(books.getItem(position));
			}
		}
		
		return true;
	}	

	/**
	 * Acts only if the book belongs to this list, then refreshes the row at the book's order
	 * value, which must match its index in books.
	 */
	public void setProgress(BookInfo bookInfo, int progress) {
		if( books.isMyBook(bookInfo) ) {
			Log_debug.e(LOG_TAG, "setProgress bookInfo.getOrder()=" + bookInfo.getOrder());
			updateItem( bookInfo.getOrder() );
		}
	}
	
}
