/*
 * Shows a dialog-sized screen with one book's cover, title, author, annotation, prices, rating and
 * needed disk space, and returns the user's purchase or download choice to the activity that
 * opened it. Callers use the static show methods. These put the book into the intent as a JSON
 * string, along with its type, an update flag and an unbought count, and start the screen for a
 * result. onCreate parses the book and sets up views by BookInfoType. It can refresh price,
 * rating, cover and audio size through LitresQuery callbacks and a background dir-info request.
 * showFreeSpace fills bookSize and bytesAvailable, and onClickBuy checks them before Buy returns
 * RESULT_OK with the book, store and SKU.
 */
package com.mitabex.ebookengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mitabex.ebookengine.TheApp.StoreType;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfo.BookInfoType;
import com.mitabex.ebookengine.bookinfo.BookInfo.BuyAt;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.Top10DownloadFinish;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresAnswer.Entity;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.litres.LitresQuery.OnGetDataFinishListener;
import com.mitabex.ebookengine.litres.LitresXmlParser;
import com.mitabex.ebookengine.litres.catalit.ActivityLitresSearchResult;
import com.mitabex.ebookengine.ui.AkuninButton;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.CoverImageView.CoverType;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.MiscText;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ActivityBookInfo extends Activity
{	
	private final static String LOG_TAG="BookInfoActivity";
	
	/**
	 * Request code and intent action for showAndClose; onCreate compares the "action" extra with
	 * it to go straight to a purchase.
	 */
	private static final int ACTION_SHOW_AND_CLOSE = 1;
	/**
	 * Request code used by showOnHomeScreen, so the caller can tell a home-screen purchase result
	 * from the ordinary request code 1.
	 */
	public static final int HOMESCREEN_BOOK_BUY_ID = 34;

	/**
	 * Set when a catalog query reports an error; the next buy or trial click then shows
	 * NeedWifiDialog and clears it.
	 */
	private boolean isNoInternet=false;
	
	protected BookInfo mBookInfo;
	protected BookInfoType bookType;

	protected CoverImageView imgBICover;
	private TextView bookAuthor;
	private TextView bookAnnotation;
	private ScrollView layoutAnnotation;
	protected AkuninImageButton btnBuyIAB;
	protected TextView txtBIPrice;
	private TextView txtBIPriceMin;
	protected TextView txtBytesAlailable;
	protected TextView txtBytesNeed;
	protected TextView bookName;
	/**
	 * Book size in bytes; 0 means unknown, which makes showFreeSpace hide both space labels. Audio
	 * paths overwrite it with summed file sizes.
	 */
	protected long bookSize = 0;
	/**
	 * Usable bytes on the target volume as measured by showFreeSpace; it stays -1 until measured,
	 * and then onClickBuy skips the space check.
	 */
	protected long bytesAvailable = -1;
	/**
	 * Result code returned by onClickBulkBuy when the user picks the whole parent bundle instead
	 * of this book.
	 */
	public static final int RESULT_BULK_BUY = 2;
	private AkuninImageButton btnBuyLitres;
	/**
	 * Read from the isNeedToUpdateData extra. When false, the screen uses values stored in
	 * BookInfo, makes no catalog requests, and the progress spinner methods do nothing.
	 */
	private boolean isNeedToUpdateData=true;
	private View free_panel;
	private View buttons_panel;
	/**
	 * Rotation shared by start and stop; it is created lazily because stopProgressAnimation sets
	 * it to null.
	 */
	private Animation mAnim=null;
	protected View progressDataUpdate;
	
	/**
	 * Serializes the book with toString, which onCreate reads back through a JSONObject, and marks
	 * the launch so that onCreate hands off to Buy at once when the network is up. No typeOfBook
	 * extra is added here.
	 */
	public static void showAndClose(Activity context, BookInfo bookInfo)
	{
		Intent intent = new Intent(context, ActivityBookInfo.class);
		intent.putExtra("bookInfo",bookInfo.toString());
		intent.putExtra("action",ACTION_SHOW_AND_CLOSE);
		context.startActivityForResult(intent,ACTION_SHOW_AND_CLOSE);
	}
	/**
	 * Uses request code HOMESCREEN_BOOK_BUY_ID and always asks for fresh catalog data.
	 */
	public static void showOnHomeScreen(Activity context,BookInfo bookInfo)
	{
		show(context,bookInfo,bookInfo.getBookType(),HOMESCREEN_BOOK_BUY_ID,true,-1);
	}	
	public static void show(Activity context,BookInfo bookInfo,boolean needToUpdateData)
	{
		show(context,bookInfo,bookInfo.getBookType(),1,needToUpdateData,-1);
	}
	public static void show(Activity context,BookInfo bookInfo,boolean needToUpdateData,int unboughtBooksCount)
	{
		show(context,bookInfo,bookInfo.getBookType(),1,needToUpdateData,unboughtBooksCount);
	}
	/**
	 * Common launcher. The type is sent as its ordinal and restored with BookInfoType.values(), so
	 * reordering that enum changes how a launched screen reads it. parrentBookId becomes the
	 * request code the caller sees in onActivityResult.
	 */
	private static void show(Activity context,BookInfo bookInfo,BookInfoType bookType,int parrentBookId,boolean needToUpdateData,int unboughtBooksCount)
	{
		Intent intent = new Intent(context, ActivityBookInfo.class);
		intent.putExtra("typeOfBook",bookType.ordinal());
		intent.putExtra("isNeedToUpdateData",needToUpdateData);
		intent.putExtra("bookInfo",bookInfo.toString());
		intent.putExtra("unboughtBooksCount",unboughtBooksCount);
		context.startActivityForResult(intent, parrentBookId);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	
        setContentView(TheApp.RM().get_layout_activity_bookinfo());
        // Width is 9/10 of the display, e.g. 720 px gives 648 px; height follows the content.
        getWindow().setLayout(TheApp.getDisplayWidth()*9/10, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // Without a connection the screen closes at once, after the helper has shown its message.
        if (!MiscNetwork.checkInternetAndShowMessage(ActivityBookInfo.this))
       	{
   	        finish();
   	        return;
       	}
 
   		final Intent intent = getIntent();
	   	
   		EbrActivity.fontToAllTextView(findViewById(TheApp.RM().get_id_root()));
   		
		try
		{
			// The book must round-trip through JSON; a malformed string closes the screen instead
			// of leaving mBookInfo null for the code below.
			mBookInfo = new BookInfo(new JSONObject(intent.getExtras().getString("bookInfo")));
		} catch (JSONException e2) {
			e2.printStackTrace();
	        finish();
	        return;
		}

   		// Missing extras read as 0 for the count, and as true for the update flag.
   		int unboughtBooksCount = intent.getExtras().getInt("unboughtBooksCount");
   		isNeedToUpdateData = intent.getExtras().getBoolean("isNeedToUpdateData",true);
   		
   		
   		if (mBookInfo != null)
   		{
   	   		mBookInfo.resetNewFlag();
   	   		// A book already on disk is opened through EntityMan and this screen is finished.
   	   		if (mBookInfo.isDownloaded())
   	   		{
   				EntityMan.launch(ActivityBookInfo.this, mBookInfo.getLocalFilename());
   				finish();
   	   		}
   		}
   		
		// A showAndClose launch with a network connection hands off to Buy and returns before any
		// view is bound.
		if (intent.getExtras().getInt("action")== ACTION_SHOW_AND_CLOSE)
		{
			if (MiscNetwork.isNetworkConnected(ActivityBookInfo.this))
			{
				Buy(BuyAt.LITRES,null);
				return;
			}
		}

		bookSize = mBookInfo.getBookSize();
		// Ordinal index back into the enum; a missing extra gives index 0.
		bookType = BookInfoType.values()[intent.getExtras().getInt("typeOfBook")];

		imgBICover = (CoverImageView) findViewById(TheApp.RM().get_id_imgBICover());
		imgBICover.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				imgBICover.openImageViewer();
			}
		});
		// Draws the cover from stored data now; a catalog answer may redraw it later with fresh
		// cover URLs.
		mBookInfo.drawCover(imgBICover,CoverType.BIG);
		bookAnnotation = (TextView) findViewById(TheApp.RM().get_id_txtBIAnnotation());
		layoutAnnotation = (ScrollView) findViewById(TheApp.RM().get_id_layoutAnnotation());
		free_panel = findViewById(TheApp.RM().get_id_free_panel());
		buttons_panel = findViewById(TheApp.RM().get_id_button_panel());
		bookName = (TextView) findViewById(TheApp.RM().get_id_txtBIBookName());
		bookName.setText(mBookInfo.getTitle());
    	bookAuthor = (TextView) findViewById(TheApp.RM().get_id_txtBIAuthor());
    	bookAuthor.setText(mBookInfo.getBookAuthor());
    	btnBuyLitres = (AkuninImageButton) findViewById(TheApp.RM().get_id_btnBuyLitres()); 
    	btnBuyIAB = (AkuninImageButton) findViewById(TheApp.RM().get_id_btnBuyIAB()); 
    	btnBuyIAB.setText(mBookInfo.getBuyText(BuyAt.IAB));
    	if (TheApp.IAB_STORE == StoreType.Yandex)
    		btnBuyIAB.setIcon(TheApp.RM().get_drawable_button_icon_yan());
    	progressDataUpdate = findViewById(TheApp.RM().get_id_progressDataUpdate()); 
    	txtBIPrice = (TextView) findViewById(TheApp.RM().get_id_txtBIPrice());
    	txtBIPriceMin = (TextView) findViewById(TheApp.RM().get_id_txtBIPriceMin());
    	txtBytesAlailable = (TextView) findViewById(TheApp.RM().get_id_txtBytesAlailable());
    	txtBytesNeed = (TextView) findViewById(TheApp.RM().get_id_txtBytesNeed());

    	// A usable catalog art id is non-null, non-empty and not "0". The same test gates the
    	// Similar button, the catalog queries and the Litres buy button below.
    	if (mBookInfo.getBookArt() != null && mBookInfo.getBookArt().length() != 0 && !mBookInfo.getBookArt().equals("0")) 
    	{
    		findViewById(TheApp.RM().get_id_btnSimilar()).setVisibility(View.VISIBLE);
    	}
        else
        	findViewById(TheApp.RM().get_id_btnSimilar()).setVisibility(View.GONE);
    	
    	// Trial is offered only for paid books that have one.
    	if (mBookInfo.hasTrial() && mBookInfo.isPaid())
    	{
    		findViewById(TheApp.RM().get_id_btnTrial()).setVisibility(View.VISIBLE);	    		
    	}    	
        else
        	findViewById(TheApp.RM().get_id_btnTrial()).setVisibility(View.GONE);	    		
    	
    	if (mBookInfo.isNew())
    		mBookInfo.resetNewFlag();
    	
    	// The annotation scroll area is hidden at the end only when both flags are true; the type
    	// branches below set them.
    	boolean isAnnotationEmpty=false;
    	boolean isPriceBlockEmpty=false;
        // Audiobooks and TOP10X10 entries share the annotation, size and price logic that follows.
        if ((bookType == BookInfoType.AUDIOBOOK) || (bookType == BookInfoType.TOP10X10))
    	{
    		String annotation = mBookInfo.getBookAnnotation();
    		if (annotation == null || annotation.length() == 0)
    		{
    			bookAnnotation.setVisibility(View.GONE);
    			
        		isAnnotationEmpty =true;
    		}
    		else
    		{
    			// The annotation is HTML; Html.fromHtml turns it into plain text, dropping tags
    			// such as <p> before display.
    			String txt_annotation = Html.fromHtml(annotation).toString();
    			bookAnnotation.setText(txt_annotation);
    		}
    		
    		// An in-app SKU is the only case in which this branch fills in the audio size.
    		if (mBookInfo.getIAB_SKU() != null && mBookInfo.getIAB_SKU().length() != 0)
    		{
    			// если размер аудиокниги неизвестен, запросить размер её файлов у сервера
    			if (bookSize == 0 && mBookInfo.isAudio())
    			{
        	    	startProgressAnimation();
    				// Runs off the UI thread. It downloads an XML dir-info listing from the book's
    				// global URL and sums the size attributes of its file entries. A parse or I/O
    				// error returns 0, which hides the space labels.
    				AsyncEbrTask<String,Void,Long> getDirInfo = new AsyncEbrTask<String,Void,Long>()
    						{
		    					@Override
		    					protected Long doInBackground(String... params) {
		    				    	LitresAnswer answer=null;
		    				    	long totalBytes=0;
		    				    	
		    				    	HttpURLConnection urlConnection = null;
		    						try {
		    			    		    URL url = new URL(params[0]);
		    					    	urlConnection = (HttpURLConnection) url.openConnection();
		    					    	// enable us to get data
		    					    	urlConnection.setDoInput(true);
		    			                urlConnection.connect();
		    			                InputStream is = urlConnection.getInputStream();
		    			                BufferedInputStream bis = new BufferedInputStream(is);
		    			                try {
		    				            	answer = new LitresXmlParser().parse(bis);
		    			                } finally {
		    				            	// Closes the buffered stream and then the raw stream
		    				            	// even when parsing throws; the outer finally drops
		    				            	// the connection.
		    				            	bis.close();
		    				            	is.close();
		    			                }
		    						} catch (XmlPullParserException e) {
		    							e.printStackTrace();
		    							return 0l;
		    						} catch (IOException e) {
		    							e.printStackTrace();
		    							return 0l;
		    						} finally {
		    							if (urlConnection != null)
		    								urlConnection.disconnect();
		    						}
		                   			if (answer != null)
		                   			{
		                				// Example: three files with sizes 1000, 2000 and "x" give
		                				// 3000, because an unparsable size is logged and skipped.
		                				List<Entity> ents = answer.tag("dir-info").tags("file");
		                				Log_debug.i(LOG_TAG, "DIR_INFO files.size()="+ents.size());
		                				for (Entity ent : ents)
		                				{
		                					try { 
		                						totalBytes += Integer.parseInt(ent.getAttr("size"));
		                					} 
		                					catch (NumberFormatException nfe) {
		                						nfe.printStackTrace();
		                					}
		                				}
		                				return totalBytes;
		                			}
		                   			return 0l;
		    					}
		    			    	@Override
		    			    	protected void onPostExecute(Long result) {
		    			    		stopProgressAnimation();
		       			    		bookSize = result;
		    		    	    	showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
		    			    	}
    						};
					    	// The global filename is the dir-info URL, passed as params[0].
					    	String[] params = new String[1];
							params[0] = mBookInfo.getGlobalFilename();
							getDirInfo.NetworkQueryExecute(params);
    			}
    			else
        	    	showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
    		}
        	if (mBookInfo.getBookArt() != null && mBookInfo.getBookArt().length() != 0 && !mBookInfo.getBookArt().equals("0"))
        	{
        		// With updates on, the catalog is queried for this art id; the callback then
        		// rewrites price, rating, size and cover.
        		if (isNeedToUpdateData)
        		{
            		startProgressAnimation();

            		LitresQuery query = new LitresQuery(this,new OnGetDataFinishListener() {
						
						@SuppressLint("NewApi")
						@Override
						public void onGetDataFinish(LitresAnswer answer) {
	     					stopProgressAnimation();
	   		    				
							// On error the views keep the stored values, and the flag makes the
							// next buy click show the network dialog.
							if (answer.isError())
							{
								Log_debug.e(LOG_TAG, "ErrorType="+answer.getErrorType());
					       		Log_debug.e(LOG_TAG, answer.getErrorMessage());
								isNoInternet=true;
					   		}
							else
							{
								// Reads the fb2-book element under catalit-fb2-books; an empty
								// entity means the catalog has no entry for this id.
								LitresAnswer.Entity book = answer.tag("catalit-fb2-books").tag("fb2-book");
								if (!book.isEmpty())
								{
									// For an in-app audiobook, the store price and buy text set
									// earlier are kept.
									if (bookType == BookInfoType.AUDIOBOOK && (mBookInfo.getIAB_SKU() != null ) && (mBookInfo.getIAB_SKU().length() != 0))
									{
							    				// Info for audiobook in-app purchase:
							    				// we have already taken Price and BuyText - don't rewrite it
									}
									else
									{
										if (book.getAttr("copyright").equalsIgnoreCase("Public Domain"))
										{
						    				txtBIPrice.setVisibility(View.GONE);
						    				txtBIPriceMin.setVisibility(View.GONE);
					    				}
										else
										{
						    				txtBIPrice.setVisibility(View.VISIBLE);
						    				txtBIPriceMin.setVisibility(View.VISIBLE);
					    				}

					    				// Saves both prices into the book first, so the labels
					    				// read them back through the getters.
					    				mBookInfo.setLitresPrice(book.getAttr("base_price"),book.getAttr("price"));
					    				txtBIPrice.setText(getResources().getString(TheApp.RM().get_string_strBasePrice())+" "+mBookInfo.getLitresBasePrice()+" "+getResources().getString(TheApp.RM().get_string_strCurrency()));
					    				txtBIPriceMin.setText(getResources().getString(TheApp.RM().get_string_strSalePrice())+" "+mBookInfo.getLitresPrice()+" "+getResources().getString(TheApp.RM().get_string_strCurrency()));
				    	
						    			// -1 means no rating. An empty or non-numeric attribute
						    			// leaves it at -1, which hides the bar.
						    			int rating = -1;
						    	    	try
						    	    	{
						    	    		String rating_str = book.getAttr("rating");

						    	    		if (rating_str.length() != 0)
 				    	    			  		rating = Integer.parseInt(rating_str);
						    	    	} 
						    	    	catch (NumberFormatException nfe) {
						    	    		nfe.printStackTrace();
						    			}
						    	    	Log.d(LOG_TAG, "rating="+rating);
						    	    	// Example: a catalog rating of 7 shows as 3.5 of 5 stars;
						    	    	// the bar is disabled, so it only displays the value.
						    	    	if (rating != -1)
						    	    	{
					    	    			RatingBar rbar = ((RatingBar) findViewById(TheApp.RM().get_id_rating())); 
						    	    		rbar.setVisibility(View.VISIBLE);
						    	    		rbar.setEnabled(false);
						    	    		rbar.setRating(rating/2.0f); // rating scale 10 -> 5
						    	    	}
						    	    	else
						    	    		findViewById(TheApp.RM().get_id_rating()).setVisibility(View.GONE);
									}

									// Audiobook size is recomputed from the answer. It is reset to
									// 0, then the size of each file in the group picked by
									// getAudioBookGroupId is added.
									if (bookType == BookInfoType.AUDIOBOOK)
									{
						    			bookSize =0;
						    			List<Entity> groups = book.tag("files").tags("group");
						    			// must sum sizes from only 1 group
						    			String firstFileGroup = BookInfoProgresser.getAudioBookGroupId(groups); 
						    			
		    			    			
						    			// Example: group A has files of 10 and 20, and group B has
						    			// a file of 30. If A is picked the size is 30 and the loop
						    			// stops before B; if B is picked, A is skipped by the
						    			// continue.
						    			for (LitresAnswer.Entity group : groups)
						    			{
						    				if (!group.getAttr("group_id").equalsIgnoreCase(firstFileGroup)) continue;
											for (LitresAnswer.Entity file : group.tags("file"))
											{
												try { 
													bookSize += Integer.parseInt(file.getAttr("size"));
												} 
												catch (NumberFormatException nfe) {
													nfe.printStackTrace();
												}
											}
											break; // only the matching group is needed
						    			}
									}
			    	    	    	// Shown before the cover is redrawn, whether or not the size
			    	    	    	// changed.
			    	    	    	showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
	    	    	    	// take cover
	    	    	    	mBookInfo.drawCover(imgBICover,CoverType.BIG,book.getAttr("cover"),book.getAttr("cover_preview"));
								}
								else
								{
									// The catalog has no such book; the Litres button is disabled
									// and the space labels use the stored size.
									Log_debug.w(LOG_TAG, "fb2-book isEmpty 2");
						    		btnBuyLitres.setEnabled(false); // @!@ нельзя купить книгу которая попала в список, сбившись
			    	    	    	showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
								}
							}
						}
					});

        			// Starts the catalog request for this art id; the listener above receives the
        			// answer.
        			query.getBookInfo(mBookInfo.getBookArt()).doConnectionSync();
        		}
        		else
        		{
        			// No-update branch: no query is made, so prices and rating come from the
        			// stored BookInfo and visibility follows isPaid.
        			if (bookType == BookInfoType.AUDIOBOOK && (mBookInfo.getIAB_SKU() != null ) && (mBookInfo.getIAB_SKU().length() != 0))
        			{
        				// the in-app price is shown below
        			}
	   				else
	   				{
	   					if (!mBookInfo.isPaid())
	   					{
		    				txtBIPrice.setVisibility(View.GONE);
		    				txtBIPriceMin.setVisibility(View.GONE);
	    				}
	   					else
	   					{
		    				txtBIPrice.setVisibility(View.VISIBLE);
		    				txtBIPriceMin.setVisibility(View.VISIBLE);
	    				}
	   					
	    				// Unlike the refreshed labels in the callback, these omit the currency
	    				// string.
	    				txtBIPrice.setText(getResources().getString(TheApp.RM().get_string_strBasePrice())+" "+mBookInfo.getLitresBasePrice());
	    				txtBIPriceMin.setText(getResources().getString(TheApp.RM().get_string_strSalePrice())+" "+mBookInfo.getLitresPrice());
		    			int rating = mBookInfo.getRating();
		    	    	Log.d(LOG_TAG, "rating="+rating);
		    	    	if (rating != -1)
		    	    	{
	    	    			RatingBar rbar = ((RatingBar) findViewById(TheApp.RM().get_id_rating())); 
		    	    		rbar.setVisibility(View.VISIBLE);
		    	    		rbar.setEnabled(false);
		    	    		rbar.setRating(rating/2.0f); // rating scale 10 -> 5
		    	    	}
		    	    	else
		    	    		findViewById(TheApp.RM().get_id_rating()).setVisibility(View.GONE);
	   				}
	    	    	// Audiobooks reload the stored size before the labels are drawn.
	    	    	if (bookType == BookInfoType.AUDIOBOOK)
	    	    	{
    	    			bookSize = mBookInfo.getBookSize();
    	    	    	showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
	    	    	}
	    	    	else
	    	    		showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
        		}
        	}
        	else
        	{
        		// Without a catalog id only the in-app price can be shown, as a single line; with
        		// no SKU or price both lines are hidden.
        		if ((mBookInfo.getIAB_SKU() != null ) && (mBookInfo.getIAB_SKU().length() != 0) 
        				&& (mBookInfo.getIAB_Price() != null) && (mBookInfo.getIAB_Price().length() != 0))
        		{
        			txtBIPrice.setVisibility(View.VISIBLE);
        			txtBIPriceMin.setVisibility(View.GONE);
    				txtBIPrice.setText(getResources().getString(TheApp.RM().get_string_strPrice())+" "+mBookInfo.getIAB_Price());        	   
        		}
        		else
        		{
    				txtBIPrice.setVisibility(View.GONE);
    				txtBIPriceMin.setVisibility(View.GONE);
        		}
        	}
    		// For an in-app audiobook with a price, the single store price line replaces the two
    		// catalog lines set above.
    		if ((bookType == BookInfoType.AUDIOBOOK) && (mBookInfo.getIAB_SKU() != null ) && (mBookInfo.getIAB_SKU().length() != 0) 
    				&& (mBookInfo.getIAB_Price() != null) && (mBookInfo.getIAB_Price().length() != 0))
    		{
    			txtBIPrice.setVisibility(View.VISIBLE);
    			txtBIPriceMin.setVisibility(View.GONE);
				txtBIPrice.setText(getResources().getString(TheApp.RM().get_string_strPrice())+" "+mBookInfo.getIAB_Price());        	   
    		}
    	}
        // AUDIODEMO gets download wording, no price and no in-app button; the annotation is filled
        // from the book, so both empty flags are cleared.
        if (bookType == BookInfoType.AUDIODEMO)
    	{
			((ImageView)findViewById(TheApp.RM().get_id_icon())).setImageResource(TheApp.RM().get_drawable_audio_books_icon());
			btnBuyLitres.setText(getResources().getString(TheApp.RM().get_string_strDownloadAudioDemo()));
			btnBuyLitres.setVisibilityIcon(View.GONE);			
			btnBuyIAB.setVisibility(View.GONE);
    		
    		String annotation = mBookInfo.getBookAnnotation();
			String txt_annotation = Html.fromHtml(annotation).toString();
			bookAnnotation.setText(txt_annotation);

			txtBIPrice.setVisibility(View.GONE);
			txtBIPriceMin.setVisibility(View.GONE);
	    	showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
    		isPriceBlockEmpty=false;
    		isAnnotationEmpty=false;
    	}
        else if (bookType == BookInfoType.FANDORINBOOK)
    	{
			((ImageView)findViewById(TheApp.RM().get_id_icon())).setImageResource(TheApp.RM().get_drawable_fandorin_icon());
			bookAnnotation.setVisibility(View.GONE);
			btnBuyLitres.setText(getResources().getString(TheApp.RM().get_string_strDownloadFandorin()));
			isAnnotationEmpty=true;
			btnBuyLitres.setVisibilityIcon(View.GONE);			
			btnBuyIAB.setVisibility(View.GONE);

			showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
			txtBIPrice.setVisibility(View.GONE);
			txtBIPriceMin.setVisibility(View.GONE);
			isPriceBlockEmpty=true;
    	}
        else if (bookType == BookInfoType.AUDIOFANDORIN)
    	{
			((ImageView)findViewById(TheApp.RM().get_id_icon())).setImageResource(TheApp.RM().get_drawable_audio_books_icon());
			bookAnnotation.setVisibility(View.GONE);
			
			if (API8.isEmpty(mBookInfo.getBookArt()))
			{
				txtBIPrice.setVisibility(View.VISIBLE);
				txtBIPriceMin.setVisibility(View.GONE);
				txtBIPrice.setText(getResources().getString(TheApp.RM().get_string_strPrice())+" "+mBookInfo.getLitresPrice());
				showFreeSpace(mBookInfo.getBookSize(), txtBytesAlailable, txtBytesNeed);
			}
			else
			{
	        	if (mBookInfo.getBookArt() != null && mBookInfo.getBookArt().length() != 0 && !mBookInfo.getBookArt().equals("0")) 
	        	{
					// Same group-based size summing and rating parsing as the AUDIOBOOK callback,
					// but the price appears as one line with currency.
					new LitresQuery(new OnGetDataFinishListener() {
						@Override
						public void onGetDataFinish(LitresAnswer answer) {
							
							if (answer.isError())
							{
								Log_debug.e(LOG_TAG, "ErrorType="+answer.getErrorType());
					       		Log_debug.e(LOG_TAG, answer.getErrorMessage());
								bookAnnotation.setVisibility(View.GONE);
								isNoInternet=true;
							}
							else
							{
								Entity book = answer.tag("catalit-fb2-books").tag("fb2-book");
								if (!book.isEmpty())
								{
				    				Log_debug.i(LOG_TAG, "Получена информация о книгах (шт): "+answer.tag("catalit-fb2-books").tags("fb2-book").size());
				    				
					    			// taking book size info
					    			bookSize =0;
					    			List<Entity> groups = book.tag("files").tags("group");

					    			// must sum sizes from only 1 group
					    			String firstFileGroup = BookInfoProgresser.getAudioBookGroupId(groups); 
									    			
					    			for (LitresAnswer.Entity group : groups)
					    			{
					    				if (!group.getAttr("group_id").equalsIgnoreCase(firstFileGroup)) continue;
										for (LitresAnswer.Entity file : group.tags("file"))
										{
											try { 
												bookSize += Integer.parseInt(file.getAttr("size"));
											} 
											catch (NumberFormatException nfe) {
												nfe.printStackTrace();
											}
										}
										break; // only the matching group is needed
					    			}
			    	    	    	showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
			    	    	    	
				    				if (book.getAttr("copyright").equalsIgnoreCase("Public Domain"))
				    				{
					    				txtBIPrice.setVisibility(View.GONE);
					    				txtBIPriceMin.setVisibility(View.GONE);
				    				}
				    				else
				    				{
					    				txtBIPrice.setVisibility(View.VISIBLE);
					    				txtBIPriceMin.setVisibility(View.VISIBLE);
				    				}
				    				mBookInfo.setLitresPrice(book.getAttr("base_price"),book.getAttr("price"));
				    				txtBIPrice.setText(getResources().getString(TheApp.RM().get_string_strPrice())+" "+mBookInfo.getLitresPrice()+" "+getResources().getString(TheApp.RM().get_string_strCurrency()));
				    				
				    				txtBIPriceMin.setVisibility(View.GONE);
					    			int rating = -1;
					    	    	try
					    	    	{
					    	    		String rating_str = book.getAttr("rating");
					    	    		if (rating_str.length() != 0)
						    	    			  rating = Integer.parseInt(rating_str);
					    	    	} 
					    	    	catch (NumberFormatException nfe) {
					    	    		nfe.printStackTrace();
					    			}
					    	    	Log.d(LOG_TAG, "rating="+rating);
					    	    	if (rating != -1)
					    	    	{
				    	    			RatingBar rbar = ((RatingBar) findViewById(TheApp.RM().get_id_rating())); 
					    	    		rbar.setVisibility(View.VISIBLE);
					    	    		rbar.setEnabled(false);
					    	    		rbar.setRating(rating/2.0f); // rating scale 10 -> 5
					    	    	}
					    	    	else
					    	    		findViewById(TheApp.RM().get_id_rating()).setVisibility(View.GONE);
								}
								else
								{
									Log_debug.w(LOG_TAG, "fb2-book isEmpty 1");

						    		btnBuyLitres.setEnabled(false); // @!@ нельзя купить книгу которая попала в список, сбившись
			    	    	    	showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);
								}
	
							}
						}
						
					}).getBookInfo(mBookInfo.getBookArt()).doConnectionSync();
	        	}
	        	else
	        	{
					bookAnnotation.setVisibility(View.GONE);
	        	}
			}
			// Both flags are set whatever the query returns, so the annotation area is hidden by
			// the combined check near the end of onCreate.
			isAnnotationEmpty=true;
			isPriceBlockEmpty=true;
    	}
    	// Buy
    	if ((bookType != BookInfoType.AUDIODEMO) && (bookType != BookInfoType.FANDORINBOOK))
    	{
            // Paid and not yet bought anywhere, so a purchase is offered; without an SKU the
            // in-app button is hidden.
            if (mBookInfo.isPaid() && (mBookInfo.isBuyed() == BuyAt.NONE))
            {
				btnBuyLitres.setText(mBookInfo.getBuyText(BuyAt.LITRES));
				btnBuyLitres.setVisibilityIcon(View.VISIBLE);
				if ((mBookInfo.getIAB_SKU() == null ) || (mBookInfo.getIAB_SKU().length() == 0))
					btnBuyIAB.setVisibility(View.GONE);
            	if (mBookInfo.getBookArt() != null && mBookInfo.getBookArt().length() != 0 && !mBookInfo.getBookArt().equals("0")) 
            	{
            		if (isNeedToUpdateData)
            		{
            			// The button is not clickable until the user's own purchases are checked,
            			// and both the error and success paths make it clickable again.
            			btnBuyLitres.setClickable(false);
            	    	startProgressAnimation();
						new LitresQuery(new OnGetDataFinishListener() {
							
							@Override
							public void onGetDataFinish(LitresAnswer answer) {
								if (answer.isError())
								{
									btnBuyLitres.setText(mBookInfo.getBuyText(BuyAt.LITRES));
									btnBuyLitres.setClickable(true);
						    	    stopProgressAnimation();
								}
								else
								{
									// Получена информация о книгах
									stopProgressAnimation();
									btnBuyLitres.setClickable(true);
									// Exactly one fb2-book in the answer means the user already
									// owns the book. The label becomes Download, the in-app button
									// is hidden, and BuyAt.LITRES is saved to the database.
									if(answer.tag("catalit-fb2-books").tags("fb2-book").size() == 1)
									{
										btnBuyLitres.setText(getResources().getString(TheApp.RM().get_string_strDownload()));
										btnBuyIAB.setVisibility(View.GONE);
										
										// the book is already bought at LitRes
										mBookInfo.updateToDBBuyed(BuyAt.LITRES); 
									}
									else
										btnBuyLitres.setText(mBookInfo.getBuyText(BuyAt.LITRES));
								}
	    				    	
							}
						}).getMyBookInfo(mBookInfo.getBookArt()).doConnectionSync();
            		}
            		else
            		{
            			// No-update branch: uses the stored purchase state.
            			if (mBookInfo.isBuyed() == BuyAt.LITRES)
            			{
            				btnBuyLitres.setText(getResources().getString(TheApp.RM().get_string_strDownload()));
            				btnBuyIAB.setVisibility(View.GONE);
            			}
            			else
            				btnBuyLitres.setText(mBookInfo.getBuyText(BuyAt.LITRES));
            		}
            	}
            	else
            		btnBuyLitres.setVisibility(View.GONE);
            }
            else
            {
				// Free or already bought: the screen becomes a download with no prices, and the
				// button for the store the book was bought from shows the Download label.
				btnBuyLitres.setText(getResources().getString(TheApp.RM().get_string_strDownloadFandorin()));
				isAnnotationEmpty=true;
				btnBuyLitres.setVisibilityIcon(View.GONE);			
				btnBuyIAB.setVisibility(View.GONE);
        		// Здесь нужно выставить размер свободной и необходимой памяти
    			showFreeSpace(bookSize, txtBytesAlailable, txtBytesNeed);

				txtBIPrice.setVisibility(View.GONE);
				txtBIPriceMin.setVisibility(View.GONE);

				if (mBookInfo.isBuyed() != BuyAt.NONE)
				{
					BuyAt bt = mBookInfo.isBuyed();
					if (bt == BuyAt.LITRES)
					{
        				btnBuyLitres.setText(getResources().getString(TheApp.RM().get_string_strDownload()));
        				btnBuyLitres.setVisibility(View.VISIBLE);
					}
					else if (bt == BuyAt.IAB)
					{
						btnBuyIAB.setVisibility(View.VISIBLE);
        				btnBuyIAB.setText(getResources().getString(TheApp.RM().get_string_strDownload()));
					}
				}
				
				isPriceBlockEmpty=true;
            }
    	}
		if (isAnnotationEmpty && isPriceBlockEmpty)
			layoutAnnotation.setVisibility(View.GONE);
        			
        		// FREE Panel
		if (free_panel != null)
        {			
	        // The bundle offer applies only when this book and its parent are both paid and this
	        // book is not bought.
	        if (mBookInfo.isPaid() && mBookInfo.getParrentIsPaid() && (mBookInfo.isBuyed() == BuyAt.NONE))
	        {	     
	        	// Считают сумму всех книг отдельно
	        	float sumPriceNum = mBookInfo.getParrent().getSumPriceNumber(null);
	        	float parrentPriceNum = mBookInfo.getParrent().getPriceNumber(null);
	        			        	
	        	Log.e(LOG_TAG, "sumPriceNum="+sumPriceNum+" parrentPriceNum="+parrentPriceNum);
	        	// The panel appears only if buying the parts separately costs more than the parent
	        	// bundle; it then replaces the annotation and the buttons.
	        	if (sumPriceNum > parrentPriceNum)
	        	{
	        		String price = mBookInfo.getPrice(null);
	        		String bulkprice = mBookInfo.getParrent().getPrice(null);
	        		layoutAnnotation.setVisibility(View.GONE);
	        		buttons_panel.setVisibility(View.GONE);
	        		free_panel.setVisibility(View.VISIBLE);
	        		
	    			((TextView) findViewById(TheApp.RM().get_id_sub_purchase_text())).setText(getString(TheApp.RM().get_string_bookinfo_sub_purchase_text(),mBookInfo.getBookName(),price));
	        		
	        		String curr = MiscText.extractCurrency(price);
	        		
	        		// Example: a sum of 300.00 and a bundle price of 250.00 give 50.00. With
	        		// currency "руб" this becomes 50.00руб; any other extracted currency C is put
	        		// in front, as C50.00. A zero price on either side shows "..." instead.
	        		String bulkdiff = ""+String.format("%.02f", (sumPriceNum-parrentPriceNum));
	        		if (sumPriceNum == 0 || parrentPriceNum == 0)
	        			bulkdiff = "...";
	        		else if (curr != null)
	        		{
	        			if ("руб".equals(curr))
        	        		bulkdiff += curr;	        				
	        			else
	        				bulkdiff = curr + bulkdiff;
	        		}
	        		
	        	    // Picks the plural text from the decimal digits of the count. A tens digit of
	        	    // 1 uses the general text, a last digit of 2 to 4 uses the _234 text, a last
	        	    // digit of 1 uses the _1 text, and anything else uses the general text.
	        	    // Example: 21 picks _1, 12 the general text, 23 _234.
	        	    String strUnboughtBooksCount = ""+unboughtBooksCount;
	        	    if ((strUnboughtBooksCount.length() >= 2) && (strUnboughtBooksCount.charAt(strUnboughtBooksCount.length()-2) == '1'))
	        			((TextView) findViewById(TheApp.RM().get_id_bulk_purchase_text())).setText(getString(TheApp.RM().get_string_bookinfo_bulk_purchase_text(),unboughtBooksCount,mBookInfo.getParrent().getBookName(),bulkprice,bulkdiff));
        			else if ((strUnboughtBooksCount.charAt(strUnboughtBooksCount.length()-1) == '2') || (strUnboughtBooksCount.charAt(strUnboughtBooksCount.length()-1) == '3') || (strUnboughtBooksCount.charAt(strUnboughtBooksCount.length()-1) == '4'))
        				((TextView) findViewById(TheApp.RM().get_id_bulk_purchase_text())).setText(getString(TheApp.RM().get_string_bookinfo_bulk_purchase_text_234(),unboughtBooksCount,mBookInfo.getParrent().getBookName(),bulkprice,bulkdiff));
        			else if (strUnboughtBooksCount.charAt(strUnboughtBooksCount.length()-1) == '1')
        				((TextView) findViewById(TheApp.RM().get_id_bulk_purchase_text())).setText(getString(TheApp.RM().get_string_bookinfo_bulk_purchase_text_1(),unboughtBooksCount,mBookInfo.getParrent().getBookName(),bulkprice,bulkdiff));
        			else
	        			((TextView) findViewById(TheApp.RM().get_id_bulk_purchase_text())).setText(getString(TheApp.RM().get_string_bookinfo_bulk_purchase_text(),unboughtBooksCount,mBookInfo.getParrent().getBookName(),bulkprice,bulkdiff));

	        		((AkuninButton)findViewById(TheApp.RM().get_id_btnSubBuy())).setText(getString(TheApp.RM().get_string_btn_buy())+" "+price);
	        		((AkuninButton)findViewById(TheApp.RM().get_id_btnBulkBuy())).setText(getString(TheApp.RM().get_string_btn_buy())+" "+bulkprice);
	        	}
	        }
        }
		// When an enabled in-app button is visible, the Litres button is hidden, so only one
		// purchase route is offered.
		if (btnBuyIAB.getVisibility() == View.VISIBLE && btnBuyIAB.isEnabled())
    		btnBuyLitres.setVisibility(View.GONE);
   
		// A blank annotation hides the scroll area even when the price block has content.
		if (bookAnnotation.getText() == null || bookAnnotation.getText().length() == 0)
			layoutAnnotation.setVisibility(View.GONE);
    }
	/**
	 * Does nothing when updates are off, matching stopProgressAnimation, so the spinner appears
	 * only on screens that query the catalog.
	 */
	protected void startProgressAnimation() {
		if (!isNeedToUpdateData) return;
		
		if (mAnim == null)
		{
	   		// One full turn per second around the view's center, repeated until cleared.
	   		mAnim = new RotateAnimation(0f, 360f,
	    	        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
	    			0.5f);
			mAnim.setDuration(1000);
			mAnim.setRepeatCount(Animation.INFINITE);
		}
		progressDataUpdate.setVisibility(View.VISIBLE);
		progressDataUpdate.startAnimation(mAnim);
	}
	protected void stopProgressAnimation() 
	{
		if (!isNeedToUpdateData) return;
		
		// Clears the animation before hiding the view; the next start builds a new animation.
		progressDataUpdate.clearAnimation();
		progressDataUpdate.setVisibility(View.GONE);
    	mAnim=null; // for GC
	}
	/**
	 * Shows free and needed space only for a known, nonzero size. Free space is the usable space
	 * of the parent of the book's local parent directory, which is created if missing. The value
	 * is also kept in bytesAvailable for onClickBuy.
	 */
	protected void showFreeSpace(long bookSize, TextView txtBytesAlailable, TextView txtBytesNeed) {
			// Здесь нужно выставить размер свободной и необходимой памяти
	    	if (bookSize != 0)
	    	{
	    		try
	    		{
					String dir = new File(mBookInfo.generateLocalParentDir(false)).getParent();
					Log_debug.e(LOG_TAG, "new StatFs dir="+dir);
					File ff = new File(dir);
					if (!ff.exists())
						ff.mkdirs();
				    bytesAvailable = ff.getUsableSpace();
					// Whole megabytes by integer division: 1,610,612,736 bytes show as 1536.
					txtBytesAlailable.setText(getResources().getString(TheApp.RM().get_string_free_space(),bytesAvailable/1024/1024));
			    	float booksize_mb = bookSize/1024f/1024f;
			    	// Small books show at least 0.1 MB: 52,428 bytes are 0.05 MB and display as
			    	// 0.1. Locale.US keeps the decimal separator a point.
			    	if (booksize_mb < 0.1f) booksize_mb = 0.1f;
			    	txtBytesNeed.setText(String.format(Locale.US, getString(TheApp.RM().get_string_need_space()),booksize_mb));
			    	txtBytesAlailable.setVisibility(View.VISIBLE);
			    	txtBytesNeed.setVisibility(View.VISIBLE);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
	    			txtBytesAlailable.setVisibility(View.GONE);
	    			txtBytesNeed.setVisibility(View.GONE);
				}
	    	}
	    	else
	    	{
	    		txtBytesAlailable.setVisibility(View.GONE);
	    		txtBytesNeed.setVisibility(View.GONE);
	    	}
	}
    
	/**
	 * Returns RESULT_BULK_BUY with no data; the caller handles buying the parent bundle.
	 */
	public void onClickBulkBuy(View v)
	{
		setResult(RESULT_BULK_BUY);
		finish();
	}
	/**
	 * Paid books pass their own BookInfo, and so its SKU, to the in-app purchase.
	 */
	public void onClickBuyIAB(View v){
		if (mBookInfo.isPaid())
			onClickBuy(BuyAt.IAB, mBookInfo);
		else
			onClickBuy(BuyAt.IAB, null);
	}
	/**
	 * The single-book button in the bundle panel buys this book in-app.
	 */
	public void onClickSubBuy(View v){
		onClickBuy(BuyAt.IAB, mBookInfo);
	}
	
	/**
	 * Passes a null SKU for the Litres purchase.
	 */
	public void onClickBuyLitres(View v)
	{
		onClickBuy(BuyAt.LITRES, mBookInfo, null);
	}
	
    public void onClickBuy(BuyAt buyAt, BookInfo bookInfo )
    {
    	onClickBuy(buyAt, bookInfo, bookInfo.getIAB_SKU());
    }
    
    /**
     * Runs before Buy. A known network failure or no connection shows NeedWifiDialog and clears
     * the flag. The purchase is stopped with a message only when measured free space is below
     * bookSize. Example: 20 MB free and a 35 MB book stop here; when space was never measured (-1)
     * the check is skipped.
     */
    public void onClickBuy(BuyAt buyAt, BookInfo bookInfo, String sku)
    {
		if (isNoInternet || !MiscNetwork.isNetworkConnected(ActivityBookInfo.this))
		{
			NeedWifiDialog.show(ActivityBookInfo.this);
			isNoInternet = false;
		}    
		if (bytesAvailable != -1L)
			if (bytesAvailable < bookSize)     	
			{
		    	Message.ShowMessage(ActivityBookInfo.this, TheApp.RM().get_string_warningMsgNotEnoughSpace(),
		    			TheApp.RM().get_string_warningMsgNotEnoughSpaceMsg(), TheApp.RM().get_string_txtOk(), null);
		    	return;
			}
		Buy(buyAt, bookInfo, sku);
    }
    
    protected void Buy(BuyAt buyAt, BookInfo bookInfo)
    {
    	Buy(buyAt, bookInfo, bookInfo.getIAB_SKU());
    }

    /**
     * Returns the choice to the opener with RESULT_OK: the book as its JSON string, the store as
     * the BuyAt name, and the SKU. The opener receives it under the request code given at launch.
     */
    protected void Buy(BuyAt buyAt, BookInfo bookInfo, String sku)
    {
    	Intent intent = new Intent();
    	intent.putExtra("bookInfo",bookInfo.toString());
		intent.putExtra("BuyAt",buyAt.name());
		intent.putExtra("sku",sku);
		Log_debug.d(LOG_TAG, "Buysku="+sku+" bookFilename="+bookInfo.generateLocalFilename());
		setResult(RESULT_OK,intent);
		finish();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so bus events reach this screen only in the foreground;
		// onPause undoes it.
		BusProvider.getInstance().register(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}
	@Subscribe
	public void onTop10DownloadFinish(Top10DownloadFinish result) {
		if (bookType == BookInfoType.TOP10X10) {
				(new GeneralSettings()).setTop10x10UpdateCount(0);
		}
	}
	
    public void onClickBack(View v)
    {
    	finish();
    }
    
    /**
     * Opens similar books for the catalog id; onCreate shows this button only when that id is
     * usable.
     */
    public void onClickSimilar(View v)
    {
		ActivityLitresSearchResult.showSimilar(this, mBookInfo.getBookArt(), mBookInfo.getBookName());
    }
    public void onClickTrial(View v)
    {
		// Same network check as onClickBuy, after which the trial handling continues.
		if (isNoInternet || !MiscNetwork.isNetworkConnected(ActivityBookInfo.this))
		{
			NeedWifiDialog.show(ActivityBookInfo.this);
			isNoInternet = false;
		}    
		
		// A trial already on disk opens directly; otherwise a loading screen downloads it from the
		// trial URL into that file.
		File trialFile = mBookInfo.generateTrialLocalFile();
		if (trialFile.exists())
		{
			EntityMan.launch(this, trialFile.getAbsolutePath());
		}
		else
			ActivityLoadingProgress.showLoadingTrial(ActivityBookInfo.this, mBookInfo, trialFile, mBookInfo.getTrialUrl()); 
    }
    
    /**
     * When the trial loading screen succeeds, this screen closes and the downloaded trial is
     * opened if its file exists. Any other request or result goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// 2245 - trial loading request
    	if (requestCode == 2245)
    	{
    		if (resultCode == Activity.RESULT_OK)
    		{
    			finish();
        		File trialFile = mBookInfo.generateTrialLocalFile();
    			if (trialFile.exists())
   					EntityMan.launch(this, trialFile.getAbsolutePath());
    		    return;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
