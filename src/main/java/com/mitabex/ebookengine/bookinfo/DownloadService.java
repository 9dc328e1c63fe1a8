/*
 * Runs book downloads as a foreground service that in-process clients bind to, with one loader
 * task per book. Each start command reads its extras, picks single-file, dir-info or multi-file
 * mode and registers a loader in the shared loaders map. The map is keyed by BookInfo.hashCode().
 * Loader callbacks pass progress and finish events to the one BookInfoProgresser set by a bound
 * client. On success they save the file in the book record, delete the trial copy and commit the
 * freebie, and on failure they roll it back. When a finish callback leaves the map empty, it stops
 * the service.
 */
package com.mitabex.ebookengine.bookinfo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.social.FreebieManager;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.File;
import java.util.EnumSet;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service
{
	/**
	 * Intent extra keys read by start. URL, FILENAME_ and FILESIZE_ also work as prefixes in
	 * multi-file mode, where the file index is appended, so the first file uses "URL0",
	 * "FILENAME0" and "FILESIZE0".
	 */
	public final class KeySet
	{
		public static final String URL = "URL"; //$NON-NLS-1$
		public static final String BOOK_INFO_JSON = "BOOK_INFO_JSON"; //$NON-NLS-1$
		public static final String FILENAME_TO = "filename"; //$NON-NLS-1$
		public static final String FILENAME_ = "FILENAME"; //$NON-NLS-1$
		public static final String FILESIZE_ = "FILESIZE"; //$NON-NLS-1$
		public static final String DIR_INFO = "DIR_INFO"; //$NON-NLS-1$
		public static final String URL_COUNT = "URL_COUNT"; //$NON-NLS-1$
		public static final String KILL_DEMO_FILE = "killFile"; //$NON-NLS-1$
		/**
		 * Read with a default of true when absent. In single-file mode the value goes to
		 * SaveLocalFilenameToDB and onFinish.
		 */
		public static final String isNeedSetDownloaded = "isNeedSetDownloaded"; //$NON-NLS-1$
		public static final String isNeedToDeleteFolderIfFail = "isNeedToDeleteFolderIfFail"; //$NON-NLS-1$
	}
	private static final String LOG_TAG = "DownloadService"; //$NON-NLS-1$
	/**
	 * Notification ID passed to startForeground on every start command.
	 */
	static final int myID = R.id.DOWNLOAD_SERVICE_ID;
	private final IBinder mBinder = new DownloadServiceBinder(); // для общения с
	// объектом-связью
	private BookInfoProgresser progresser = null;
	
	/**
	 * Keyed by BookInfo.hashCode(). A second download of the same book is not started while the
	 * first one is still tracked.
	 */
	private SparseArray<FileCategoryLoader> loaders = new SparseArray<FileCategoryLoader>();
	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class DownloadServiceBinder extends Binder //это объект-связь, который возвращается методом onBind
	{
		/**
		 * Returns the service itself, so a bound client calls its methods directly rather than
		 * through an IPC interface.
		 */
		DownloadService getService()
		{
			return DownloadService.this;
		}
	}

	public void onCreate()
	{
		Log_debug.e(LOG_TAG, "DownloadService.onCreate " + "this=" + this);
	}

	@SuppressWarnings("unused")
	public void onDestroy()
	{
		Log_debug.e(LOG_TAG, "DownloadService.onDestroy " + "this=" + this);
	}

	@Override
	public IBinder onBind(Intent intent) //методом onBind получаем в main implementation объект-связь
	{
		return mBinder;
	}

	/**
	 * Sends a snapshot for every running loader, with percent -1, so the listener gets bytes and
	 * length but no percentage. Nothing is sent when no progresser or progress listener is set.
	 */
	public void sendOnProgress() {
		for (int i=0; i<loaders.size(); i++) {
			FileCategoryLoader fcl = loaders.valueAt(i);
		if (progresser != null && progresser.onProgressListener != null)
			{
				progresser.onProgressListener.onProgress(fcl.getBookInfo(), fcl.getCurrentFileDownloadedBytes(), fcl.getCurrentFileLength(), -1);
			}
		}
	}
	/**
	 * Only one progresser is held. A later call replaces it, and null stops all progress and
	 * finish callbacks.
	 */
	public void setProgresser(BookInfoProgresser progresser) {
		this.progresser = progresser;
	}
	  /**
	   * Posts the foreground notification before calling start. When start finds no usable
	   * request, it can then remove that same notification with stopForeground(true). Repeated
	   * start commands with different startIds may arrive while earlier downloads are still
	   * running.
	   */
	  @SuppressWarnings("nls")
	public int onStartCommand(Intent intent, int flags, int startId)
	  {
		  //Старт может приходить много раз подряд и при этом startId будет разным.
	    // Show a progress notification
		  PendingIntent pendingIntent = null;

		  int flag = 0; //TODO Убрать константы из кода.

		  // Uses an empty Intent, with request code and flags both 0.
		  pendingIntent = PendingIntent.getActivity(this, flag, new Intent(), flag); // Creates an Intent for the Activity

		  Resources res = getResources();

		  NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		  builder
		  	.setContentIntent(pendingIntent)
		  	.setSmallIcon(TheApp.RM().get_drawable_icon_downloading())
		  	.setLargeIcon(BitmapFactory.decodeResource(res, TheApp.RM().get_drawable_ic_launcher()))
		  	.setTicker(res.getString(TheApp.RM().get_string_strNotificationMain()))
		  	.setWhen(System.currentTimeMillis())
		  	.setAutoCancel(false)
		  	.setContentTitle(res.getString(TheApp.RM().get_string_app_name()))
		  	.setContentText(res.getString(TheApp.RM().get_string_strNotificationDesc()));
		  Notification notification = builder.build();
		  
		  // FLAG_NO_CLEAR keeps the user from clearing the notification while it is shown.
		  notification.flags |= Notification.FLAG_NO_CLEAR;
		  startForeground(myID, notification);
		  start(intent, startId);

	    Log_debug.e(LOG_TAG, "onStartCommand "+ "this=" + this);
	   // START_REDELIVER_INTENT makes the system redeliver the last intent if the process is
	   // killed and the service restarted.
	   return Service.START_REDELIVER_INTENT;
	  }
	private enum DownloadMode {
		SINGLE_FILE, 
		DIR_INFO, 
		MULTI_FILE
	}
	/**
	 * Reads the request from the intent extras, chooses a download mode and builds the
	 * finish/progress listener for it. It then hands a new loader to addLoader, which drops it if
	 * the same book is already loading.
	 */
	private void start(Intent intent, int startId)
	{
		String URL;
		String filename;
		String[] URL_files = null;
		String[] FILENAMES_list = null;
		int[] FILESIZES_list = null;
		boolean is_need_set_downloaded;
		boolean is_need_to_delete_folder_if_fail;
		// A missing intent or missing extras stops the service only when no loader is running, so
		// downloads started by earlier commands keep going.
		if (intent == null) {
			if (loaders.size() == 0) {
				stopForeground(true);
				stopSelf();
			}
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			if (loaders.size() == 0) {
				stopForeground(true);
				stopSelf();
			}
			return;
		}
		URL = extras.getString(KeySet.URL);
		filename = extras.getString(KeySet.FILENAME_TO);
		BookInfo bookInfo = null;
		// If the book JSON cannot be parsed, the service is stopped without checking loaders,
		// unlike the empty-request paths above.
		try {
			bookInfo = new BookInfo(new JSONObject(extras.getString(KeySet.BOOK_INFO_JSON)));
		} catch (JSONException e) {
			e.printStackTrace();
			//finish job and finish service
			stopForeground(true);
			stopSelf();
			return;
		}
		is_need_set_downloaded = extras.getBoolean(KeySet.isNeedSetDownloaded, true);
		is_need_to_delete_folder_if_fail = extras.getBoolean(KeySet.isNeedToDeleteFolderIfFail, false);
		final String killFile = extras.getString(KeySet.KILL_DEMO_FILE);		
		String DIR_INFO = extras.getString(KeySet.DIR_INFO);

		DownloadMode downloadMode;
		// A URL extra selects single-file mode. Otherwise a DIR_INFO ending in ".mp3" is itself
		// downloaded as one file, so DIR_INFO "a/x.mp3" with filename "/b/book" fetches "a/x.mp3"
		// into "/b/book.mp3". Any other DIR_INFO selects dir-info mode, and no DIR_INFO at all
		// selects multi-file mode.
		if (URL != null) {
			downloadMode = DownloadMode.SINGLE_FILE;
			Log_debug.i(LOG_TAG, "downloadMode=SINGLE_FILE"+" URL="+URL +" filename="+filename);
		} else {
			if (DIR_INFO == null || DIR_INFO.endsWith(".mp3")) { //$NON-NLS-1$
				if (DIR_INFO != null) {
					downloadMode = DownloadMode.SINGLE_FILE;
					URL = DIR_INFO;filename=filename+".mp3"; //$NON-NLS-1$
				} else {
					downloadMode = DownloadMode.MULTI_FILE;
					// A missing URL_COUNT reads as 0, which gives empty arrays.
					int URL_count = extras.getInt(KeySet.URL_COUNT);
					URL_files = new String[URL_count];
					FILENAMES_list = new String[URL_count];
					FILESIZES_list = new int[URL_count];
					int i = 0;
					for (; i < URL_count; i++) {
						URL_files[i] = extras.getString(KeySet.URL + i);
						// Each file lands under the filename directory, so filename "/b/book" with
						// FILENAME0 "01.mp3" gives "/b/book/01.mp3".
						FILENAMES_list[i] = filename + "/" //$NON-NLS-1$
								+ extras.getString(KeySet.FILENAME_ + i);
						String FILESIZES_i = extras.getString(KeySet.FILESIZE_
								+ i);
						// A missing or empty size is stored as 0.
						if (FILESIZES_i == null || FILESIZES_i.length() == 0) {
							FILESIZES_list[i] = 0;
						} else {
							FILESIZES_list[i] = Integer.parseInt(FILESIZES_i);
						}
						Log_debug.i(LOG_TAG, "downloadMode=MULTI_FILE" + " file" + i + " URL="
								+ URL_files[i] + " FILENAME="
								+ FILENAMES_list[i] + " FILESIZE=" + FILESIZES_list[i]);
					}
				}
			} else {
				downloadMode = DownloadMode.DIR_INFO;
				Log_debug.i(LOG_TAG, "downloadMode=DIR_INFO"+" dirInfo="+DIR_INFO+" filename="+filename);
			}
		}
		String bookName;
		String bookAuthor;
		String bookCover;
		bookName = bookInfo.getBookName();
		bookAuthor = bookInfo.getBookAuthor();
		bookCover = bookInfo.getCover();
		Log_debug.i(LOG_TAG, "bookName="+bookName+" bookAuthor="+bookAuthor+" bookCover="+bookCover+" downloadMode="+downloadMode.name());
		Log_debug.i(LOG_TAG, "bookInfo=" + bookInfo + " URL=" + URL + " filename="
				+ filename + " downloadMode="
				+ (downloadMode == null ? null : downloadMode.name()));

		// TODO Точка установки состояния закачки.
		// TODO Надо ставить признак is_downloading а не is_downloaded
		// Как работает контроль за интернетом во время закачки?
		final FileLoaderAudioBook.OnDownloadListener listener;
		// This one listener is shared by the dir-info and multi-file loaders. The single-file
		// loader gets its own listener, defined inline below.
		if (downloadMode == DownloadMode.DIR_INFO || downloadMode == DownloadMode.MULTI_FILE) {
			listener = new FileLoaderAudioBook.OnDownloadListener() 
			{
				// Kept per listener instance, so each download filters only its own repeated
				// percentages.
				private int lastPercent = -1;
				@Override
				public void onFinishDownload(String[] files, int startId, BookInfo bookInfo, String filename, boolean success, String errorMsg)
				{
					if (success)
					{
						// Audio downloads are always saved as downloaded (true), whatever
						// isNeedSetDownloaded says.
						bookInfo.SaveLocalFilenameToDB(filename,true);
					
						if (killFile != null)
							DirectoryCoordinator.deleteDirectoryOrFile(killFile);
						deleteTrialFile(bookInfo);
						FreebieManager.getInstance().commitFreebie(bookInfo);
					} else
						FreebieManager.getInstance().rollbackFreebie(bookInfo);
					
					// The loader is removed before the finish callback and the size check. Without
					// this, the last download to finish would still be counted and the service
					// would not stop.
					loaders.remove(bookInfo.hashCode()); //Finish downloading of bookInfo
					if (progresser != null && progresser.onFinishListener != null) {
						progresser.onFinishListener.onFinish(bookInfo, filename, success, errorMsg, true);
					}
					
					if (loaders.size() == 0) {
						DownloadService.this.stopForeground(true);
						DownloadService.this.stopSelf();
					}
				}

				@Override
				public void onProgressPercent(BookInfo bookInfo, long currentFileDownloadedBytes, long currentFileLength, int percent)
				{
					// Forwards progress only when the integer percent changes. The loaders report
					// after every 1024-byte read, so most calls are dropped.
					if (lastPercent != percent) {
						if (progresser != null && progresser.onProgressListener != null) {
							progresser.onProgressListener.onProgress(bookInfo, currentFileDownloadedBytes, currentFileLength, percent);
						}
						lastPercent = percent;
					}
				//TODO Вставить умный контроллер одно оповещение в десятку
				}
			};
		} else	listener = null;
		// Every request gets a zero progress event before addLoader, including a request for a
		// book that is already downloading.
		if (progresser != null && progresser.onProgressListener != null) {
			progresser.onProgressListener.onProgress(bookInfo, 0, 0, 0);
		}

		switch (downloadMode) {
			case SINGLE_FILE: 
				Log_debug.i(LOG_TAG, "Downloading single file:"+filename);
				addLoader(new FileLoaderTop10x10(startId, URL, filename, bookInfo,
						new FileCategoryLoader.OnDownloadListener() {
							private int lastPercent = -1;
							@Override
							public void onFinishDownload(int startId, BookInfo bookInfo, String filename, boolean success, String errorMsg) {
								if (success) {
									bookInfo.SaveLocalFilenameToDB(filename,is_need_set_downloaded);
									deleteTrialFile(bookInfo);
									FreebieManager.getInstance().commitFreebie(bookInfo);
								} else {
										// On failure, deletes either the file's parent folder or
										// just the file. For "/b/book/x.zip" that is "/b/book" or
										// "/b/book/x.zip".
										if (is_need_to_delete_folder_if_fail)
											DirectoryCoordinator.deleteDirectoryOrFile(new File(filename).getParent());
										else
											DirectoryCoordinator.deleteDirectoryOrFile(filename);
									FreebieManager.getInstance().rollbackFreebie(bookInfo);
								}
								loaders.remove(bookInfo.hashCode()); //Finish downloading of bookInfo
								if (progresser != null && progresser.onFinishListener != null) {
									progresser.onFinishListener.onFinish(bookInfo, filename, success, errorMsg, is_need_set_downloaded);
								}
								
								if (loaders.size() == 0) {
									DownloadService.this.stopForeground(true);
									DownloadService.this.stopSelf();
								}
								
							}
					@Override
					public void onProgressPercent(BookInfo bookInfo, long currentFileDownloadedBytes, long currentFileLength, int percent)
					{
							if (lastPercent != percent) {
								if (progresser != null && progresser.onProgressListener != null) {
									progresser.onProgressListener.onProgress(bookInfo, currentFileDownloadedBytes, currentFileLength, percent);
								}
								lastPercent = percent;
							}
					}
					}));
				break;
			case DIR_INFO:
				// The directory is created before addLoader, so it is made even when the request
				// is dropped as a duplicate.
				Log_debug.i(LOG_TAG, "Downloading audio files by dir_info:"+filename);
				//Force creating directory if you download some files by dir_info
				new File(filename).mkdirs();
				addLoader(new FileLoaderAudioBook(this,
						startId, DIR_INFO, filename, bookInfo,
						new FileLoaderAudioBook.Mp3Tag(bookCover, bookAuthor, bookName), listener));
				break;
			case MULTI_FILE:
			// Any mode not matched above also takes the multi-file path.
			default: 
				Log_debug.i(LOG_TAG, "Downloading audio files:"+filename);
				//Force creating directory if you download some files by URL_files
				new File(filename).mkdirs();
				addLoader(new FileLoaderAudioBook(this,
						startId, URL_files, FILENAMES_list,
						FILESIZES_list, filename, bookInfo,
						new FileLoaderAudioBook.Mp3Tag(bookCover, bookAuthor, bookName), listener));
				break;
		}
	}

	/**
	 * Deletes the book's trial file and removes its absolute path from reading history with
	 * DELETE_ALL. A null book does nothing.
	 */
	private void deleteTrialFile(BookInfo bookInfo) {
		if (bookInfo==null)	return;
		File localFileTrial = bookInfo.generateTrialLocalFile();
		DirectoryCoordinator.deleteDirectoryOrFile(localFileTrial, null);
		//==== Delete from history
		HashSet<String>	filesToDel = new HashSet<String>(); //TODO TOO MUCH ROADS
		filesToDel.add(localFileTrial.getAbsolutePath());
		ReadingHistory readingHistory = new ReadingHistory();
		readingHistory.deleteFromHistory(filesToDel, EnumSet.of(ReadingHistory.CleanupRetainPolicy.DELETE_ALL));
	}

	//TODO add all loaders to single list and return when get 4 "single downloads".
	//take loader when "single loader" hit it's end 
	@SuppressLint("NewApi")
	private void addLoader(FileCategoryLoader loader) {
		// A book that already has a running loader is not started again.
		if (loaders.get(loader.getBookInfo().hashCode()) != null) return;
		// The entry is stored before execute, so isNowDownloading already reports the book once
		// the task runs. Two books with equal hashCode share one slot, and the second is dropped.
		loaders.put(loader.getBookInfo().hashCode(), loader);
		loader.execute();
	}

	/**
	 * Returns true while any loader is still in the map.
	 */
	public boolean isNowDownloading()
	{
		Log_debug.i(LOG_TAG, "loaders.size()="+loaders.size()); //$NON-NLS-1$
		return loaders.size() > 0;
	}
	public boolean isNowDownloading(BookInfo bookInfo)
	{
		return loaders.get(bookInfo.hashCode()) != null;
	}
	/**
	 * Reports a failed finish (null filename, last flag false) to the progresser before stopping.
	 * It then sets the loader's stop flag, which the loader checks after its next read, and
	 * removes the entry at once so the same book can be requested again.
	 */
	public void stopDownloading(BookInfo bookInfo) {
		FileCategoryLoader loader = loaders.get(bookInfo.hashCode());
		if (loader != null) {
			if (progresser != null && progresser.onFinishListener != null) {
				progresser.onFinishListener.onFinish(loader.getBookInfo(), null, false, null, false);
			}
			loader.stopDownloading();
			loaders.remove(bookInfo.hashCode());
		}
	}
	/**
	 * Returns 0 when the book has no running loader, as do the two length getters below.
	 */
	public int getProgress(BookInfo bookInfo) {
		FileCategoryLoader loader = loaders.get(bookInfo.hashCode());
		if (loader != null) {
			return loader.getProgress();
		}
		return 0;
	}
	public long getCurrentFileLength(BookInfo bookInfo) {
		FileCategoryLoader loader = loaders.get(bookInfo.hashCode());
		if (loader != null) {
			return loader.getCurrentFileLength();
		}
		return 0;
	}
	public long getCurrentFileDownloadedBytes(BookInfo bookInfo) {
		FileCategoryLoader loader = loaders.get(bookInfo.hashCode());
		if (loader != null) {
			return loader.getCurrentFileDownloadedBytes();
		}
		return 0;
	}
}
