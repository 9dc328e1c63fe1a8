/*
 * Buys and downloads books through one of three paths, chosen from the BookInfo flags and the
 * requested BuyAt. A free book is fetched straight from a server. An in-app purchase goes through
 * IABManager. A catalog purchase chains LitresQuery calls: authorization, an ownership check, the
 * purchase, and then the file list. Every download is handed to DownloadService as an Intent whose
 * extras carry the URL or URLs, the local target name and the book as JSON. Resume binds to the
 * same service, and on connection the service gets this object and onInitListener fires; until
 * then the progress getters return placeholders, and close clears the listeners and unbinds.
 */
package com.mitabex.ebookengine.bookinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.litres.LitresAccount;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.litres.LitresRefiller;
import com.mitabex.ebookengine.litres.ui.ActivityLitresLogin;
import com.mitabex.ebookengine.social.AchievementManager;
import com.mitabex.ebookengine.treebook.analytics.YandexAppMetrica;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookInfoProgresser {
    private final static String LOG_TAG = "BookInfoProgresser";

    /**
     * Order matters: getBookType walks this array first, so an earlier entry wins when the catalog
     * offers several formats, e.g. fb2.zip is chosen over epub even if epub is listed first in the
     * answer.
     */
    private static String[] BOOK_TYPES = new String[]{
            "fb2.zip",
            "epub",
            "ios.epub",
            "html.zip",
            "rtf.zip",
            "txt.zip",
            "txt",
            "a6.pdf",
            "a4.pdf"
    };


    /**
     * Only prepares the connection object; nothing is bound until Resume is called. The context is
     * also used for Toasts, dialogs and startService, and the catalog login path casts it to
     * Activity or EbrActivity, so an activity context is needed there.
     */
    public BookInfoProgresser(Context context) {
        this.context = context;

        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.
                DownloadService.DownloadServiceBinder localBinder = (DownloadService.DownloadServiceBinder) service;
                mService = localBinder.getService();
                // Registers this object with the service before mBound is set and onInit fires, so
                // a listener that queries isNowDownloading or getProgress from onInit already sees
                // the live service.
                mService.setProgresser(BookInfoProgresser.this);

                mBound = true;
                if (onInitListener != null) {
                    onInitListener.onInit();

                }
                // Asks the service to send progress once right away, after the init listener has
                // run.
                mService.sendOnProgress();
                Log_debug.i(LOG_TAG, "BIND ok");
            }

            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                mService.setProgresser(null);
                mBound = false;
                Log_debug.i(LOG_TAG, "UNBIND ok");
            }
        };
    }

    /**
     * Drops the references to context, service and connection when the object is collected; it
     * does not unbind, which is left to close.
     */
    @Override
    public void finalize() {
        context = null;
        mService = null;
        mConnection = null;
    }

    private DownloadService mService;
    /**
     * mBound is true only between the connection callback and a disconnect or close;
     * mBindRequested records that bindService was called, so close can unbind even before the
     * callback has arrived.
     */
    private boolean mBound = false;
    private boolean mBindRequested = false;

    private Context context;
    private ServiceConnection mConnection;

    /**
     * Public fields that the setters below also assign; onFinishListener and onInitListener are
     * null-checked at every call here, so leaving them unset is allowed.
     */
    public OnProgressListener onProgressListener = null;
    public OnFinishListener onFinishListener = null;
    public OnInitListener onInitListener = null;

    public interface OnProgressListener {
        public void onProgress(BookInfo bookInfo, long current, long total, int percent);
    }

    /**
     * In this class it is called only for the not-found case, with an empty file name, isFile
     * false, the warning text as errorDescription and false as the last flag.
     */
    public interface OnFinishListener {
        public void onFinish(BookInfo bookInfo, String localFilename, boolean isFile, String errorDescription, boolean abcd);
    }

    /**
     * Fired after the service connects and right after a download intent has been sent to the
     * service.
     */
    public interface OnInitListener {
        public void onInit();
    }

    /**
     * Folders go to downloadFolderFromServer. A single file needs a global file name, or else the
     * not-for-sale message is shown and nothing starts. A name beginning with http is used as the
     * URL unchanged, and any other name is appended to the urlSite string. The local target always
     * gets the fb2.zip extension, whatever the remote format.
     */
    private void downloadFromServer(final BookInfo bookInfo) {
        if (bookInfo.isFolder()) {
            downloadFolderFromServer(bookInfo);
        } else {
            if (bookInfo.getGlobalFilename() == null) {
                Message.ShowMessage(context, TheApp.RM().get_string_app_name(), TheApp.RM().get_string_warningMsgNotSale(), null);
            } else {
                Intent intent = new Intent(context, DownloadService.class);
                if (bookInfo.getGlobalFilename().startsWith("http")) {
                    intent.putExtra("URL", bookInfo.getGlobalFilename());
                } else {
                    intent.putExtra("URL", context.getString(TheApp.RM().get_string_urlSite()) + bookInfo.getGlobalFilename());
                }
                intent.putExtra("filename", bookInfo.generateFullLocalFilename("fb2.zip"));
                intent.putExtra("BOOK_INFO_JSON", bookInfo.toString());

                context.startService(intent);
            }
        }
    }

    /**
     * Sends no URL extra; instead the global file name goes under DIR_INFO, next to the local name
     * from generateFullLocalFilename without a type argument. When the book already has a local
     * file, the parent directory of that file is passed under killFile.
     */
    private void downloadFolderFromServer(BookInfo bookInfo) {
        String localFilename = bookInfo.generateFullLocalFilename();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("filename", localFilename);
        intent.putExtra("BOOK_INFO_JSON", bookInfo.toString());
        if (bookInfo.getLocalFilename() != null) {
            File aa = new File(bookInfo.getLocalFilename());
            intent.putExtra("killFile", aa.getParent());
        }
        Log_debug.i(LOG_TAG, "starting service localFilename=" + localFilename + " progressID=" + (bookInfo.getBookID()));

        intent.putExtra("DIR_INFO", bookInfo.getGlobalFilename());

        context.startService(intent);
    }


    /**
     * Shorthand for a purchase with no explicit SKU and processAppStore false.
     */
    public void buyBook(BookInfo.BuyAt buyAt, BookInfo bookInfo) {
        buyBook(buyAt, bookInfo, null, false);
    }

    /**
     * Branches are tried in order. A book with neither an art id nor a global file name is
     * reported not found. A free book with a global file name and no itemSku is downloaded
     * directly. An IAB book with buyAt IAB is downloaded if already bought that way, and bought
     * first otherwise. A book with an art id and buyAt LITRES goes through catalog authorization,
     * and anything else is reported not found. getBookArt must not return null, since its length
     * is read first. Example: a paid book with an art id, buyAt IAB and isIAB false falls through
     * to the final not-found branch.
     */
    public void buyBook(BookInfo.BuyAt buyAt, final BookInfo bookInfo, String itemSku, boolean processAppStore) {

        Log_debug.i(LOG_TAG, "buyBook(" + bookInfo.getBookArt() + "," + bookInfo.getBookID() + ")");

        if ((bookInfo.getBookArt().length() == 0) && ((bookInfo.getGlobalFilename() == null) || (bookInfo.getGlobalFilename().length() == 0))) {
            Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgBookNotFound()), Toast.LENGTH_LONG).show();
            if (onFinishListener != null) {
                onFinishListener.onFinish(bookInfo, "", false, context.getString(TheApp.RM().get_string_warningMsgBookNotFound()), false);
            }
        } else {
            if ((bookInfo.isPaid() == false) && (bookInfo.getGlobalFilename() != null) && (bookInfo.getGlobalFilename().length() > 0) && (itemSku == null)) {
                //без денег + можно закачать с нашего сервера + не app store(itemSku)
                downloadFromServer(bookInfo);
            } else if (bookInfo.isIAB() && (buyAt == BookInfo.BuyAt.IAB)) {
                // Already bought through IAB, so the download starts without a new purchase.
                if (bookInfo.isBuyed() == BookInfo.BuyAt.IAB) {
                    Log_debug.d(LOG_TAG, "localFilename=" + bookInfo.generateLocalFilename());
                    downloadFromServer(bookInfo); // скачиваем книгу
                } else {
                    // This Runnable runs only when IAB_Buy sees a successful purchase report; it
                    // logs the purchase event and then starts the download.
                    IAB_Buy(bookInfo, new Runnable() {
                        @Override
                        public void run() {
                            if (bookInfo != null) {
                                YandexAppMetrica.eventInAppBuy(bookInfo.getIAB_SKU(), bookInfo.getBookName());
                            }
                            downloadFromServer(bookInfo); // скачиваем книгу
                        }
                    }, itemSku, processAppStore);
                }
            } else if ((bookInfo.getBookArt().length() != 0) && (buyAt == BookInfo.BuyAt.LITRES)) {
                //авторизуемся
                new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
                    @Override
                    public void onGetDataFinish(LitresAnswer litresAnswer) {
                        // On a catalog error only a toast is shown and no finish listener is
                        // called. On success the account data is stored through LitresAccount
                        // before any further query, because downLoadThisBook builds its URLs from
                        // LitresAccount.getLitresSID. Free books and books already marked bought
                        // at LITRES skip the ownership check.
                        if (litresAnswer.isError()) {
                            Log_debug.e(LOG_TAG, "ErrorType=" + litresAnswer.getErrorType());
                            Log_debug.e(LOG_TAG, litresAnswer.getErrorMessage());
                            Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
                        } else {
                            if (litresAnswer.tag("catalit-authorization-ok").isEmpty() == false) {
                                LitresAccount.collectData(litresAnswer.tag("catalit-authorization-ok"));
                                Log_debug.i(LOG_TAG, "auth SID received");
                                Log_debug.i(LOG_TAG, "auth email=" + litresAnswer.tag("catalit-authorization-ok").getAttr("mail"));
                                Log_debug.i(LOG_TAG, "catalit-authorization-ok");
                                if ((bookInfo.isPaid() ==false)||(bookInfo.isBuyed() == BookInfo.BuyAt.LITRES)) {
                                    downLoadThisBook(bookInfo);
                                } else {
                                    checkBuyedAndDownloadThisBook(bookInfo);
                                }
                            } else {
                                // A failed authorization opens the login screen for a result; this
                                // method does not continue the purchase after login.
                                if (litresAnswer.tag("catalit-authorization-failed").isEmpty() == false) {
                                    Log_debug.i(LOG_TAG, "Need registrate!!!");
                                    ((Activity) context).startActivityForResult(new Intent(context, ActivityLitresLogin.class), 2);
                                } else {
                                    // An answer with neither authorization tag is only logged, and
                                    // the user sees nothing.
                                    Log_debug.i(LOG_TAG, context.getString(TheApp.RM().get_string_warningMsgUnknownAuthorizationError()));
                                }
                            }
                        }
                    }
                }).Authorization().doConnectionSync();
            } else {
                Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgBookNotFound()), Toast.LENGTH_LONG).show();
                if (onFinishListener != null) {
                    onFinishListener.onFinish(bookInfo, "", false, context.getString(TheApp.RM().get_string_warningMsgBookNotFound()), false);
                }
            }
        }
    }

    /**
     * Shorthand for an audio purchase with no explicit SKU and processAppStore false.
     */
    public void buyAudioBook(BookInfo.BuyAt buyAt, BookInfo bookInfo) {
        buyAudioBook(buyAt, bookInfo, null, false);
    }

    /**
     * Follows the same decision chain as buyBook, with two differences. There is no first check
     * for a missing art id and global file name, so such a book can still reach the IAB branch.
     * The direct and IAB paths start a folder download instead of a single file. The catalog path
     * reuses downLoadThisBook, which picks the audio branch from isAudio.
     */
    public void buyAudioBook(BookInfo.BuyAt buyAt, final BookInfo bookInfo, String itemSku, boolean processAppStore) {

        Log_debug.i(LOG_TAG, "buyAudioBook(" + bookInfo.getBookArt() + "," + bookInfo.getBookID() + ")");

        if ((bookInfo.isPaid() == false) && (bookInfo.getGlobalFilename() != null) && (bookInfo.getGlobalFilename().length() > 0) && (itemSku == null)) {
            //без денег + можно закачать с нашего сервера + не app store(itemSku)
            downloadFolderFromServer(bookInfo);
        } else if (bookInfo.isIAB() && (buyAt == BookInfo.BuyAt.IAB)) {

            if (bookInfo.isBuyed() == BookInfo.BuyAt.IAB) {
                downloadFolderFromServer(bookInfo); // скачиваем книгу
            } else {
                IAB_Buy(bookInfo, new Runnable() {
                                      @Override
                                      public void run() {
                                          if (bookInfo != null) {
                                              YandexAppMetrica.eventInAppBuy(bookInfo.getIAB_SKU(), bookInfo.getBookName());
                                          }
                                          downloadFolderFromServer(bookInfo); // скачиваем книгу
                                      }
                                  }
                        , itemSku, processAppStore);
            }
        } else if ((bookInfo.getBookArt().length() != 0) && (buyAt == BookInfo.BuyAt.LITRES)) {
            //авторизуемся
            new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
                @Override
                public void onGetDataFinish(LitresAnswer litresAnswer) {
                    // Mirrors the authorization handling in buyBook, with the same storing of
                    // account data before the ownership check or download.
                    if (litresAnswer.isError()) {
                        Log_debug.e(LOG_TAG, "ErrorType=" + litresAnswer.getErrorType());
                        Log_debug.e(LOG_TAG, litresAnswer.getErrorMessage());
                        Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
                    } else {
                        if (litresAnswer.tag("catalit-authorization-ok").isEmpty() == false) {
                            LitresAccount.collectData(litresAnswer.tag("catalit-authorization-ok"));
                            Log_debug.i(LOG_TAG, "auth SID received");
                            Log_debug.i(LOG_TAG, "auth email=" + litresAnswer.tag("catalit-authorization-ok").getAttr("mail"));
                            Log_debug.i(LOG_TAG, "catalit-authorization-ok");
                            if ((bookInfo.isPaid() ==false)||(bookInfo.isBuyed() == BookInfo.BuyAt.LITRES)) {
                                downLoadThisBook(bookInfo);
                            } else {
                                checkBuyedAndDownloadThisBook(bookInfo);
                            }
                        } else {
                            // Here the context is cast to EbrActivity rather than Activity, so
                            // this path requires that type.
                            if (litresAnswer.tag("catalit-authorization-failed").isEmpty() == false) {
                                ((EbrActivity) context).startActivityForResult(new Intent(context, ActivityLitresLogin.class), 2);
                            } else {
                                Log_debug.i(LOG_TAG, context.getString(TheApp.RM().get_string_warningMsgUnknownAuthorizationError()));
                            }

                        }
                    }
                }
            }).Authorization().doConnectionSync();
        } else {
            Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgBookNotFound()), Toast.LENGTH_LONG).show();
            if (onFinishListener != null) {
                onFinishListener.onFinish(bookInfo, "", false, context.getString(TheApp.RM().get_string_warningMsgBookNotFound()), false);
            }
        }
    }


    /**
     * Queries getMyBookInfo for the art id. Exactly one fb2-book entry in the answer counts as
     * already owned, so the book is marked bought at LITRES in the database and downloaded. Zero
     * entries, or any other count, lead to a purchase attempt.
     */
    private void checkBuyedAndDownloadThisBook(final BookInfo bookInfo) {
        Log_debug.i(LOG_TAG, "buyAndDownloadThisBook");

        new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
            @Override
            public void onGetDataFinish(LitresAnswer litresAnswer) {
                if (litresAnswer.isError()) {
                    Log_debug.e(LOG_TAG, "ErrorType=" + litresAnswer.getErrorType());
                    Log_debug.e(LOG_TAG, litresAnswer.getErrorMessage());
                    Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
                } else {

                    if (litresAnswer.tag("catalit-fb2-books").tags("fb2-book").size() == 1) {
                        bookInfo.setBuyedAndUpdateDB(context, BookInfo.BuyAt.LITRES);
                        downLoadThisBook(bookInfo);
                    } else {
                        buyAndDownloadThisBook(bookInfo);
                    }
                }
            }
        }).getMyBookInfo(bookInfo.getBookArt()).doConnectionSync();
    }

    private void buyAndDownloadThisBook(final BookInfo bookInfo) {
        Log_debug.i(LOG_TAG, "buyAndDownloadThisAudioBook");

        new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
            @Override
            public void onGetDataFinish(LitresAnswer litresAnswer) {
                // startDownloading becomes true only on catalit-purchase-ok or on error code 3.
                // Only then is the book marked bought, downloaded and recorded through
                // AchievementManager at its LITRES price. Every other outcome ends the flow after
                // a toast, or silently when the answer holds neither purchase tag nor an
                // authorization failure.
                boolean startDownloading = false;
                if (litresAnswer.isError()) {
                    Log_debug.e(LOG_TAG, "ErrorType=" + litresAnswer.getErrorType());
                    Log_debug.e(LOG_TAG, litresAnswer.getErrorMessage());
                    Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
                } else {
                    if (litresAnswer.tag("catalit-purchase-ok").isEmpty() == false) {
                        // The account attribute is appended to the success toast text.
                        String uidAccount = litresAnswer.tag("catalit-purchase-ok").getAttr("account");
                        startDownloading = true;
                        Log_debug.i(LOG_TAG, "catalit-purchase-ok");
                        Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgPurchaseOk()) + " " + uidAccount, Toast.LENGTH_LONG).show();
                        if (bookInfo != null) {
                            YandexAppMetrica.eventLitresBuy(bookInfo.getBookName());
                        }
                    } else {
                        if (litresAnswer.tag("catalit-purchase-failed").isEmpty() == false) {
                            Log_debug.i(LOG_TAG, "catalit-purchase-failed");
                            String errorCode = litresAnswer.tag("catalit-purchase-failed").getAttr("error");
                            Log_debug.i(LOG_TAG, litresAnswer.tag("catalit-purchase-failed").getAttr("error") + " " + litresAnswer.tag("catalit-purchase-failed").getAttr("coment"));
                            // Error codes are compared as strings. Code 1 also opens the refill
                            // prompt, codes 2, 4 and 100 only show their message, and any unlisted
                            // code gets the generic buying-error text.
                            if (errorCode.equalsIgnoreCase("1")) {
                                Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgLowMoney()), Toast.LENGTH_LONG).show();
                                LitresRefiller.showPrompt(context);
                            } else if (errorCode.equalsIgnoreCase("2")) {
                                Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgNotSale()), Toast.LENGTH_LONG).show();
                            } else if (errorCode.equalsIgnoreCase("3")) {
                                // already bought: download anyway
                                startDownloading = true;
                                Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgAlreadyBought()), Toast.LENGTH_LONG).show();
                            } else if (errorCode.equalsIgnoreCase("4")) {
                                Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgInvalidPartnerID()), Toast.LENGTH_LONG).show();
                            } else if (errorCode.equalsIgnoreCase("100")) {
                                Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgInternalServerError()), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgUnknownErrorWhenBuying()), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (litresAnswer.tag("catalit-authorization-failed").isEmpty() == false) {
                                Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgAuthorizationFailed()), Toast.LENGTH_LONG).show();
                                Log_debug.i(LOG_TAG, "catalit-authorization-failed");
                            }
                        }
                    }
                    // Runs after every branch above, so a code-3 answer downloads and is recorded
                    // exactly like a fresh purchase.
                    if (startDownloading) {
                        bookInfo.setBuyedAndUpdateDB(context, BookInfo.BuyAt.LITRES);
                        downLoadThisBook(bookInfo);
                        AchievementManager.addBuy(context, bookInfo.getBookID(), bookInfo.getPrice(BookInfo.BuyAt.LITRES));

                    }
                }
            }
        }).buyBook(bookInfo.getBookArt(), bookInfo.getLitresBuyType()).doConnectionSync();
    }

    /**
     * Downloads from the demo URL into the given folder, passing isNeedSetDownloaded false and
     * isNeedToDeleteFolderIfFail true to the service. onInit fires as soon as the intent is sent,
     * not when the download begins.
     */
    public void downloadAudioDemo(BookInfo bookInfo, String folder) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("URL", bookInfo.getGlobalDemoFilename());
        intent.putExtra("filename", folder);
        intent.putExtra("BOOK_INFO_JSON", bookInfo.toString());
        intent.putExtra("isNeedSetDownloaded", false);
        intent.putExtra("isNeedToDeleteFolderIfFail", true);
        context.startService(intent);
        if (onInitListener != null) {
            onInitListener.onInit();
        }
    }

    /**
     * Sends the global file name as the URL unchanged, without the urlSite prefix that
     * downloadFromServer adds to other names. The target gets the fb2.zip extension, and
     * isNeedSetDownloaded is true.
     */
    public void downloadFandorinBook(BookInfo bookInfo) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("URL", bookInfo.getGlobalFilename());
        intent.putExtra("filename", bookInfo.generateFullLocalFilename("fb2.zip"));
        intent.putExtra("BOOK_INFO_JSON", bookInfo.toString());
        intent.putExtra("isNeedSetDownloaded", true);
        context.startService(intent);
        if (onInitListener != null) {
            onInitListener.onInit();
        }
    }

    /**
     * Picks one group id with fixed precedence, 7 over 5 over 3, whatever the list order, and
     * ignores other ids. Trace for ids 3, 5, 7: 3 fills the empty result, 5 replaces it because
     * the result is 3, and 7 replaces anything, giving 7. For 5 then 3 the result stays 5, since 3
     * only fills an empty result. An empty list, or one with none of these ids, returns an empty
     * string.
     */
    public static String getAudioBookGroupId(List<LitresAnswer.Entity> groups) {
        String result_id = "";
        for (LitresAnswer.Entity group : groups) {
            String groupId = group.getAttr("group_id");
            if (groupId.equalsIgnoreCase("7")) {
                result_id = "7";
            }
            if (groupId.equalsIgnoreCase("3") && (result_id.length() == 0)) {
                result_id = "3";
            }
            if (groupId.equalsIgnoreCase("5") && ((result_id.length() == 0) || (result_id.equals("3")))) {
                result_id = "5";
            }
        }
        return result_id;
    }

    /**
     * Returns the first BOOK_TYPES entry that any file offers, so the array order, not the file
     * order, decides: files typed txt and epub give epub. The match is exact and case-sensitive,
     * and if no file type is in the array the result is null.
     */
    private static String getBookType(List<LitresAnswer.Entity> files) {
        for (String bookType : BOOK_TYPES) {
            for (LitresAnswer.Entity file : files) {
                if (file.getAttr("type").equals(bookType)) {
                    return file.getAttr("type");
                }
            }
        }
        return null;
    }

    /**
     * Fetches the file list for the art id and fills a single DownloadService intent. An audio
     * book passes every file of the group chosen by getAudioBookGroupId as numbered extras plus
     * URL_COUNT. Any other book passes one URL for the preferred format. urlCount counts the URLs
     * added, and the service starts only when it is above zero.
     */
    private void downLoadThisBook(final BookInfo bookInfo) {
        Log_debug.i(LOG_TAG, "downLoadThisAudioBook");

        new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
            @Override
            public void onGetDataFinish(LitresAnswer litresAnswer) {
                if (litresAnswer.isError()) {
                    Log_debug.e(LOG_TAG, "ErrorType=" + litresAnswer.getErrorType());
                    Log_debug.e(LOG_TAG, litresAnswer.getErrorMessage());
                    Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
                } else {
                    Log_debug.i(LOG_TAG, "Получена информация о книгах (шт): " + litresAnswer.tag("catalit-fb2-books").tags("fb2-book").size());

                    Intent intent = new Intent(context, DownloadService.class);
                    String localFileName = null;

                    String LitresSID = LitresAccount.getLitresSID();

                    int urlCount = 0;

                    if (bookInfo.isAudio() == true) {
                        localFileName = bookInfo.generateFullLocalFilename();

                        // пробег все группы, выбираем группу getAudioBookGroupId
                        List<LitresAnswer.Entity> groups = litresAnswer.tag("catalit-fb2-books").tag("fb2-book").tag("files").tags("group");
                        String result_id = getAudioBookGroupId(groups);
                        // Only the first group with the chosen id is used, and the break stops
                        // after its files. Example: a group with three files gives URL_COUNT 3 and
                        // keys URL0 to URL2, FILENAME0 to FILENAME2 and FILESIZE0 to FILESIZE2,
                        // with urlCount ending at 3.
                        for (LitresAnswer.Entity group : groups) {
                            String groupId = group.getAttr("group_id");
                            if (groupId.equalsIgnoreCase(result_id)) {
                                // пробег все файлы
                                intent.putExtra("URL_COUNT", group.tags("file").size());
                                for (LitresAnswer.Entity file : group.tags("file")) {
                                    // Each URL is the download-files base string, then the art id,
                                    // a slash, the file id, a .pdf suffix and the session id as
                                    // the sid parameter.
                                    intent.putExtra("URL" + urlCount, context.getResources().getString(TheApp.RM().get_string_urlLitresDownloadFiles()) + bookInfo.getBookArt() + "/" + file.getAttr("id") + ".pdf" + "?sid=" + LitresSID);
                                    Log_debug.i(LOG_TAG, "LITRES FILENAME" + urlCount + "=" + file.getAttr("filename") + " FILESIZE=" + file.getAttr("size"));
                                    intent.putExtra("FILENAME" + urlCount, file.getAttr("filename"));
                                    intent.putExtra("FILESIZE" + urlCount, file.getAttr("size"));
                                    urlCount++;
                                }
                                break;
                            }
                        }
                    } else {
                        List<LitresAnswer.Entity> files = litresAnswer.tag("catalit-fb2-books").tag("fb2-book").tag("files").tags("file");
                        String bookType = getBookType(files);
                        if (bookType != null) {
                            localFileName = bookInfo.generateFullLocalFilename(bookType);
                            // One URL for the whole book: the download-file base string followed
                            // by the session id, then the art id and the chosen type as query
                            // parameters. Setting urlCount to 1 lets the start check below pass.
                            intent.putExtra("URL", context.getResources().getString(TheApp.RM().get_string_urlLitresDownloadFile()) + LitresSID + "&art=" + bookInfo.getBookArt()+"&type="+bookType);
                            urlCount = 1;
                        }
                    }
                    // Nothing starts when the chosen audio group has no files, no group carries
                    // the chosen id, or no known format was offered; all of these leave urlCount
                    // at 0 and show the file-not-found toast.
                    if (urlCount > 0) {
                        intent.putExtra("filename", localFileName);
                        intent.putExtra("BOOK_INFO_JSON", bookInfo.toString());
                        if (bookInfo.getLocalFilename() != null) {
                            File aa = new File(bookInfo.getLocalFilename());
                            intent.putExtra("killFile", aa.getParent());
                        }
                        // Only multi-file audio downloads ask the service to delete the folder on
                        // failure; single-file audio books and other books do not set this extra.
                        if (bookInfo.isAudio() == true) {
                            if (urlCount > 1) {
                                intent.putExtra("isNeedToDeleteFolderIfFail", true);
                            }
                        }

                        Log_debug.i(LOG_TAG, "Starting service: BOOK_NAME=" + bookInfo.getBookName() + " BOOK_AUTHOR=" + bookInfo.getBookAuthor() + " BOOK_COVER=" + bookInfo.getCover());
                        context.startService(intent);
                        if (onInitListener != null) {
                            onInitListener.onInit();
                        }
                    } else {
                        Toast.makeText(context, context.getString(TheApp.RM().get_string_warningMsgFileNotFound()), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }).getBookInfo(bookInfo.getBookArt()).doConnectionSync();
    }

    /**
     * Binds only while mBound is false, and BIND_AUTO_CREATE lets the system create the service if
     * needed. The connection callback comes later, so mBindRequested, not mBound, tells close that
     * an unbind is due.
     */
    public void Resume() {
        // Bind to DownloadService
        if (mBound == false) {
            Log_debug.i(LOG_TAG, "BINDING");
            Intent intent = new Intent(context, DownloadService.class);
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mBindRequested = true;
        }
    }

    /**
     * Listeners are cleared first, so nothing further reaches the old listeners. The service is
     * told to drop this progresser only when actually connected, because mService is still unset
     * while a bind is pending. Both flags are reset afterwards, so a later Resume binds again.
     */
    public void close() {
        clearListeners();

        if ((mBound == true) || (mBindRequested == true)) {
            Log_debug.i(LOG_TAG, "UNBINDING");
            if (mBound == true) {
                mService.setProgresser(null);
            }
            context.unbindService(mConnection);
            mBound = false;
            mBindRequested = false;
        }
    }


    public void setOnProgressListener(OnProgressListener _onProgressListener) {
        onProgressListener = _onProgressListener;
    }

    public void setOnFinishListener(OnFinishListener _onFinishListener) {
        onFinishListener = _onFinishListener;
    }

    public void setOnInitListener(OnInitListener _onInitListener) {
        onInitListener = _onInitListener;
    }

    public void clearListeners() {
        onProgressListener = null;
        onFinishListener = null;
        onInitListener = null;
    }

    /**
     * While unbound, each service query below returns a neutral value (false, 0 or the placeholder
     * text), so callers may poll before the connection is ready.
     */
    public boolean isNowDownloading() {
        if (mBound) {
            return mService.isNowDownloading();
        }
        return false;
    }

    public boolean isNowDownloading(BookInfo bookInfo) {
        if (mBound) {
            return mService.isNowDownloading(bookInfo);
        }
        return false;
    }

    public void stopDownloading(BookInfo bookInfo) {
        if (mBound) {
            mService.stopDownloading(bookInfo);
        }
    }

    public int getProgress(BookInfo bookInfo) {
        int value = 0;
        if (mBound) {
            value = mService.getProgress(bookInfo);
        }
        return value;
    }

    /**
     * Converts bytes to megabytes with two decimals: divide by 1024 twice, multiply by 100, round,
     * then divide by 100. Example: 1,234,567 bytes gives 1.17737, then 117.737, rounded to 118,
     * shown as 1.18. Downloaded and total sizes are joined with the strMb text and a slash,
     * followed by the percentage in parentheses. While unbound the result is three dashes.
     */
    public String getProgressText(BookInfo bookInfo) {
        String value = "---";
        if (mBound) {
            float desc = Math.round(mService.getCurrentFileDownloadedBytes(bookInfo) / 1024.0f / 1024.0f * 100);
            desc /= 100.0;
            float title2 = Math.round(mService.getCurrentFileLength(bookInfo) / 1024.0f / 1024.0f * 100);
            title2 /= 100.0;

            value = desc + context.getResources().getString(TheApp.RM().get_string_strMb()) + "/" + title2 + context.getResources().getString(TheApp.RM().get_string_strMb()) + " (" + mService.getProgress(bookInfo) + "%)";
        }
        return value;
    }

    /**
     * Same megabyte rounding as getProgressText, without the percentage part.
     */
    public String getProgressShortText(BookInfo bookInfo) {
        String value = "---";
        if (mBound) {
            float desc = Math.round(mService.getCurrentFileDownloadedBytes(bookInfo) / 1024.0f / 1024.0f * 100);
            desc /= 100.0;
            float title2 = Math.round(mService.getCurrentFileLength(bookInfo) / 1024.0f / 1024.0f * 100);
            title2 /= 100.0;

            value = desc + context.getResources().getString(TheApp.RM().get_string_strMb()) + "/" + title2 + context.getResources().getString(TheApp.RM().get_string_strMb());
        }
        return value;
    }

    /**
     * The SKU bought is itemSku when given, else the book's own IAB SKU, and the listener repeats
     * that choice to match the reported product. A successful report for that product marks the
     * book bought via IAB and records the buy at its IAB price. onFinish runs whenever isSuccess
     * is true, outside the product check. A failed purchase calls nothing, so no download starts.
     */
    public void IAB_Buy(final BookInfo bookInfo, final Runnable onFinish, final String itemSku, final boolean processAppStore) {

        IABManager.AnswerListener purchaseUpdatedListener = new IABManager.AnswerListener() {
            @Override
            public void onUpdate(IABManager iabManager) {
            }

            @Override
            public void onPurchase(IABManager iabManager, String productID, boolean isSuccess) {
                if (isSuccess) {
                    if (productID.equals(itemSku == null ? bookInfo.getIAB_SKU() : itemSku)) {
                        Log_debug.d(LOG_TAG, "Purchase successful. sku=" + (itemSku == null ? bookInfo.getIAB_SKU() : itemSku));
                        if (bookInfo != null) {
                            bookInfo.setBuyedAndUpdateDB(context, BookInfo.BuyAt.IAB);
                        }
                        AchievementManager.addBuy(context, bookInfo.getBookID(), bookInfo.getPrice(BookInfo.BuyAt.IAB));
                    }
                    if (onFinish != null)
                        onFinish.run();
                }
            }
        };


        IABManager.getInstance(purchaseUpdatedListener).buy(context, itemSku == null ? bookInfo.getIAB_SKU() : itemSku);
    }

    /**
     * Collects the book's SKUs through addAllSkus, adds its IAB SKU in the free version, and asks
     * IABManager to restore purchases for that list. Every update from the manager reruns
     * updateUI. With a null book the list is empty.
     */
    public void setupIAB(Context context, BookInfo bookInfo, final Runnable updateUI) {
        ArrayList<String> productIDs = new ArrayList<>();
        if (bookInfo != null) {
            bookInfo.addAllSkus(productIDs);
            if (TheApp.getInstance().isFreeVersion() && (bookInfo.getIAB_SKU() != null)) {
                productIDs.add(bookInfo.getIAB_SKU());
            }
        }

        IABManager.AnswerListener purchaseUpdatedListener = new IABManager.AnswerListener() {
            @Override
            public void onUpdate(IABManager iabManager) {
                if (updateUI != null) {
                    updateUI.run();
                }
            }

            @Override
            public void onPurchase(IABManager iabManager, String productID, boolean isSuccess) {
            }
        };


        IABManager.getInstance(purchaseUpdatedListener).restorePurchase(productIDs);
    }

    private ProgressDialog mProgressDialog = null;

    /**
     * Keeps at most one blocking dialog, since any existing one is dismissed before a new one is
     * shown. Hiding twice is harmless because the field is nulled after dismissal. The dialog
     * cannot be cancelled by the user, so each call with true needs a later call with false.
     */
    void setWaitScreen(boolean waiting) {
        if (waiting) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setTitle("Processing...");
            mProgressDialog.setMessage("Please wait.");
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Forwards every activity result to the shared IABManager instance and returns its answer
     * unchanged.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        Log.i(LOG_TAG, "buyBook handleActivityResult");
        return IABManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

}
