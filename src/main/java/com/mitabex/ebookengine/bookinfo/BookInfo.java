/*
 * Models one catalog entry, either a single book or a category holding nested entries, with most
 * of its data kept in a JSONObject and a few fields mirrored into the SQLite "BOOKS" table.
 * Constructors build that JSON from separate values, from a database row or from a raw object, and
 * init() then turns a nested "items" array into child BookInfo objects and restores fields that
 * saveToJSONObject stored earlier. Getters read nested sections such as "preview", "purchase",
 * "download" and "purchase_for_freever", and return a default when a key is missing. Several
 * answers also depend on app-wide flags (paid or free version, promo, freebie), so the same JSON
 * can give different results. Category methods recurse over children to total prices and count new
 * and unbought books, and the writers update the database inside blocks that lock one shared
 * string literal.
 */
package com.mitabex.ebookengine.bookinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.social.FreebieManager;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.CoverImageView.CoverType;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MD5Check;
import com.mitabex.ebookengine.utils.MiscDraw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * Equality and hashing use the book id alone, so two instances built from different sources
 * compare equal when their ids match.
 */
public class BookInfo {
	private static final String LOG_TAG = "BookInfo";
	private static final boolean isLoging = false;
	private static BookInfo sParrentCash = null;
	/**
	 * Mirrors the JSON "order" key; getOrder() reloads it from the JSON on every call, so the JSON
	 * value is the one that counts.
	 */
	private int order;
	/**
	 * getBookType() picks the value: a local_content_id selects one of the local-content variants
	 * unless purchase_for_freever marks the book paid.
	 */
	public enum BookInfoType {
		AUDIOFANDORIN,	//аудиокнига с локальным контентом (local_content_id)
		AUDIOBOOK,		//аудиокнига из каталога
		AUDIODEMO,		//аудиодема из каталога
		FANDORINBOOK,	//книга с локальным контентом (local_content_id)
		TOP10X10		//книга из каталога
	};
	/**
	 * Stored by name in the JSON "isBuyed" key and in the ISBUYED column, and read back with
	 * valueOf, so renaming a constant makes existing stored values unreadable.
	 */
	public enum BuyAt {
		NONE,
		LITRES,
		IAB
	};
	/**
	 * Holds the entry's data. init() removes the nested "items" array after turning it into
	 * mItems, and saveToJSONObject writes the cached fields back in.
	 */
	protected JSONObject mJson;

	/**
	 * Cached by getTitle(); an empty value is read again on the next call.
	 */
	protected String mTitle = null;
	protected String mAuthor = null;
	/**
	 * Cached by getCoverPreviewUri() and replaced by setCoverUris().
	 */
	protected String mCoverPreviewUrl = null;
	/**
	 * These prices live in fields, not in the JSON, until saveToJSONObject copies them under
	 * IAB_Price, LitresPrice and LitresBasePrice. A non-null Litres value is returned ahead of the
	 * JSON purchase section.
	 */
	protected String mIAB_Price = null;
	protected String mLitresPrice = null;
	protected String mLitresBasePrice = null;
	
	protected ArrayList<BookInfo> mItems = new ArrayList<BookInfo>();
	protected boolean mIsCategory = false;
	/**
	 * Total in currency units. The SUM_COST column and the "mSumCost" key store it in hundredths,
	 * so 12.5 is kept as 1250.
	 */
	protected Float mSumCost = null;
	/**
	 * The two counts below are the cached results used when a category was loaded without
	 * children, as from a database row; null means not computed yet.
	 */
	protected Integer mUnboughtCount = null;
	protected Integer mCategoryCounter = null;
	private String mParrentId = null;
	private String mCategoryTitle = null;	//display name of category
	/**
	 * -1 means not resolved. A lookup that finds nothing also leaves -1, so the next call looks
	 * the drawable up again.
	 */
	private int mCoverResId = -1;
	/**
	 * Path found on disk; getLocalFilename() checks it again on every call.
	 */
	private String mLocalFilename = null;

	//сохраним идентификатор книги для быстрой проверки
	private String id = null;

	/**
	 * Starts with an empty JSON, so getBookID() returns "" until an "id" key is set.
	 */
	public BookInfo() {
		super();
		mJson = new JSONObject();
	}

	/**
	 * Builds the JSON shape used by the getters: flat keys for id, title and flags, plus
	 * "download", "preview" and "purchase" sections that are added only when they would not be
	 * empty. Getters that chain getJSONObject therefore return their defaults when a section is
	 * absent. A parseable jsonStr is the starting object, and the arguments overwrite its keys.
	 */
	public BookInfo(
			String id, int order, String bookArt, String skuGoogle,
			String title, String author,
			String annotation, int size, boolean isPaid,
			String isBuyed, String shortUrl, String trialUrl,
			String cover, String coverPreview, boolean isAudio,
			String baseLitresPrice, String litresPrice, String iabPrice,
			int rating, LitresQuery.LitresBuyType litresBuyType,
			String md5, boolean isNew, boolean hidden_in_android_tablets, String comment, String jsonStr, BookInfoType bookType) {
		super();
		
		if(jsonStr!=null){
			try {
				mJson = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
				mJson = new JSONObject();
			}
		} else {
			mJson = new JSONObject();
		}
		
		// Runs before the puts, so an "items" array inside jsonStr becomes children. The parent id
		// those children get comes from the id in jsonStr, or "" when jsonStr has none.
		init();
		
		try {
			mJson.put("id", id);
			setOrder(order);
			mJson.put("title", title);
			mJson.put("author", author);
			mJson.put("annotation", annotation);
			mJson.put("size", size);
			mJson.put("comment", comment);
			// bookType must not be null: the NullPointerException would not be caught by the
			// JSONException handler.
			mJson.put("bookType", bookType.name());
			if(litresBuyType != null) {
				mJson.put("litresBuyType", litresBuyType);
			}
			if(isBuyed != null && isBuyed.length()!=0){
				// valueOf throws IllegalArgumentException for a name outside BuyAt, and that
				// exception leaves the constructor.
				setBuyed(BuyAt.valueOf(isBuyed));
			}
			// The flag is always written, including false.
			markAsNew(isNew);
			
			// isPaid and isAudio are stored only when true, so a missing key reads as false.
			if(isPaid){
				mJson.put("ispaid", isPaid);
			}
			
			if(isAudio){
				mJson.put("isAudio", isAudio);
			}
			
			if(md5!=null && md5.length()!=0) mJson.put("md5", md5);
			
			if(hidden_in_android_tablets) mJson.put("hidden_in_android_tablets", hidden_in_android_tablets);
			
			JSONObject jsDownload = new JSONObject();
			if(shortUrl!=null && shortUrl.length()!=0) jsDownload.put("short_url", shortUrl);
			if(jsDownload.length()!=0) mJson.put("download", jsDownload);
			
			JSONObject prevSection = new JSONObject();
			if(coverPreview!=null && coverPreview.length()!=0) prevSection.put("cover_preview", coverPreview);
			if(cover!=null && cover.length()!=0) prevSection.put("cover", cover);
			if(trialUrl!=null && trialUrl.length()!=0) prevSection.put("trial_url", trialUrl);
			if(prevSection.length()!=0) mJson.put("preview", prevSection);
			
			JSONObject sectionGoogle = new JSONObject();
			if(skuGoogle!=null && skuGoogle.length()!=0) sectionGoogle.put("sku", skuGoogle);
			
			JSONObject sectionLitres = new JSONObject();
			// An art of "0" counts as none, the same rule hasBookArt() uses.
			if(bookArt!=null && bookArt.length()!=0 && !bookArt.equals("0")) sectionLitres.put("art", bookArt);
			// -1 means no rating, which is also what getRating() returns when the key is absent.
			if(rating!=-1) sectionLitres.put("rating", rating);
			if(baseLitresPrice!=null && baseLitresPrice.length()!=0) sectionLitres.put("base_price", baseLitresPrice);
			if(litresPrice!=null && litresPrice.length()!=0) sectionLitres.put("price", litresPrice);
			
			JSONObject sectionPurchase = new JSONObject();
			if(sectionLitres.length()!=0) sectionPurchase.put("litres", sectionLitres);
			if(sectionGoogle.length()!=0) sectionPurchase.put("google_inapp", sectionGoogle);
			// The "purchase" section exists only when the Litres or Google section has data.
			if(sectionPurchase.length()!=0) mJson.put("purchase", sectionPurchase);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Prices stay in fields; saveToJSONObject copies them into the JSON later.
		mIAB_Price = iabPrice;
		mLitresPrice = litresPrice;
		mLitresBasePrice = baseLitresPrice;
	}
	
	/**
	 * Used by the Cursor constructor. The JSON column supplies most of the data, and the separate
	 * columns override id, order, purchase state and the new flag.
	 */
	private BookInfo(String parrentId, String id, int order, String isBuyed, String iabPrice, String litresPrice, String litresBasePrice, boolean isNew, String jsonStr){
		super();
		
		if(jsonStr!=null){
			try {
				mJson = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
				mJson = new JSONObject();
			}
		} else {
			mJson = new JSONObject();
		}

		init();
		
		try {
			mJson.put("id", id);
			setOrder(order);
			if(isBuyed != null && isBuyed.length()!=0){
				setBuyed(BuyAt.valueOf(isBuyed));
			}
			markAsNew(isNew);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mIAB_Price = iabPrice;
		mLitresPrice = litresPrice;
		mLitresBasePrice = litresBasePrice;
		// Set after init(), so the CATEGORY_STR_ID column wins over any "mParrentId" key read from
		// the JSON.
		mParrentId = parrentId;
	}
	
	//для формирования ячейки, сохраним сразу ID книги для быстрого поиска
	public BookInfo(JSONObject json){
		// Keeps the caller's object itself, so init() removing "items" and any later puts also
		// change the caller's JSON.
		mJson = json;
		init();
	}
	
	/**
	 * Used by init() for each child, with order set to the child's index in the "items" array.
	 */
	public BookInfo(JSONObject json, int order){
		mJson = json;
		setOrder(order);
		init();
	}

	/**
	 * The order of these columns must match the indexes read by BookInfo(Cursor); hasFreeBooks
	 * passes this array as its query projection.
	 */
	public static String[] getCursorColumns(){
		return new String[] {
				"_id", 					//0
				"STORE", 				//1
				"CATEGORY_STR_ID", 		//2
				"BOOK_STR_ID", 			//3
				"ORDER_NUM", 			//4
				"ISBUYED", 				//5
				"IS_NEW", 				//6
				"JSON", 				//7
				"IAB_PRICE", 			//8
				"LITRES_PRICE", 		//9
				"LITRES_BASE_PRICE", 	//10
				"IS_CATEGORY", 			//11
				"SUM_COST", 			//12
				"UNBOUGHT_COUNT", 		//13
				"CATEGORY_COUNT"		//14
		};
	}
	
	/**
	 * Reads columns by the fixed positions listed in getCursorColumns().
	 */
	public BookInfo(Cursor cursor){
		this(
				cursor.getString(2), 					//category_str_id
				cursor.getString(3), 					//book_str_id
				cursor.getInt(4), 						//order
				cursor.getString(5), 					//is_buyed
				cursor.getString(8), 					//iab_price
				cursor.getString(9), 					//litres_price
				cursor.getString(10), 					//litres_base_price
				cursor.getInt(6)==1, 					//is_new
				cursor.getString(7) 					//json
		);
		
		// Flags are stored as integers, with 1 meaning true.
		mIsCategory 	= cursor.getInt(11)==1; 		//is_category
		// SUM_COST is in hundredths: 1250 becomes 12.5.
		mSumCost 		= cursor.getInt(12)/100.0F; 	//sum_cost
		mUnboughtCount 	= cursor.getInt(13); 			//unbought_count
		mCategoryCounter= cursor.getInt(14); 			//category_count
	}

	/**
	 * Counts the leaf books in the subtree. Children A (a book) and B (a category with two books)
	 * give 1 + 2 = 3. A category flagged by mIsCategory but with no loaded children counts 0.
	 */
	protected int test_count(){
		if(isCategory()){
			int ret = 0;
			for(BookInfo item: getCategoryList()){
				ret += item.test_count();
			}
			return ret;
		} else {
			return 1;
		}
	}
	
	public void setParrentId(String parrentId){
		mParrentId = parrentId;
	}

	public String getParrentId(){
		return mParrentId;
	}
	
	public void setCategoryTitle(String categoryTitle){
		mCategoryTitle = categoryTitle;
	}

	public String getCategoryTitle(){
		return mCategoryTitle;
	}

	/**
	 * A missing title caches "", which is still treated as unset, so the JSON is read again on
	 * each call.
	 */
	public String getTitle(){
		if(mTitle == null || mTitle.length()==0){
			try {
				mTitle = mJson.getString("title");
			} catch (JSONException e) {
				mTitle = "";
			}
		}
		return mTitle;
	}

	public String getBookName(){
		return getTitle();
	}
	
	/**
	 * Returns -1 when the key is missing or cannot be read as an int.
	 */
	public int getIntAttr(String name){
		try {
			return mJson.getInt(name);
		} catch (JSONException e) {
		}
		return -1;
	}
	
	public String getStringAttr(String name){
		try {
			return mJson.getString(name);
		} catch (JSONException e) {
		}
		return null;
	}
	
	public JSONObject getJSONObject(String name){
		try {
			return mJson.getJSONObject(name);
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * Stays null when there is no author key; unlike getTitle there is no "" default.
	 */
	public String getBookAuthor() {
		if(mAuthor == null){
			try {
				mAuthor = mJson.getString("author");
			} catch (JSONException e) {
			}
		}
		return mAuthor;
	}

	public boolean hasTrial(){
		try {
			return mJson.getJSONObject("preview").has("trial_url");
		} catch (JSONException e) {
		}
		return false;
	}

	/**
	 * Prints a stack trace for every entry that has no "preview" section.
	 */
	public boolean hasCoverResId(){
		try {
			return mJson.getJSONObject("preview").has("cover_res_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public int getCoverResIdOrDefault(Context context, CoverImageView.CoverType view){
		 int res = getCoverResId(context);
		 if(res == -1){
			 return getDefaultIconResId(view);
		 }
		 return res;
	}
	
	/**
	 * Resolves preview.cover_res_id as a drawable name in the app package. Resources.getIdentifier
	 * returns 0 when nothing matches, and that is stored as -1.
	 */
	public int getCoverResId(Context context){
		if(mCoverResId!=-1) return mCoverResId;
		try {
			String res_id = mJson.getJSONObject("preview").getString("cover_res_id");
			// A name that starts with a digit gets an "img_" prefix, so "123" is looked up as
			// "img_123".
			if(Character.isDigit(res_id.charAt(0))){
				//Hack for numeric resource id
				res_id = "img_" + res_id;
			}
			mCoverResId = context.getResources().getIdentifier(res_id, "drawable", context.getPackageName());
			if(mCoverResId==0) mCoverResId = -1;
			return mCoverResId;
		} catch (JSONException e) {
		}
		return -1;
	}
	
	/**
	 * Categories choose by the "bookshelf" id prefix first and then by the audio flag. Books
	 * choose by BIG versus any other cover type and then by the audio flag.
	 */
	private int getDefaultIconResId(CoverImageView.CoverType view){
		if(isCategory()){
			if(getBookID().startsWith("bookshelf")){
				return TheApp.RM().get_drawable_bookshelf_category_icon();
			} else if (isAudio()){
				return TheApp.RM().get_drawable_top10x10_audiocat();
			}
			return TheApp.RM().get_drawable_top10x10_cat1();
		}
		if(view == CoverImageView.CoverType.BIG) {
			if(isAudio()==false){
				return TheApp.RM().get_drawable_current_book();
			} else {
				return TheApp.RM().get_drawable_default_audio_cover();
			}
		}
		if(isAudio()==false){
			return TheApp.RM().get_drawable_fileman_book();
		} else {
			return TheApp.RM().get_drawable_fileman_audio();
		}
	}
	
	public String getBookAnnotation() {
		try {
			return mJson.getString("annotation");
		} catch (JSONException e) {
		}
		return "";
	}
	
	public String getCover() {
		try {
			return mJson.getJSONObject("preview").getString("cover");
		} catch (JSONException e) {
		}
		return "";
	}

	public void drawCover(CoverImageView view, CoverType bigSmall) {
		drawCover(view, bigSmall, null, null); 
	}
	
	/**
	 * Sources are tried in this order: a drawable named in the JSON, a bundled asset
	 * covers/<sku>.png and then .jpg, then remote URLs, then a default icon. With a null sku the
	 * asset path becomes covers/null.png.
	 */
	public void drawCover(CoverImageView view, CoverType bigSmall, String urlCover, String urlPreview) {
		view.setCoverType(bigSmall);
		if(hasCoverResId()){
			view.setImageResource(getCoverResId(view.getContext()));
			return;
		}
		Bitmap bm = MiscDraw.getBitmapFromAsset(view.getContext(), "covers/"+getIAB_SKU()+".png");
		if(bm!=null){
			view.setImageBitmap(bm);
		} else {
			bm = MiscDraw.getBitmapFromAsset(view.getContext(), "covers/"+getIAB_SKU()+".jpg");
			if(bm!=null){
				view.setImageBitmap(bm);
			} else {
				// The caller's URLs are used only when both are non-null; if either is null, the
				// stored URLs are used instead.
				if(urlCover!=null && urlPreview!=null){
					//Если обложки из ссылок не совпадают с сохранёнными в БД, обновим и БД, и обложку этой книги
					if(!(urlCover.equals(getCover()) && urlPreview.equals(getCoverPreviewUri()))){
						updateNewCoversToDB(urlCover, urlPreview);
					}
					downloadCover(view, bigSmall, urlCover, urlPreview);
				} else {
					// Falls back to the default icon only when both stored cover URLs are null or
					// empty.
					if((getCoverPreviewUri()!=null && getCoverPreviewUri().length()!=0)
							|| (getCover()!=null && getCover().length()!=0)){
						downloadCover(view, bigSmall, getCover(), getCoverPreviewUri());
					} else {
						view.setImageResource(getDefaultIconResId(bigSmall));
					}
				}
			}
		}
	}
	
	/**
	 * Writes the whole JSON string into the row, so any other changes already made to the JSON in
	 * memory are saved too.
	 */
	public void updateNewCoversToDB(String cover, String previewCover){
		setCoverUris(cover, previewCover);
		
		// Java interns string literals, so every block synchronized on "COM_MITABEX_BOOKS" in the
		// process shares one lock and these database writes run one at a time.
		synchronized ("COM_MITABEX_BOOKS") {
			MyDatabase sqlDB = BookInfoDBHelper.getWritableDatabase(TheApp.getContext());
			ContentValues cv = new ContentValues();
			cv.put("JSON", 						mJson.toString());
			int rows = sqlDB.update("BOOKS", cv,	"BOOK_STR_ID=?", new String[] { getBookID() });
			Log_debug.i(LOG_TAG, "updateNewCoversToDB bookID=" + getBookID() +" update rows="+rows);
			sqlDB.close();
		}
	}

	
	/**
	 * The view's cover type is restored before the second call, so the full-size URL is applied
	 * under the caller's type. SMALL requests load only the preview URL through the two-argument
	 * setCoverSource.
	 */
	private void downloadCover(CoverImageView view, CoverType bigSmall, String urlCover, String urlPreview) {
		if(bigSmall == CoverType.BIG){
			//Сначала загоняем маленькую
			CoverType oldType = view.getCoverType();
			view.setCoverType(CoverType.SMALL);
			view.setCoverSource(urlPreview, isAudio(), false);
			
			//Затем загоняем большую, если можно, она будет вместо маленькой
			view.setCoverType(oldType);
			view.setCoverSource(urlCover, isAudio(), false);
		} else {
			view.setCoverSource(urlPreview, isAudio());
		}
	}

	public boolean isAudio(){
		boolean ret = false;
		try {
			if(mJson.has("isAudio") && mJson.getBoolean("isAudio")==true) ret = true;
		} catch (JSONException e) {
		}
		return ret;
	}
	
	public boolean isLocalFileMustBeHidden(){
		boolean ret = false;
		try {
			if(mJson.has("localfile_must_be_hidden") && mJson.getBoolean("localfile_must_be_hidden")==true) ret = true;
		} catch (JSONException e) {
		}
		return ret;
	}
	/**
	 * Reads download.is_folder; returns false when the download section or the flag is absent.
	 */
	public boolean isFolder(){
		boolean ret = false;
		try {
			JSONObject download = mJson.getJSONObject("download");
			if(download.has("is_folder") && download.getBoolean("is_folder")==true) ret = true;
		} catch (JSONException e) {
		}
		return ret;
	}
	public void setIsAudio(boolean isAudio){
		try {
			mJson.put("isAudio", isAudio);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * True either from the stored flag (a row loaded without children) or because children exist.
	 */
	public boolean isCategory(){
		return mIsCategory || 
				(getCategoryList()!=null && getCategoryList().size()!=0);
	}
	
	/**
	 * Scans the stored rows whose CATEGORY_STR_ID is this id, in ORDER_NUM order, and returns true
	 * at the first one that is neither paid nor downloaded. Categories whose category_type is
	 * "octobook" always return false.
	 */
	public boolean hasFreeBooks(Context context){
		
		if(isCategory()==false) return false;
		
		if("octobook".equals(getStringAttr("category_type"))) return false;
		
		MyDatabase db = BookInfoDBHelper.getReadableDatabase(context);
		Cursor cursor = db.query(
				"BOOKS",
				getCursorColumns(), 
				"CATEGORY_STR_ID=?",
				new String[] { getBookID() },
				null,
				null,
				"CATEGORY_STR_ID,ORDER_NUM");
		if(cursor.moveToFirst()){
			do{
				BookInfo book = new BookInfo(cursor);
				if(book.isPaid()==false && book.isDownloaded()==false) {
					// The cursor and database are closed on both the early-return path and the
					// normal path.
					cursor.close();
					db.close();
					return true;
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return false;
	}
	
	/**
	 * Turns the JSON "items" array into children and then deletes the array. An entry without
	 * items restores the category totals and flag that saveToJSONObject stored instead.
	 */
	protected void init() {
		// Read once before the loop, so every child records this entry's id as its parent.
		String parrentId = getBookID(); 
		
		mItems = new ArrayList<BookInfo>();
		if(mJson.has("items")){
			try {
				JSONArray items = mJson.getJSONArray("items");
				mIsCategory = false;
				for(int i = 0; i<items.length(); ++i){
					JSONObject item = items.getJSONObject(i);
					BookInfo it = new BookInfo(item, i);
					// Hidden children stay in the list but get order -1, a value
					// checkIsNewForAllBooks treats as known.
					if(it.isHidden()) it.setOrder(-1);
					it.setParrentId(parrentId);
					mItems.add(it);
					// Only a non-empty array makes this a category; an empty one leaves
					// mIsCategory false.
					mIsCategory = true;
				}
			} catch (JSONException e) {
			}
			// A second init() on the same JSON finds no items and starts from an empty list.
			mJson.remove("items");
		} else {
			//category without items
			if(mJson.has("mSumCost")){
				try {
					// Stored in hundredths, the same way saveToJSONObject writes it.
					mSumCost = mJson.getInt("mSumCost")/100.0F;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(mJson.has("mUnboughtCount")){
				try {
					mUnboughtCount = mJson.getInt("mUnboughtCount");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(mJson.has("mIsCategory")){
				try {
					mIsCategory = mJson.getBoolean("mIsCategory");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The parent id and prices are restored for books and categories alike.
		if(mJson.has("mParrentId")){
			try {
				mParrentId = mJson.getString("mParrentId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mJson.has("IAB_Price")){
			try {
				mIAB_Price = mJson.getString("IAB_Price");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mJson.has("LitresPrice")){
			try {
				mLitresPrice = mJson.getString("LitresPrice");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mJson.has("LitresBasePrice")){
			try {
				mLitresBasePrice = mJson.getString("LitresBasePrice");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<BookInfo> getCategoryList() {
		return mItems;
	}
	
	public int size() {
		return getCategoryList() == null ? 0 : getCategoryList().size();
	}

	/**
	 * Hidden books are silently skipped. An added book records this entry's id as its parent, and
	 * isCategory() becomes true.
	 */
	public void addBook(BookInfo book) {
		String parrentId = getBookID(); 
		if(book.isHidden()==false){
			book.setParrentId(parrentId);
			mItems.add(book);
		}
	}

	public void test(String parrentId) {
	}
	
	/**
	 * Goes through saveToJSONObject, so printing an entry also writes its cached fields into the
	 * JSON.
	 */
	@Override
	public String toString(){
		return saveToJSONObject().toString();
	}
	
	public String getAudioStreamPreviewUri() {
		try {
			return mJson.getJSONObject("preview").getJSONObject("itunes").getString("previewUrl");
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Falls back to purchase.itunes.artworkUrl100. A null result is not cached, so both lookups
	 * run again on the next call.
	 */
	public String getCoverPreviewUri() {
		if(mCoverPreviewUrl==null){
			try {
				mCoverPreviewUrl = mJson.getJSONObject("preview").getString("cover_preview");
			} catch (JSONException e) {
			}
			
			if(mCoverPreviewUrl==null){
				try {
					mCoverPreviewUrl = mJson.getJSONObject("purchase").getJSONObject("itunes").getString("artworkUrl100");
				} catch (JSONException e) {
				}
			}
		}
		return mCoverPreviewUrl;
	}
	
	//обновляем кэшированную ссылку и ссылки на обложки в JSON
	private void setCoverUris(String cover, String previewCover){
		mCoverPreviewUrl = previewCover;
		try {
			JSONObject preview = mJson.getJSONObject("preview");
			preview.put("cover", cover);
			preview.put("cover_preview", previewCover);
			mJson.put("preview", preview);
		} catch (JSONException e) {
		}
	}

	/**
	 * An entry with size 0, or with no size, is never new, whatever its flag says.
	 */
	public boolean isNew() {		
		if(getBookSize() == 0) return false;
		
		try {
			return mJson.getBoolean("isNew");
		} catch (JSONException e) {
		}
		return false;
	}
	
	public void markAsNew(boolean newOne){
		try {
			mJson.put("isNew", newOne);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void finalize(){}

	/**
	 * Clears the flag in memory and in the IS_NEW column. Returns early when isNew() is already
	 * false, which includes size-0 entries.
	 */
	public void resetNewFlag(){
		Log_debug.d(LOG_TAG, "resetNewFlag name = " + getBookName());
		if(isNew()==false) return; //no need in resetting flag

		Log_debug.i(LOG_TAG, "resetNewFlag name = " + getBookName());
		markAsNew(false);

		//Update database
		synchronized ("COM_MITABEX_BOOKS") {
			MyDatabase sqlDB = BookInfoDBHelper.getWritableDatabase(TheApp.getContext());
			ContentValues cv = new ContentValues();
			// isNew() is false after markAsNew(false), so 0 is written.
			cv.put("IS_NEW", isNew() ? 1 : 0);
			int rows = sqlDB.update("BOOKS", cv, "BOOK_STR_ID=?", new String[] { getBookID() });
			Log_debug.i(LOG_TAG, "updateToDBBuyed  bookID=" + getBookID() + " update rows=" + rows);
			sqlDB.close();
		}
	}

	public int getRating() {
		try {
			return mJson.getJSONObject("purchase").getJSONObject("litres").getInt("rating");
		} catch (JSONException e) {
		}
		return -1;
	}

	public String getMd5(){
		try {
			return mJson.getString("md5");
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Depends on getLocalFilename(), which checks the disk, so the answer changes as soon as the
	 * file is removed.
	 */
	public boolean isDownloaded() {
		return getLocalFilename()!=null;
	}

	/**
	 * Checked in this order: a confirmed bulk purchase in the initially free version counts every
	 * "bookshelf" id as bought through IAB. Next comes the stored isBuyed name. When that is NONE,
	 * the parent's isBuyed() is used, so buying a category also covers its books.
	 */
	protected BookInfo.BuyAt isRealBuyed() {
    	if(TheApp.getInstance().isFreeVersionInitialy() && TheApp.getInstance().isBulkPurchaseConfirmed() && getBookID().startsWith("bookshelf")) return BuyAt.IAB;
    	
    	BuyAt ret = BuyAt.NONE;
		try {
			String str = mJson.getString("isBuyed");
			if(str != null && str.length()!=0) {
				ret = BuyAt.valueOf(str);
			}
		} catch (JSONException e) {
		}
		// getParrent() asks the store again on each call.
		if((ret == BuyAt.NONE) && (getParrent()!=null)){
			ret = getParrent().isBuyed();
		}
		return ret;
	}
	
	public boolean canBeFreebie() {
		return !isCategory() && isIAB();
	}

	/**
	 * While a freebie is active, every book with an IAB sku reports IAB; otherwise the real stored
	 * state is returned.
	 */
	public BookInfo.BuyAt isBuyed() {
		if(FreebieManager.getInstance().isFreebieNow() && canBeFreebie()) return BuyAt.IAB;
		
		return isRealBuyed();
	}

	public void setBuyed(BuyAt bought) {
		try {
			mJson.put("isBuyed", bought.name());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates only the ISBUYED column; the JSON copy is changed in memory by setBuyed.
	 */
	public void setBuyedAndUpdateDB(Context context, BuyAt bought) {
    	setBuyed(bought);
    	synchronized ("COM_MITABEX_BOOKS") {
	    	MyDatabase sqlDB = BookInfoDBHelper.getWritableDatabase(context);
			ContentValues cv = new ContentValues();
	    	cv.put("ISBUYED", bought.name());
			int rows = sqlDB.update("BOOKS", cv, "BOOK_STR_ID=?", new String[] { getBookID() });
			Log_debug.i(LOG_TAG, "updateToDBBuyed bookID=" + getBookID()+" update rows="+rows);
			sqlDB.close();
    	}
	}

	public void updateToDBBuyed(BuyAt bought) {
	}

	/**
	 * Checked in this order: a yandex_promo entry when the build is unpaid and the promo is on,
	 * then purchase_for_freever.type in the initially free version, then the main purchase data.
	 * Each of the first two decides only when it gives a non-null answer.
	 */
	public boolean isPaid(){
    	if(TheApp.getInstance().isPaidVersion()==false && IABManager.isYandexPromo()){
    		Boolean yandex = isYandexPaid();
    		if(yandex != null) return yandex.booleanValue();
    	}

		if(TheApp.getInstance().isFreeVersionInitialy()){
    		Boolean isSubPaid = isRealSubPaid();
    		if(isSubPaid!=null) {
    			return isSubPaid.booleanValue();
    		}
    	}
    	return isRealPaid();
    }

	/**
	 * Uses the first purchase_for_promo entry whose promo_type is yandex_promo. Null means there
	 * is no such entry, and callers then move on to the next source.
	 */
	private Boolean isYandexPaid() {
		try {
			if(mJson.has("purchase_for_promo")){
				JSONArray promo = mJson.getJSONArray("purchase_for_promo");
				for(int i = 0; i<promo.length(); ++i){
					JSONObject json = promo.getJSONObject(i);
					if("yandex_promo".equals(json.getString("promo_type"))){
						return "paid".equals(json.getString("type"));
					}
				}
			}
		} catch (JSONException e) {
		}
		return null;
	}

	public boolean getParrentIsPaid() {
		BookInfo parrent = getParrent();
		if(parrent!=null){
			return parrent.isPaid();
		}
		return false;
	}

	/**
	 * Looks the parent up by id through the store returned for this entry; returns null when there
	 * is no store.
	 */
	public BookInfo getParrent() {
		if(sParrentCash!=null && sParrentCash.getBookID().equals(getParrentId())) return sParrentCash;
		
		BookInfoStore store = TheApp.RM().getMyStore(this);
		if(store==null) return null;
		
		return store.findBookInfoById(getParrentId());
	}

	/**
	 * Descends only into children whose id is a prefix of the id searched for. Searching "a12"
	 * among children "a1" and "b" enters "a1" and skips "b", so a book is found only when each
	 * ancestor's id is a prefix of its own.
	 */
	public BookInfo findBookInfoById(String bookId) {
		if(getCategoryList()==null) return null;
		
		for(BookInfo book: getCategoryList()){
			if(bookId.startsWith(book.getBookID())){
				if(bookId.equals(book.getBookID())){
					return book; 
				} else {
					BookInfo child = book.findBookInfoById(bookId);
					if(child!=null) return child;
				}
			}
		}
		return null;
	}

	/**
	 * When purchase.type exists, only "paid" counts as paid. When it is missing, the flat "ispaid"
	 * flag decides. When both are missing, books count as paid and categories as free.
	 */
	private boolean isRealPaid(){
		try {
			return "paid".equals(mJson.getJSONObject("purchase").getString("type"));
		} catch (JSONException e) {
			try {
				return mJson.getBoolean("ispaid");
			} catch (JSONException e1) {
	    		return isCategory()==false;
			}
		}
	}

	/**
	 * Returns false in the paid version, and null when purchase_for_freever has no type, so
	 * callers fall back to other sources.
	 */
	private Boolean isRealSubPaid() {
		if(TheApp.getInstance().isPaidVersion()) return false;
		try {
			JSONObject purchase_for_freever = mJson.getJSONObject("purchase_for_freever");
			return "paid".equals(purchase_for_freever.getString("type"));
		} catch (JSONException e) {
		}
		return null;
	}

	public boolean isPaidOptional(){
		if(TheApp.getInstance().isPaidVersionInitialy()==false) return false;

		try {
			String payType = mJson.getJSONObject("purchase").getString("type");
			return "optional".equals(payType);
		} catch (JSONException e) {
		}
		return false;
	}

	public long getBookSize() {
		try {
			return mJson.getLong("size");
		} catch (JSONException e) {
		}
		return 0;
	}
	
	/**
	 * A cached value is returned as it is. A JSON value gets the currency string appended unless
	 * it already contains it, so "99" becomes "99" followed by a space and the currency.
	 */
	public String getLitresPrice(){
		if(mLitresPrice!=null) return mLitresPrice;
		try {
			String studyPrice = mJson.getJSONObject("purchase").getJSONObject("litres").getString("price");
			String currency = TheApp.getContext().getString(TheApp.RM().get_string_strCurrency());
			if(studyPrice.contains(currency)==false){
				studyPrice += " " + currency;
			}
			return studyPrice;
		} catch (JSONException e) {
		}
		return "";
	}
	
	/**
	 * Updates the fields and the row's two price columns; the JSON purchase section is left as it
	 * was.
	 */
	public void setLitresPrice(String basePrice, String price){
		mLitresPrice = price;
		mLitresBasePrice = basePrice;
		synchronized ("COM_MITABEX_BOOKS") {
			MyDatabase sqlDB = BookInfoDBHelper.getWritableDatabase(TheApp.getContext());
			ContentValues cv = new ContentValues();
			cv.put("LITRES_PRICE", mLitresPrice);
			cv.put("LITRES_BASE_PRICE", mLitresBasePrice);
			int rows = sqlDB.update("BOOKS", cv, "BOOK_STR_ID=?", new String[] { getBookID() });
			Log_debug.i(LOG_TAG, "updateToDBBuyed bookID=" + getBookID()+" update rows="+rows);
			sqlDB.close();
		}
	}

	public String getIAB_Price() {
		return mIAB_Price;
	}

	/**
	 * Each call also writes the IAB_PRICE column through updateDB_IAB_Price.
	 */
	public void setIAB_Price(String price) {
		Log.e(LOG_TAG, "setPrice book="+getBookName()+" price="+price);
		mIAB_Price = price;
		updateDB_IAB_Price();
	}

	private void updateDB_IAB_Price(){
		ContentValues cv = new ContentValues();
		cv.put("IAB_PRICE", mIAB_Price);
		synchronized ("COM_MITABEX_BOOKS") {
			MyDatabase sqlDB = BookInfoDBHelper.getWritableDatabase(TheApp.getContext());
			sqlDB.update("BOOKS", cv, "BOOK_STR_ID=?", new String[] { getBookID() });
			sqlDB.close();
		}
	}

	public String getLitresBasePrice(){
		if(mLitresBasePrice!=null) return mLitresBasePrice;
		try {
			String studyPrice = mJson.getJSONObject("purchase").getJSONObject("litres").getString("base_price");
			String currency = TheApp.getContext().getString(TheApp.RM().get_string_strCurrency());
			if(studyPrice.contains(currency)==false){
				studyPrice += " " + currency;
			}
			return studyPrice;
		} catch (JSONException e) {
		}
		return "";
	}
	
	
	/**
	 * A null store means any store: the IAB price first, then Litres when there is no IAB price.
	 * For IAB, a book without an IAB sku gives null. For Litres, an empty or "0" price falls back
	 * to the base price.
	 */
	public String getPrice(BookInfo.BuyAt store) {
		String price = null;
		
		if(store==null || (store==BuyAt.IAB && isIAB())) price = getIAB_Price();
		
		if(store==BuyAt.LITRES || (store==null && price==null)) {
			price = getLitresPrice(); 
			if(price==null || price.length()==0 || price.equals("0")) price = getLitresBasePrice();
		}
		
		return  price;
	}

	public float getPriceNumber(BookInfo.BuyAt store) {
		return parcePrice(getPrice(store));
	}

	/**
	 * Adds the prices of unbought children, going down through child categories. A category with
	 * no loaded children returns the total cached from its row. mSumCost keeps the fraction but
	 * the return value drops it: children priced 1.5 and 2.25 leave 3.75 in mSumCost and return
	 * 3.0.
	 */
	public float getSumPriceNumber(BookInfo.BuyAt store){
		if(getCategoryList().size()==0 && mSumCost!=null) return mSumCost;
		mSumCost = 0.0f;
		for(BookInfo book: getCategoryList()){
			// Children that count as bought, including through a bought parent, are skipped.
			if(book.isBuyed()!=BuyAt.NONE) continue;
			
			if(book.isCategory() == false) mSumCost += book.getPriceNumber(store);
			else mSumCost += book.getSumPriceNumber(store);
		}
		return mSumCost.intValue();
	}
	
	public void updateSumPriceToDB(){
		synchronized ("COM_MITABEX_BOOKS") {
			MyDatabase sqlDB = BookInfoDBHelper.getWritableDatabase(TheApp.getContext());
			updateSumPriceToDB(sqlDB);
			sqlDB.close();
		}
	}
	
	/**
	 * The caller opens and closes the database. By operator precedence the condition is (a
	 * non-null, non-zero sum) or (a non-null unbought count), and only then are this row and,
	 * recursively, the children written.
	 */
	public void updateSumPriceToDB(MyDatabase sqlDB){
		if(mSumCost!=null && mSumCost != 0.0f || mUnboughtCount!=null){
			ContentValues cv = new ContentValues();
			// Converted to hundredths: 12.5 becomes 1250.
			if(mSumCost!=null && mSumCost != 0.0f) cv.put("SUM_COST", (int)(mSumCost*100));
			if(mUnboughtCount!=null) {
				cv.put("UNBOUGHT_COUNT", mUnboughtCount);
			}
			if(mCategoryCounter!=null) {
				cv.put("CATEGORY_COUNT", mCategoryCounter);
			}
			sqlDB.update("BOOKS", cv, "BOOK_STR_ID=?", new String[] { getBookID() });

			for(BookInfo book: getCategoryList()){
				book.updateSumPriceToDB(sqlDB);
			}
		}
	}
	
	/**
	 * Uses Java's float-to-string formatting, so 3.0f becomes "3.0".
	 */
	public static String PriceNumToString(float priceFloat){
		return priceFloat+"";
	}

	/**
	 * Turns a display price into a number. "1 234,50" becomes "1234,50", then "1234.50", then
	 * 1234.5. "1.234,50" becomes "1.234.50", and removing all but the last dot gives "1234.50".
	 * Null, or nothing left to parse such as "", returns 0.
	 */
	public static float parcePrice(String price) {
		try{
			if(price!=null){
				// Everything except digits, dots and commas is removed, including currency text
				// and spaces.
				price = price.replaceAll("[^0-9.,]", "");
	
				//Переводим метку ',' в '.'
				price = price.replace(',', '.');
				//Убираем все '.' кроме последней
				if(price.endsWith(".")) price = price.substring(0, price.length()-1);
				// Each pass removes the first dot. The loop stops when the first and last dot are
				// the same position, which also holds when no dot is left (both -1).
				while(true){
					int it = price.indexOf('.');
					if(it==price.lastIndexOf('.')) break;
					price = price.substring(0, it) + price.substring(it+1);
				}
				
				float priceFloat = Float.parseFloat(price);
				return priceFloat;
			}
		} catch (NumberFormatException e){
			e.printStackTrace();
		}
		return 0.0f;
	}
	
	public String getSumPrice(BookInfo.BuyAt store){
		return PriceNumToString(getSumPriceNumber(store));
	}
	
	/**
	 * Appends the skus of every paid IAB entry in the subtree, categories included, in list order;
	 * an sku that occurs more than once is added each time.
	 */
	public void addAllSkus(ArrayList<String> moreSkus) {
		if(getCategoryList()==null) return;
		for(BookInfo book: getCategoryList()){
			if(book.isCategory()) book.addAllSkus(moreSkus);
			if(book.isIAB() && book.isPaid()) {
				String sku = book.getIAB_SKU(); 
				moreSkus.add(sku);				
			}
		}
	}

	/**
	 * For each paid IAB entry in the subtree, stores the store's price, which also writes the row.
	 * When a purchase passes TheApp.verifyDeveloperPayload, the entry is marked bought through IAB
	 * and saved.
	 */
	public void checkAllIAP(Inventory inventory) {
		if(getCategoryList()==null) return;
		for(BookInfo book: getCategoryList()){
			if(book.isCategory()) book.checkAllIAP(inventory);
			if(book.isIAB() && book.isPaid()) {
				String sku = book.getIAB_SKU();
				Purchase cash = inventory.getPurchase(sku);
				SkuDetails details = inventory.getSkuDetails(sku);
				Log_debug.d(LOG_TAG, "Checking: "+sku+" = "+ cash + " details="+details);
				if(details!=null){
					Log_debug.d(LOG_TAG, "Checking: json="+details.getJson());
					book.setIAB_Price(details.getPrice());
				}
				if(cash!=null && TheApp.verifyDeveloperPayload(cash)){
					Log_debug.d(LOG_TAG, "We have purchase: "+ sku + " " +book.getBookName());
					book.setBuyedAndUpdateDB(TheApp.getContext(), BuyAt.IAB);
				}
			}
		}
	}

	/**
	 * With no usable price, returns only the buy label. Otherwise a trailing ".00" is cut, so
	 * "199.00" becomes "199", and on low screens the label and price are joined by a newline
	 * instead of a space.
	 */
	public String getBuyText(BookInfo.BuyAt store) {
		String price = getPrice(store);
		if(price == null || price.length()==0 || price.equals("0")){
			return TheApp.getContext().getString(TheApp.RM().get_string_btn_buy());
		} else {
			if(price.endsWith(".00")) price = price.substring(0, price.length()-3);
			//Для цены Литрес или при отсутствии цены IAB добавляем валюту, если её нет в строке
			if(store==BuyAt.LITRES || getIAB_Price()==null){
				String currency = TheApp.getContext().getString(TheApp.RM().get_string_strCurrency());
				if(price.contains(currency)==false){
					price += " " + currency;
				}
			}
			if(TheApp.isLowScreen()) {
				return TheApp.getContext().getString(TheApp.RM().get_string_btn_buy()) + "\n" + price;
			} else {
				return TheApp.getContext().getString(TheApp.RM().get_string_btn_buy()) + " " + price;
			}
		}
	}

	/**
	 * Cleans the title as generateLocalFilename does, but without the art suffix or the audio
	 * prefix: "A: B/C?" becomes "A. B_C.fb2.zip".
	 */
	public String generateOldLocalFileName(){
		if(!isAudio()){
			return getBookName()
			.replaceAll("[;:]", ".")
			.replaceAll("[\\/]", "_")
			.replaceAll("[!@#$%^&*()|?<\">+\\[\\]']", "")
			+".fb2.zip";
		} else {
			return "AudioBook " +
					getBookName()
					.replaceAll("[;:]", ".")
					.replaceAll("[\\/]", "_")
					.replaceAll("[!@#$%^&*()|?<\">+\\[\\]']", "");
		}
	}
	
	/**
	 * Books flagged localfile_must_be_hidden go to the hidden directory for their type and name;
	 * all others go to the normal one.
	 */
	public String generateLocalParentDir(boolean createIfNotExist){
		if(this.isLocalFileMustBeHidden()){
			return DirectoryCoordinator.getHiddenDir(getBookType(), getBookName(), createIfNotExist);
		}
		return DirectoryCoordinator.getDir(getBookType(), getBookName(), createIfNotExist);
	}
	
	public String generateFullLocalFilename(){
		return new File(generateLocalParentDir(true), generateLocalFilename()).getAbsolutePath();
	}

	public String generateFullLocalFilename(String extension){
		return new File(generateLocalParentDir(true), generateLocalFilename()).getAbsolutePath()+"."+extension;
	}

	/**
	 * The cleaned title plus " (art)" when an art number exists, so title "War; Peace" with art
	 * 123 gives "War. Peace (123)". No extension is added here.
	 */
	public String generateLocalFilename(){
		
		String res = getBookArt();
		if(res!=null && res.length()!=0 && !res.equals("0")) res = " ("+res+")";
		if(!isAudio()){
			res = getBookName()
					.replaceAll("[;:]", ".")
					.replaceAll("[\\/]", "_")
					.replaceAll("[!@#$%^&*()|?<\">+\\[\\]']", "") + res;
		} else {
			res = TheApp.RM().getAudioBookFilePrefix() +
					getBookName()
					.replaceAll("[;:]", ".")
					.replaceAll("[\\/]", "_")
					.replaceAll("[!@#$%^&*()|?<\">+\\[\\]']", "") + res;
		}
		return res;
	}

	/**
	 * Same naming as generateLocalFilename with a "Trial " prefix, ending in .fb2.zip for text and
	 * .mp3 for audio.
	 */
	public File generateTrialLocalFile(){
		String res = getBookArt();
		if(res!=null && res.length()!=0 && !res.equals("0")) res = " ("+res+")";
		if(!isAudio()){
			res = "Trial " + getBookName()
					.replaceAll("[;:]", ".")
					.replaceAll("[\\/]", "_")
					.replaceAll("[!@#$%^&*()|?<\">+\\[\\]']", "") + res+".fb2.zip";
		} else {
			res = "Trial " + TheApp.RM().getAudioBookFilePrefix() +
					getBookName()
					.replaceAll("[;:]", ".")
					.replaceAll("[\\/]", "_")
					.replaceAll("[!@#$%^&*()|?<\">+\\[\\]']", "") + res+".mp3";
		}
		return new File(generateLocalParentDir(true), res);
	}

	/**
	 * Returns null when the title is empty. A found path is cached but its existence is checked on
	 * every call; a null result starts a new search on the next call.
	 */
	public String getLocalFilename(){
		if(API8.isEmpty(getBookName())) return null;

		if(mLocalFilename == null){
			mLocalFilename = BookInfoUtils.isExistsAnyType(this, 
					generateLocalFilename()
					);
		}

		// Deleting the file clears the cache, so isDownloaded() becomes false on the next call.
		if(mLocalFilename!=null && new File(mLocalFilename).exists() == false) mLocalFilename = null;

		return mLocalFilename;
	}

	public BookInfoType getBookType() {
		Boolean subPaid = isRealSubPaid();
		if(subPaid==null) subPaid = false;
		if(getLocalContentId()!=-1 && subPaid==false){
			if(isAudio()) return BookInfoType.AUDIOFANDORIN;
			return BookInfoType.FANDORINBOOK;
		} else {
			if(isAudio()) return BookInfoType.AUDIOBOOK;
			return BookInfoType.TOP10X10;
		}
	}
	
	public String getVideoLink(){
		try {
			return mJson.getJSONObject("preview").getString("videoLink");
		} catch (JSONException e) {
		}
		return null;
	}
	public String getTrialUrl(){
		try {
			return mJson.getJSONObject("preview").getString("trial_url");
		} catch (JSONException e) {
		}
		return "";
	}
	
	/**
	 * Prefers download.url and falls back to download.short_url; returns "" when neither exists.
	 */
	public String getGlobalFilename(){
		try {
			return mJson.getJSONObject("download").getString("url");
		} catch (JSONException e) {
			try {
				return mJson.getJSONObject("download").getString("short_url");
			} catch (JSONException e1) {
			}
		}
		return "";
	}

	public String getGlobalDemoFilename(){
		try {
			return mJson.getJSONObject("download").getString("demo_short_url");
		} catch (JSONException e) {
		}
		return "";
	}

	/**
	 * Read as a string and parsed; returns -1 when the key is absent or not a number.
	 */
	public int getLocalContentId(){
		try {
			return Integer.parseInt(mJson.getString("local_content_id"));	
		} catch(NumberFormatException exdept) {
		} catch (JSONException e) {
		}
		return -1;
	}
	
	/**
	 * Cached after the first successful read. A missing id returns "" without caching, so a later
	 * put of "id" is still seen; once cached, later changes to the JSON "id" are not.
	 */
	public String getBookID() {
		if(id==null) {
			try {
				id = mJson.getString("id");
			} catch (JSONException e) {
				return "";
			}
		}
		return id;
	}
	
	public boolean isDemoAudio(){
		return isAudio() && isPaid() && isBuyed()==BuyAt.NONE;
	}
	
	/**
	 * Reads the JSON each time. A missing order returns 0 and leaves the field unchanged.
	 */
	public int getOrder(){
		try {
			order = mJson.getInt("order");
		} catch (JSONException e) {
			return 0;
		}
		return order;
	}

	private void setOrder(int order){
		try {
			this.order = order;
			mJson.put("order", order);
		} catch (JSONException e) {
		}
	}

	public void setDownloaded(boolean isDownloaded) {
	}

	public void setLocalFilename(String filename){
	}

	public void SaveLocalFilenameToDB(String filename, boolean isExists){
	}
	
	/**
	 * Either the "hidden" flag or the "hidden_in_android_tablets" flag hides the entry.
	 */
	public boolean isHidden(){
		try {
			if(mJson.getBoolean("hidden")) return true;
		} catch (JSONException e) {
		}

		try {
			if(mJson.getBoolean("hidden_in_android_tablets")) return true;
		} catch (JSONException e) {
		}
		
		return false;
	}
	
	/**
	 * A negative order alone is not enough: the book must also be neither downloaded nor bought.
	 */
	public boolean isDeleted(){
		return isHidden() || 
				(getOrder() < 0 && isDownloaded()==false && isBuyed()==BuyAt.NONE);
	}
	
	/**
	 * Returns Notcontent when the key is absent or empty; an unknown name makes valueOf throw.
	 */
	public LitresQuery.LitresBuyType getLitresBuyType() {
		try {
			String str = mJson.getString("litresBuyType");
			if(str != null && str.length()!=0) return LitresQuery.LitresBuyType.valueOf(str);
		} catch (JSONException e) {
		}
		return LitresQuery.LitresBuyType.Notcontent;
	}
	
	@Override
	public boolean equals(Object another){
		return (another instanceof BookInfo) && (getBookID().equals(((BookInfo)another).getBookID()));
	}

	@Override
	public int hashCode() {
		return getBookID().hashCode();
	}

	public String getComment() {
		try {
			return mJson.getString("annotation");
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * In an unpaid build with the promo on, a yandex_promo entry marked not paid rules IAB out.
	 * Otherwise the free-version sku decides first. In an unpaid build that has a
	 * purchase_for_freever section, that section alone decides; in other cases
	 * purchase.google_inapp decides.
	 */
	public boolean isIAB() {
		if(TheApp.getInstance().isPaidVersion()==false && IABManager.isYandexPromo()){
    		Boolean yandex = isYandexPaid();
    		if(yandex != null && !yandex.booleanValue()) return false;
    	}
		
		if(hasSubIAB_SKU()) return true;
		try {
			// Reached when the free-version section has no Google sku; the answer is then false
			// whatever the main purchase section holds.
			if(TheApp.getInstance().isPaidVersion()==false && mJson.has("purchase_for_freever")) 
				return mJson.getJSONObject("purchase_for_freever").getJSONObject("google_inapp").has("sku");
			return mJson.getJSONObject("purchase").getJSONObject("google_inapp").has("sku");
		} catch (JSONException e) {
			return false;
		}
	}
	
	private String getSubIAB_SKU(){
		if(TheApp.getInstance().isPaidVersion()) return null;
		
		try {
			return mJson.getJSONObject("purchase_for_freever").getJSONObject("google_inapp").getString("sku").toLowerCase();
		} catch (JSONException e) {
		}
		return null;
	}
	
	private boolean hasSubIAB_SKU(){
		if(TheApp.getInstance().isPaidVersion()) return false;
		try {
			return mJson.getJSONObject("purchase_for_freever").getJSONObject("google_inapp").has("sku");
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * The free-version sku, available only in unpaid builds, is preferred over the main one.
	 */
	public String getIAB_SKU(){
		String name = getSubIAB_SKU();
		if(name!=null) return name;
		
		try {
			//Sku for google must be in lower case
			return mJson.getJSONObject("purchase").getJSONObject("google_inapp").getString("sku").toLowerCase();
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Uses the free-version art only when purchase.litres.art is missing; returns "" when neither
	 * exists.
	 */
	public String getBookArt() {
		try {
			return mJson.getJSONObject("purchase").getJSONObject("litres").getString("art");
		} catch (JSONException e) {
			return getBookSubArt();
		}
	}

	private String getBookSubArt(){
		if(TheApp.getInstance().isPaidVersion()) return "";
		try {
			return mJson.getJSONObject("purchase_for_freever").getJSONObject("litres").getString("art");
		} catch (JSONException e) {
		}
		return "";
	}
	
	public boolean hasBookArt(){
		String art = getBookArt();
		return art!=null && art.length()!=0 && !art.equals("0");
	}
	
	/**
	 * Looks at direct children only.
	 */
	public boolean isIABpresent() {
		for(BookInfo book: getCategoryList()){
			if(book.isIAB()) return true;
		}
		return false;
	}
	
	public BookInfo getItem(int index){
		return getCategoryList().get(index);
	}

	/**
	 * Searches the whole subtree by id through getBookIdMap(), which also resets every child's
	 * parent id on the way.
	 */
	public boolean isMyBook(BookInfo category){
		if(isCategory()){
			return getBookIdMap().containsKey(category.getBookID());
		}
		return false;
	}
	
	/**
	 * Depth-first search that returns the first match, checking this entry before its children.
	 */
	public BookInfo getCategory(String id){
		if(getBookID().equals(id)) return this;
		if(isCategory()){
			for(BookInfo me: getCategoryList()){
				BookInfo ret = me.getCategory(id);
				if(ret!=null) return ret;
			}
		}
		return null;
	}
	
	/**
	 * Copies the fields into mJson under the keys init() reads, so this JSON passed to a
	 * constructor later restores them; the sum is stored in hundredths. Children are not written
	 * back, because init() removed "items".
	 */
	public JSONObject saveToJSONObject() {
		if(mParrentId!=null){
			try {
				mJson.put("mParrentId", mParrentId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mIAB_Price!=null){
			try {
				mJson.put("IAB_Price", mIAB_Price);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mLitresPrice!=null){
			try {
				mJson.put("LitresPrice", mLitresPrice);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mLitresBasePrice!=null){
			try {
				mJson.put("LitresBasePrice", mLitresBasePrice);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			mJson.put("mIsCategory", mIsCategory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(mSumCost!=null){
			try {
				mJson.put("mSumCost", (int)(mSumCost*100));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(mUnboughtCount!=null){
			try {
				mJson.put("mUnboughtCount", (int)(mUnboughtCount));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mJson;
	}

	/**
	 * Maps art to book across the subtree. A later entry with the same art overwrites an earlier
	 * one, and books without art share the key "".
	 */
	private void addLitresArtMap(HashMap<String, BookInfo> mLitresArt){
		for(BookInfo book: getCategoryList()){
			if(book.getBookArt()!=null) mLitresArt.put(book.getBookArt(), book);
			if(book.isCategory()) book.addLitresArtMap(mLitresArt);
		}
	}

	protected HashMap<String, BookInfo> getLitresArtMap(){
		HashMap<String, BookInfo> mLitresArt = new HashMap<String, BookInfo>();
		addLitresArtMap(mLitresArt);
		return mLitresArt;
	}	
	
	/**
	 * Also resets every child's parent id to the id of its container.
	 */
	private void addBookIdMap(HashMap<String, BookInfo> mBookIdArt){
		for(BookInfo book: getCategoryList()){
			book.setParrentId(getBookID());
			mBookIdArt.put(book.getBookID(), book);
			if(book.isCategory()) book.addBookIdMap(mBookIdArt);
		}
	}
	
	protected HashMap<String, BookInfo> getBookIdMap(){
		HashMap<String, BookInfo> mBookIdArt = new HashMap<String, BookInfo>();
		addBookIdMap(mBookIdArt);
		return mBookIdArt;
	}	
	
	/**
	 * Marks books in the subtree as new according to the map lookup, which uses each book's id as
	 * the key. Returns the number of books marked new that also report isNew() true.
	 */
	protected int checkIsNewForAllBooks(HashMap<String, BookInfo> mLitresArtMap){
		int counter = 0;
		for(int i = 0; i<getCategoryList().size(); ++i){
			BookInfo book = getCategoryList().get(i);

			//Known or deleted books stay as they are unless the downloaded file fails the md5 check
			BookInfo srcBook = mLitresArtMap.get(book.getBookID());
			if( (srcBook!=null && (!srcBook.isNew() || srcBook.isDownloaded())) || book.getOrder()==-1){
				if(book.isDownloaded() && book.getMd5()!=null
						&& MD5Check.checkMD5(book.getMd5(), new File(book.getLocalFilename()))==false){
					book.markAsNew(true);
					// isNew() is checked again because size-0 entries stay not new after
					// markAsNew(true).
					if(book.isNew()) ++counter;
				}
			} else {
				book.markAsNew(true);
				if(book.isNew()) ++counter;
			}
			if(book.isCategory()){
				counter += book.checkIsNewForAllBooks(mLitresArtMap);
			}
		}
		return counter;
	}

	/**
	 * Counts new books across the subtree, going down into child categories. A category with no
	 * loaded children returns the CATEGORY_COUNT value from its row.
	 */
	public int getCategoryCounter() {
		if(isCategory()==false) return 0;
		
		if(getCategoryList().size()==0 && mCategoryCounter!=null) return mCategoryCounter;

		mCategoryCounter = 0;
		for(BookInfo book: getCategoryList()){
			if(book.isCategory()){
				mCategoryCounter += book.getCategoryCounter();
			} else {
				if(book.isNew()){
					++mCategoryCounter;
				}
			}
		}
		return mCategoryCounter;
	}

	/**
	 * Sets the cached count to 0 and writes 0 to the row's CATEGORY_COUNT.
	 */
	public void resetCategoryCounter() {
		Log.e(LOG_TAG, "resetCategoryCounter mCategoryCounter="+mCategoryCounter);
		MyDatabase sqlDB = BookInfoDBHelper.getWritableDatabase(TheApp.getStaticApplicationContext());
		mCategoryCounter = 0;
		ContentValues cv = new ContentValues();
		cv.put("CATEGORY_COUNT", mCategoryCounter);
		int rows = sqlDB.update("BOOKS", cv, "BOOK_STR_ID=?", new String[] { getBookID() });
		Log.e(LOG_TAG, "resetCategoryCounter rows="+rows);
		sqlDB.close();
	}

	/**
	 * A paid, unbought, not-downloaded entry counts once and its children are not visited; any
	 * other category is descended into.
	 */
	private int getUnboughtBooksCountRecursively(ArrayList<BookInfo> books){
		int unboughtCount = 0;
		for(BookInfo book: books){
			if(book.isPaid() && book.isBuyed()==BuyAt.NONE && !book.isDownloaded()) {
				++unboughtCount;
				continue;
			}
			if(book.isCategory()) unboughtCount += getUnboughtBooksCountRecursively(book.getCategoryList());
		}
		return unboughtCount;
	}
	
	/**
	 * A category with no loaded children returns the UNBOUGHT_COUNT value from its row.
	 */
	public int getUnboughtBooksCount() {
		if(getCategoryList().size()==0 && mUnboughtCount!=null) return mUnboughtCount;
		
		mUnboughtCount = getUnboughtBooksCountRecursively(getCategoryList());
		
		return mUnboughtCount;
	}

	/**
	 * Chooses the cover in the same order as drawCover: a drawable, then a bundled .png or .jpg
	 * asset encoded to base64 (the bitmap is recycled after encoding), otherwise the cover URL
	 * string.
	 */
	public ItemData getItemData(){
		ItemData itemData = new ItemData();
		itemData.put("book_title",  getBookName());
		itemData.put("book_author",  getBookAuthor());
		itemData.put("book_author1",  getBookAuthor());
		
		if(hasCoverResId()) {
			itemData.put("book_cover_page_full",  MiscDraw.ImageResIdToBase64(getCoverResId(TheApp.getStaticApplicationContext()), 10));
		} else {
			Bitmap bm = MiscDraw.getBitmapFromAsset(TheApp.getStaticApplicationContext(), "covers/"+getIAB_SKU()+".png");
			if(bm!=null){
				itemData.put("book_cover_page_full",  MiscDraw.BitmapToBase64(bm, 10));
				MiscDraw.recycleBitmap(bm);
			} else {
				bm = MiscDraw.getBitmapFromAsset(TheApp.getStaticApplicationContext(), "covers/"+getIAB_SKU()+".jpg");
				if(bm!=null){
					itemData.put("book_cover_page_full",  MiscDraw.BitmapToBase64(bm, 10));
					MiscDraw.recycleBitmap(bm);
				} else {
					itemData.put("book_cover_page_full",  getCover());
				}
			}
		}
		
		// Both keys carry the same cover value.
		itemData.put("book_cover_page",  itemData.get("book_cover_page_full"));
		return itemData;
	}
}
