/*
 * Downloads a book file while showing its cover, title, author and progress, runs an in-app
 * purchase first when needed, and hands the outcome back to the caller as an activity result.
 * Callers start it through showLoadingTrial or showBuyAndDownload, which pack into intent extras
 * the book info as JSON, the mode, and optionally the URL and target path. onCreate rebuilds that
 * state, fills the views, and either downloads at once or goes through buyAndDownload. Both
 * loaders report into updateProgress and end by setting RESULT_OK or RESULT_CANCELED and
 * finishing; back and cancel stop the loader the same way.
 */
package com.mitabex.ebookengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.FileLoader;
import com.mitabex.ebookengine.bookinfo.FileLoaderAudioBook;
import com.mitabex.ebookengine.bookinfo.IFileLoader;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.social.AchievementManager;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLoadingProgress extends EbrActivity {
    private static final String LOG_TAG = "ActivityLoadingProgress";

	/**
	 * Intent extra keys; the book info travels as BookInfo.toString() text and onCreate parses it
	 * back as a JSONObject.
	 */
	private static final String BOOKINFO_KEY = "bookInfo";
	private static final String MODE_KEY = "mode";
	private static final String URL_KEY = "url";
	private static final String LOCALFILE_KEY = "localFile";
	private BookInfo mBookInfo;
	private Mode mMode;
	private IFileLoader mFileLoader;
	private String mUrl;
	private String localFile;
	
	private ProgressWidget prProgress;
	private ImageView icon;
	private TextView tvFileSize;
	private CoverImageView imgBICover;
	private TextView bookName;
    private TextView bookAuthor;
	/**
	 * Request code both static starters pass to startActivityForResult, so callers can match the
	 * returned result.
	 */
	public static final int REQUEST_ID = 2245;

	private enum Mode {
		DownloadTrial, BuyAndDownload
	}

	public static void showLoadingTrial(Activity context, BookInfo bookInfo, File savedFile, String url) {
		Intent intent = new Intent(context, ActivityLoadingProgress.class);
		intent.putExtra(BOOKINFO_KEY, bookInfo.toString());
		intent.putExtra(LOCALFILE_KEY, savedFile.getAbsolutePath());
		intent.putExtra(URL_KEY, url);
		intent.putExtra(MODE_KEY, Mode.DownloadTrial.name());
		context.startActivityForResult(intent, REQUEST_ID);
	}

	/**
	 * Sends neither URL nor local path, so onCreate derives both from the BookInfo.
	 */
	public static void showBuyAndDownload(Activity context, BookInfo bookInfo) {
		Intent intent = new Intent(context, ActivityLoadingProgress.class);
		intent.putExtra(BOOKINFO_KEY, bookInfo.toString());
		intent.putExtra(MODE_KEY, Mode.BuyAndDownload.name());
		context.startActivityForResult(intent, REQUEST_ID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(TheApp.RM().get_layout_activity_loading_progress());

		Intent incomingIntent = getIntent();
		fontToAllTextView(findViewById(TheApp.RM().get_id_root()));
		Bundle extras = incomingIntent.getExtras();
		// A book info that fails to parse ends the screen with RESULT_CANCELED; the return is
		// needed because finish() does not stop the rest of onCreate.
		try {
			mBookInfo = new BookInfo(new JSONObject(extras.getString(BOOKINFO_KEY)));
		} catch (JSONException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// valueOf throws if the extra is missing or is not a Mode name.
		mMode = Mode.valueOf(extras.getString(MODE_KEY));
		
		if(extras.containsKey(URL_KEY)){
		    mUrl = extras.getString(URL_KEY);
		}else{
		    mUrl = mBookInfo.getGlobalFilename();
		}
		// The target path depends on the URL: one ending in "xml" (handled by FileLoaderAudioBook
		// in startDownload) gets the default generated name, and any other URL gets a name
		// generated with the "fb2.zip" extension.
		if(extras.containsKey(LOCALFILE_KEY))localFile = extras.getString(LOCALFILE_KEY);
		else{
		    if(mUrl.endsWith("xml"))localFile = mBookInfo.generateFullLocalFilename();
		    else localFile = mBookInfo.generateFullLocalFilename("fb2.zip");
		}
		
		prProgress = (ProgressWidget) findViewById(TheApp.RM().get_id_prProgress());
        prProgress.setMaxPosition(100);
        prProgress.setPosition(0);
        
        tvFileSize = (TextView) findViewById(TheApp.RM().get_id_tvFileSize());
        
        imgBICover = (CoverImageView) findViewById(TheApp.RM().get_id_imgBICover());

        Log.d(LOG_TAG, "bookType=" + mBookInfo.getBookType().name());

        bookName = (TextView) findViewById(TheApp.RM().get_id_txtBIBookName());
        bookName.setText(mBookInfo.getBookName());
        bookAuthor = (TextView) findViewById(TheApp.RM().get_id_txtBIAuthor());
        bookAuthor.setText(mBookInfo.getBookAuthor());
		
		icon = (ImageView) findViewById(TheApp.RM().get_id_icon());
		
		mBookInfo.drawCover(imgBICover,CoverImageView.CoverType.BIG);
        Log.i(LOG_TAG, "bookArt=" + mBookInfo.getBookArt());
		// Trial mode always downloads without a purchase; buy mode buys first only for a paid book
		// not yet bought through any channel (BuyAt.NONE).
		if (mMode == Mode.DownloadTrial) {
			startDownload();
		} else {
			if (mBookInfo.isPaid()&&mBookInfo.isBuyed()==BookInfo.BuyAt.NONE) {
				buyAndDownload();
			} else {
				startDownload();
			}
			icon.setImageResource(TheApp.RM().get_drawable_about_header());
		}
	}

	/**
	 * Only a BuyAndDownload run hands the finished file to EntityMan.launch; a trial download just
	 * returns RESULT_OK to the caller.
	 */
	private void open() {

		if (mMode == Mode.BuyAndDownload) {
			EntityMan.launch(this, localFile);
		}

	}

	/**
	 * Purchase runs in two steps: restorePurchase on a manager with a first listener, then, when
	 * that listener gets onUpdate, buy() through a second listener. A successful purchase of this
	 * book's SKU marks it bought via IAB, records the buy at its IAB price and starts the
	 * download. A failed one finishes without setResult, so the caller gets RESULT_CANCELED,
	 * Android's default.
	 */
	private void buyAndDownload() {
		Log_debug.d(LOG_TAG, "Purchase onPurchase buyAndDownload. sku="
				+ mBookInfo.getIAB_SKU());

		IABManager.getInstance(new IABManager.AnswerListener() {
			@Override
			public void onUpdate(IABManager iab) {
				Log_debug.d(LOG_TAG, "Purchase onPurchase onUpdate. sku="
						+ mBookInfo.getIAB_SKU());
				IABManager iab2 = IABManager
						.getInstance(new IABManager.AnswerListener() {
							@Override
							public void onUpdate(IABManager iab) {}
							@Override
							public void onPurchase(IABManager iab, String sku, boolean success) {
								Log_debug.d(LOG_TAG, "Purchase onPurchase. sku="	+ mBookInfo.getIAB_SKU());
								if (success) {
									if (sku.equals(mBookInfo.getIAB_SKU())) {
										Log_debug.d(LOG_TAG, "Purchase successful. sku="
														+ mBookInfo.getIAB_SKU());
										mBookInfo.setBuyedAndUpdateDB(ActivityLoadingProgress.this, BookInfo.BuyAt.IAB);
										AchievementManager.addBuy(ActivityLoadingProgress.this,mBookInfo.getBookID(),mBookInfo.getPrice(BookInfo.BuyAt.IAB));
										startDownload();
									}
								} else {
									finish();
								}
							}
						});
				iab2.buy(ActivityLoadingProgress.this, mBookInfo.getIAB_SKU());
			}

			@Override
			public void onPurchase(IABManager iab, String sku, boolean success) {
				if(!success)finish();
			}
		}).restorePurchase(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log_debug.d(LOG_TAG, "onActivityResult(" + requestCode + ","	+ resultCode + "," + data);
		// The purchase helper gets the result first; only results it does not handle reach the
		// superclass.
		if (!IABManager.getInstance().handleActivityResult(requestCode,resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	private void startDownload() {


		// For an "xml" URL the local path is treated as a directory and created, parents included,
		// before FileLoaderAudioBook is built with it.
		if(mUrl.endsWith("xml")){
            File ff = new File(localFile);
		    ff.mkdirs();
		    mFileLoader = new FileLoaderAudioBook(ActivityLoadingProgress.this, -1, mUrl, localFile, mBookInfo, null, new FileLoaderAudioBook.OnDownloadListener(){
		        @Override
		        public void onFinishDownload(String[] mp3Names,int bookID,BookInfo bookInfo, String localFileName,boolean isSuccess, String errMsg) {
		            if (isSuccess) {
                        open();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
		        }

		        @Override
		        public void onProgressPercent(BookInfo bookInfo, long progress, long fileLength, int percentDone) {
		            // The two listeners order their byte counts differently (progress then
		            // fileLength here, total then downloaded below); both reach updateProgress as
		            // downloaded, total.
		            updateProgress(percentDone,progress,fileLength);
		        }
		        
		    });
		}else{
		    mFileLoader = new FileLoader(mUrl, localFile, new FileLoader.OnFinishDownloadListener() {
	            @Override
	            public void onProgressPercent(int percent,long total, long downloaded) {
	                updateProgress(percent,downloaded,total);
	            }

	            @Override
	            public void onFinishDownload(boolean isSuccess, String errMsg) {

	                if (isSuccess) {
	                    open();
	                    setResult(RESULT_OK);
	                    finish();
	                } else {
	                    setResult(RESULT_CANCELED);
	                    finish();
	                }
	            }
	        });
		}
	
		mFileLoader.execute();
	}
	
	/**
	 * Converts bytes to megabytes rounded to two decimals. Downloaded 1572864 and total 5000000
	 * give 1.5 and 4.77 (5000000 / 1048576 = 4.768, and ×100 rounds to 477). The caption then
	 * reads 1.5, the strMb text, /4.77, the strMb text, and the loader's percent in brackets.
	 */
	private void updateProgress(int percent,long downloaded,long total){
	    final float K = 1024f;
        float
        mbDownloaded = Math.round(downloaded/K/K*100f)/100f;
        float
        mbTotal = Math.round(total/K/K*100f)/100f;
        String caption = 
                mbDownloaded + getString(TheApp.RM().get_string_strMb()) + "/" +
                mbTotal + getString(TheApp.RM().get_string_strMb()) + " (" +
                percent + "%)";
        prProgress.setMaxPosition(100);
        prProgress.setPosition(percent);
        tvFileSize.setVisibility(View.VISIBLE);
        tvFileSize.setText(caption);
	}




	@Override
	public void onResume() {
		super.onResume();
		// Registration on the event bus is paired with unregistration in onPause, so the activity
		// is registered only while resumed.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	public void onClickBack(View v) {
		onClickCancel(v);
	}
	@Override
	public void onBackPressed() {
		onClickCancel(null);
	}
	public void onClickCancel(View v){
		// mFileLoader stays null until startDownload runs, for instance while the purchase is
		// still pending, hence the check.
		if(mFileLoader!=null)mFileLoader.cancel(false);
		setResult(RESULT_CANCELED);
		finish();
	}
}
