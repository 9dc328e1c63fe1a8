/*
 * Builds requests to a book catalog web service and runs them, turning each XML reply into a
 * LitresAnswer. A caller creates an instance with a finish listener and calls a builder method
 * such as getBookInfo, getHotBooks, Authorization or buyBook. The builder fills queryData and
 * sometimes connectType, and the caller may add pairs with addPost. It then calls doConnection or
 * doConnectionSync. doConnection opens the reply stream over HTTP or from the app's assets, hands
 * it to LitresXmlParser and turns each failure into an error code. doConnectionSync wraps that
 * call in a task that toggles the network indicator and passes the answer to the listener.
 */
package com.mitabex.ebookengine.litres;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.v4.util.Pair;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ShowNetworkIndicator;
import com.mitabex.ebookengine.logging.LogUtils;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class LitresQuery {
	private static final String LOG_TAG = "LIFEJOURNAL.LitresQuery";
	
	/**
	 * POST and GET are used by their enum names as the HTTP method; ASSETS means the reply is read
	 * from the app's assets instead of the network.
	 */
	public enum ConnectType {POST, GET, ASSETS};
	/**
	 * A new instance starts at POST. Builders that set this leave it set, and builders that don't
	 * set it keep whatever an earlier builder on the same instance chose.
	 */
	private ConnectType connectType = ConnectType.POST;
	
// ============================================================================================
	public static class LitresQueryData {
		/**
		 * Either an HTTP(S) address or, when assets is set, a path inside the app's assets.
		 * Parameters are kept apart in mParams and only joined in getURLWithParam.
		 */
		private String URL = null;
		private AssetManager assets = null;
		/**
		 * An ordered list that keeps duplicate names, so repeated keys such as search_types or art
		 * are all sent, in insertion order.
		 */
		private List<Pair<String,String>> mParams = new ArrayList<Pair<String,String>>();
		
		public LitresQueryData(AssetManager assets, String url) {
			this.URL = url;
			this.assets = assets;
		}
		
		public LitresQueryData(String url) {
			this.URL = url;
		}
		
		/**
		 * Returns null when the object was built without an AssetManager, so only the two-argument
		 * constructor yields a usable stream here.
		 */
		public InputStream getStreemFromAssets() throws IOException {
			if (assets != null) {
				return assets.open(URL);
			}
			else {
				return null;
			}
		}
		
		public String getURL() {
			return URL;
		}
		
		/**
		 * Names are appended as given and only values are URL-encoded. For example, URL "u" with
		 * pairs (a, "1") and (q, "x y") gives "u?a=1&q=x+y", and no pairs leaves the base URL
		 * unchanged.
		 */
		public String getURLWithParam() {
			String ret = new String(URL);
			for (int i=0; i<mParams.size(); i++) {
				ret += (i == 0 ? "?" : "&") + mParams.get(i).first + "=" + encodeParam(mParams.get(i).second);
			}
			
			// Parameters may carry the session id or password, so only the base URL is logged
			Log.d(LOG_TAG, "getURLWithParam()=" + URL);
			return ret;
			
		}
		
		/**
		 * Returns this so calls chain; the value is stored as given and only encoded when the URL
		 * is built.
		 */
		public LitresQueryData addPost(String name, String value) {
			mParams.add(new Pair<String,String>(name, value));
			return this;
		}
		
		private static String encodeParam(String value) {
			try {
				// String.valueOf turns a null value into the text "null" instead of throwing.
				// UTF-8 is a charset every Java platform must support, so the fallback that
				// returns the raw value is not expected to run.
				return URLEncoder.encode(String.valueOf(value), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return String.valueOf(value);
			}
		}
		
		public LitresQueryData addSearchTypes() {
			// Adds the same name twice, which produces search_types=0&search_types=1 in the query
			// string.
			return this.addPost("search_types", "0").addPost("search_types", "1");
		}
		
		public LitresQueryData addSortMode() {
			// Reads the current sort setting on each call and sends the enum constant's name as
			// the sort value.
			String sort_mode = new GeneralSettings().getFilemanLitresSortMode().name();
			Log.d(LOG_TAG, "sort_mode=" + sort_mode);
			return this.addPost("sort", sort_mode);
		}
		
		/**
		 * Returns a copy, so the caller can't change mParams. sid is appended last only if
		 * non-empty, and a null sid throws NullPointerException.
		 */
		public List<Pair<String,String>> getPostPairs(String sid) {
			List<Pair<String,String>> ret = new ArrayList<Pair<String,String>>(mParams);
			if (sid.length() != 0) {
				ret.add(new Pair<String,String>("sid", sid));
			}
			return ret;
		}
	}
// ============================================================================================
	
	private LitresQueryData queryData;
	/**
	 * A caller-supplied object passed to LitresXmlParser and to each error LitresAnswer built in
	 * doConnection.
	 */
	@SuppressWarnings("unused")
	private Object data = null;

	/**
	 * The session id and credentials are copied once, when the instance is created. Later changes
	 * in LitresAccount are not seen here, and Authorization clears SID only on this instance.
	 */
	private String SID = LitresAccount.getLitresSID();
	private String login = LitresAccount.getLitresLogin();
	private String password = LitresAccount.getLitresPwd();
    /**
     * May be null; doConnectionSync then drops the answer after hiding the indicator.
     */
    private OnGetDataFinishListener getDataFinishListener;

    public LitresQuery(OnGetDataFinishListener getDataFinishListener) {
        this.getDataFinishListener = getDataFinishListener;
    }
	
	public LitresQuery(Object data, OnGetDataFinishListener getDataFinishListener) {
        this(getDataFinishListener);
        this.data = data;
	}
	
// ============================================================================================

    public static InputStream getInputStreamFromNetwork(LitresQueryData queryData, ConnectType connectType, String userAgent) throws IOException {
        InputStream inputStream = null;

        // Parameters are always sent in the query string, whatever the method; nothing is written
        // to a request body.
        URL url = new URL(queryData.getURLWithParam());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // Caching is turned off so each query goes to the server.
        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        // The enum name becomes the HTTP method. doConnection only passes POST or GET here.
        urlConnection.setRequestMethod(connectType.name());
        urlConnection.setRequestProperty("User-Agent", userAgent);
        urlConnection.connect();

        // HttpURLConnection throws an IOException here for error status codes (for example
        // FileNotFoundException on 404), which doConnection reports as error code 2.
        inputStream = urlConnection.getInputStream();

        final String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
        // Only a gzip Content-Encoding is unwrapped; any other encoding is returned as the raw
        // bytes. The caller owns the returned stream and must close it.
        if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
            LogUtils.i(LOG_TAG + urlConnection.getRequestMethod(), "gzip");
            inputStream = new GZIPInputStream (inputStream);
            LogUtils.i(LOG_TAG + urlConnection.getRequestMethod(), "gziped");
        }

        return inputStream;
    }

	/**
	 * Adds a pair to the request made by the last builder call. Calling this before any builder
	 * throws NullPointerException, because queryData is still null.
	 */
	public LitresQuery addPost(String name, String value) {
		queryData.addPost(name, value);
		return this;
	}
	
	public LitresQuery getBookInfo(String bookArt) {
		Log.i(LOG_TAG, "========= getBookInfo bookArt=" + bookArt + " ===============");
		
		Log_debug.i(LOG_TAG, "SID="+SID);
		Log_debug.i(LOG_TAG, "bookArt="+bookArt);
		
		// Replaces any earlier queryData, so only the last builder call on this instance is sent.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID)
					.addPost("art", bookArt);
		return this;
	}

// getHotBooks() ============================================================================
    public LitresQuery getHotBooks(int limit_n, int limit_m) {
        Log.i(LOG_TAG, "========= getHotBooks limitN=" + limit_n + " limitM="  + limit_m + " ===============");

        Log_debug.i(LOG_TAG, "SID="+SID);

        // The limit value joins both numbers with a comma: limit_n 0 and limit_m 20 give
        // limit=0,20.
        queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
                .addPost("sid", SID)
                .addSearchTypes()
                .addSortMode()
                .addPost("rating", "hot")
                .addPost("currency", "rub")
                .addPost("limit", limit_n + "," + limit_m);
        return this;
    }


// getPopBooks() ============================================================================
	public LitresQuery getPopBooks(int limit_n, int limit_m) {
		Log.i(LOG_TAG, "========= getPopBooks limitN=" + limit_n + " limitM="  + limit_m + " ===============");
		
		Log.i(LOG_TAG, "SID="+SID);
		
		// Uses a fixed pop_desc sort instead of the user's sort setting, so the sort pair comes
		// before search_types.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID)
                    .addPost("sort", "pop_desc")
					.addSearchTypes()
					.addPost("currency", "rub")
					.addPost("limit", limit_n + "," + limit_m);
		return this;
	}

// getNewBooks() ============================================================================
	public LitresQuery getNewBooks(int limit_n, int limit_m) {
		Log.i(LOG_TAG, "========= getNewBooks limitN=" + limit_n + " limitM="  + limit_m + " ===============");
		
		Log.i(LOG_TAG, "SID="+SID);
		
		// Adds a minimum rating of 6 and a fixed time_desc sort instead of the user's setting.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID)
                    .addPost("min_person_rating", "6")
					.addPost("sort", "time_desc")
					.addSearchTypes()
					.addPost("currency", "rub")
					.addPost("limit", limit_n + "," + limit_m);
		return this;
	}
	
// getMyBooks() ============================================================================
	public LitresQuery getMyBooks(int limit_n, int limit_m) {
		Log.i(LOG_TAG, "========= getMyBooks limitN=" + limit_n + " limitM="  + limit_m + " ===============");
		
		Log.i(LOG_TAG, "SID="+SID);
		
		// Sends my=1 and, unlike the other list builders here, no currency pair.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID)
					.addPost("my", "1")
					.addSearchTypes()
					.addPost("limit", limit_n + "," + limit_m);
		return this;
	}

// getGenreBooks() ============================================================================
	public LitresQuery getGenreBooks(String genre, int limit_n, int limit_m) {
		Log.i(LOG_TAG, "========= getGenreBooks limitN=" + limit_n + " limitM="  + limit_m + " ===============");
		
		Log.i(LOG_TAG, "SID="+SID);
		
		// Uses the user's sort setting through addSortMode; the genre value is sent URL-encoded.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID)
					.addPost("genre", genre)
					.addSearchTypes()
                    .addSortMode()
					.addPost("limit", limit_n + "," + limit_m);
		return this;
	}

// getAuthorBooks() ==========================================================================
	public LitresQuery getAuthorBooks(String author_id, int limit_n, int limit_m) {
		Log.i(LOG_TAG, "========= getAuthorBooks author_id="+ author_id + " limitN=" + limit_n + " limitM="  + limit_m + " ===============");
		
		Log.i(LOG_TAG, "SID="+SID);
		
		// The author id goes in the person parameter, followed by the user's sort setting.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID)
					.addPost("person", author_id)
					.addSearchTypes()
                    .addSortMode()
					.addPost("limit", limit_n + "," + limit_m);
		return this;
	}

// getAuthors() ==============================================================================
	public LitresQuery getAuthors(String search_text) {
		Log.i(LOG_TAG, "========= getAuthors search_text="+ search_text +  " ===============");
		
		Log.i(LOG_TAG, "SID="+SID);
		
		// Switches this instance to GET. The setting stays for any later builder call on the same
		// object that doesn't set its own.
		connectType = ConnectType.GET;
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresgetAuthors()))
					.addPost("sid", SID)
					.addPost("search_last_name", search_text + "%");
		return this;
	}

// getGenres() ===============================================================================
	public LitresQuery getGenres(){
		Log.i(LOG_TAG, "SID="+SID);
		
		// Only the session id is sent.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGenres()))
					.addPost("sid", SID);
		return this;
	}

// getSearchBooks() ===========================================================================
	public LitresQuery getSearchBooks(String _SerchString, int limit_n, int limit_m){
		Log.i(LOG_TAG, "========= getSerchBooks searchString=" + _SerchString + " limitN=" + limit_n + " limitM="  + limit_m + " ===============");
		
		Log.i(LOG_TAG, "SID="+SID);
		
		connectType = ConnectType.GET;
		// Also uses GET. The search text is URL-encoded, so spaces become +.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID)
					.addPost("sort", "pop_desc")
					.addSearchTypes()
					.addPost("currency", "rub")
					.addPost("search", _SerchString)
					.addPost("limit", limit_n + "," + limit_m);
		return this;
	}

// getSearchSimilarBooks() ============================================================================
	public LitresQuery getSearchSimilarBooks(String similar_art, int limit_n, int limit_m){
		Log.i(LOG_TAG, "========= getSearchSimilarBooks similarArt=" + similar_art + " limitN=" + limit_n + " limitM="  + limit_m + " ===============");
		
		Log.i(LOG_TAG, "SID="+SID);
		
		connectType = ConnectType.GET;
		// Sends the given book id as art together with rating=with, using GET.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID)
					.addPost("sort", "pop_desc")
					.addSearchTypes()
					.addPost("currency", "rub")
					.addPost("rating", "with")
					.addPost("art", similar_art)
					.addPost("limit", limit_n + "," + limit_m);
		return this;
	}

// getMyBookInfo() ========================================================================
	public LitresQuery getMyBookInfo(String bookArt){
		Log.i(LOG_TAG, "========= getMyBookInfo bookArt=" + bookArt + " ===============");
		
		Log_debug.i(LOG_TAG, "SID="+SID);
		Log_debug.i(LOG_TAG, "bookArt="+bookArt);
		
		// Same endpoint and pairs as getBookInfo, plus my=1.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID)
					.addPost("art", bookArt)
					.addPost("my", "1");
		return this;
	}

// getMyBookInfo() ========================================================================
	public LitresQuery getMyBookInfo(String[] bookArts) {
		
		Log_debug.i(LOG_TAG, "SID="+SID);
		Log_debug.i(LOG_TAG, "bookArt="+bookArts);
		
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()))
					.addPost("sid", SID);
		// Each id becomes its own art pair, in array order. An empty array sends no art pair, and
		// a null array throws NullPointerException.
		for (int i=0; i<bookArts.length; i++)
			queryData.addPost("art", bookArts[i]);
		
		// The my and search_types pairs follow all the art pairs.
		queryData.addPost("my", "1");
		queryData.addSearchTypes();
		return this;
	}

// buyBook() ==============================================================================
	public static enum LitresBuyType{Content, Notcontent};
	public LitresQuery buyBook(String bookArt, LitresBuyType type) {
		Log.i(LOG_TAG, "========= buyBook bookArt=" + bookArt + " LitresBuyType="+type.name()+" ===============");
		
		int sid_len = SID.length(); 
		
		// Unlike the other builders, art comes before sid here.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresBuyBook()))
					.addPost("art", bookArt)
					.addPost("sid", SID);
		String i_lfrom;
		// Only Content picks the content partner id resource; Notcontent picks the other one.
		if (type == LitresBuyType.Content) {
			i_lfrom = TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresContentPartnerID());
		}
		else {
			i_lfrom = TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresNotcontentPartnerID());
		}
		queryData.addPost("lfrom", i_lfrom);
		Log.i(LOG_TAG, "PartnerID="+i_lfrom);
		return this;
	}

// ==========================================================================================
	public LitresQuery getBookList() {
		// Builds the book-info address with no parameters, not even sid; callers add their own
		// pairs with addPost.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetBookInfo()));
		return this;
	}

// ==========================================================================================
	public LitresQuery getCatalitGenres() {
		// The only pair is lang=ru; no session id is sent.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresGetGenres()))
					.addPost("lang", "ru");
		return this;
	}

// ==========================================================================================
	public LitresQuery RecoverPwd(String e_mail) {
		// Sends only the mail address, with no session id.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresRecoverPwd()))
					.addPost("mail", e_mail);
		return this;
	}

// ==========================================================================================
	public LitresQuery Authorization(String i_login, String i_password) {
		Log.i(LOG_TAG, "========= Authorization newLogin=" + i_login + " ===============");
		
		// Clears this instance's session id. The login request carries none, and any later builder
		// on this same instance sends sid with an empty value.
		SID = "";
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresAuthorization()))
					.addPost("login", i_login)
					.addPost("pwd", i_password)
					.addPost("skip_ip", "1");
		return this;
	}

// ==========================================================================================
	public LitresQuery Authorization() {
		Log.i(LOG_TAG, "========= Authorization ===============");
		
		SID = "";
		// Uses the login and password captured when the instance was created, not the current
		// account values.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresAuthorization()))
					.addPost("login", login)
					.addPost("pwd", password)
					.addPost("skip_ip", "1");
		return this;
	}

// ==========================================================================================
	public LitresQuery Registration(String i_login, String i_password) {
		// The password is sent once, as new_pwd1; no second password pair is added.
		queryData = new LitresQueryData(TheApp.getContext().getResources().getString(TheApp.RM().get_string_urlLitresRegistration()))
					.addPost("new_login", i_login)
					.addPost("new_pwd1", i_password);
		return this;
	}

// ==========================================================================================
	public LitresQuery catalitCreditCardInit(String i_sid, float i_sum, boolean is_rebill, boolean preventRebill) {
		Log_debug.e(LOG_TAG, "catalitCreditCardInit sum=" + i_sum + " isRebill=" + is_rebill + " preventrebill=" + preventRebill);
		// The sid comes from the argument, not the SID field. Float.toString formats the sum, so
		// 150f is sent as 150.0. is_rebill picks operation rebill or auth, and preventRebill maps
		// to 1 or 0.
		queryData = new LitresQueryData("https://robot.litres.ru/pages/catalit_credit_card_init/")
					.addPost("sid", i_sid)
					.addPost("sum", Float.toString(i_sum))
					.addPost("operation", is_rebill ? "rebill" : "auth")
					.addPost("preventrebill", preventRebill ? "1" : "0");
		return this;
	}

// ==========================================================================================
	public LitresQuery catalitMCommerceInit(String i_sid, float i_sum, String i_phone) {
		// Also takes the sid as an argument; the phone is sent URL-encoded.
		queryData = new LitresQueryData("https://robot.litres.ru/pages/catalit_mcommerce_init/")
					.addPost("sid", i_sid)
					.addPost("sum", Float.toString(i_sum))
					.addPost("phone", i_phone);
		return this;
	}

// ==========================================================================================
	public LitresQuery catalitPayorderCheckState(String order_id) {
		// Only the order id is sent, with no session id.
		queryData = new LitresQueryData("https://robot.litres.ru/pages/catalit_payorder_check_state/")
					.addPost("order_id", order_id);
		return this;
	}

// ==========================================================================================
	public LitresQuery BookCategoryDownload(Context context, boolean uze_assets, String url) {
		// With uze_assets, url is a path inside the app's assets and no network is used; otherwise
		// it is fetched with GET.
		if (uze_assets) {
			connectType = ConnectType.ASSETS;
			queryData = new LitresQueryData(context.getAssets(), url);
		}
		else {
			connectType = ConnectType.GET;
			queryData = new LitresQueryData(url);
		}
		return this;
	}

	// ==========================================================================================
	public LitresQuery firmwareDownload(Context context) {
		connectType = ConnectType.GET;
		// The testing flag picks which firmware XML address resource is loaded.
		queryData = new LitresQueryData(context.getResources().getString(TheApp.isTesting() ? TheApp.RM().get_string_urlFirmwareXmlFileTesting() : TheApp.RM().get_string_urlFirmwareXmlFile()));
		return this;
	}

// ==========================================================================================
	public LitresQuery linksDownload(Context context) {
		// Unlike the other builders, the resource manager returns the address text directly here,
		// not a resource id.
		String urlLinks = null;

		if (TheApp.isTesting())
			urlLinks = TheApp.RM().get_string_urlLinksXmlFileTesting();
		else
			urlLinks = TheApp.RM().get_string_urlLinksXmlFile();

		// Returns null when no address is configured, leaving queryData and connectType unchanged,
		// so callers must check the result before chaining doConnection.
		if (urlLinks != null) {
			connectType = ConnectType.GET;
			queryData = new LitresQueryData(urlLinks);
			return this;
		} else
			return null;
	}

// doConnection() =========================================================================================
	public LitresAnswer doConnection() {
		// Blocks until the whole reply is read and parsed. Android forbids network calls on the
		// main thread, and doConnectionSync calls this from its task's doInBackground.
		LitresXmlParser parser = new LitresXmlParser(data);
		LitresAnswer litresAnswer = null;
		InputStream inputStream = null;
        try {
            // ASSETS, the only other value, reads from queryData's asset stream.
            if (connectType == ConnectType.POST) {
                inputStream = getInputStreamFromNetwork(queryData, ConnectType.POST, TheApp.getInstance().getUserAgent());
            } else if (connectType == ConnectType.GET) {
                inputStream = getInputStreamFromNetwork(queryData, ConnectType.GET, TheApp.getInstance().getUserAgent());
            } else {
                //If downloading file from assets
                inputStream = queryData.getStreemFromAssets();
            }
            // The parser closes the stream in its own finally block, and the finally block below
            // closes it too.
            litresAnswer = parser.parse(inputStream);
        } catch (MalformedURLException e1) {
            // MalformedURLException is a subclass of IOException, so this catch must stay before
            // the IOException one to keep code 4.
            e1.printStackTrace();
            litresAnswer = new LitresAnswer(data);
            litresAnswer.setError(new LitresAnswer.LitresError(4, e1.getMessage()));

        } catch (XmlPullParserException e2) {
            // XML syntax errors in the reply map to code 5.
            e2.printStackTrace();
            litresAnswer = new LitresAnswer(data);
            litresAnswer.setError(new LitresAnswer.LitresError(5, e2.getMessage()));

        } catch (IOException e3) {
            // Other I/O failures, including HTTP error statuses, map to code 2.
            e3.printStackTrace();
            litresAnswer = new LitresAnswer(data);
            litresAnswer.setError(new LitresAnswer.LitresError(2, e3.getMessage()));
        } catch (Exception e4) {
            // Any other failure, such as a NullPointerException, maps to code 3.
            e4.printStackTrace();
            litresAnswer = new LitresAnswer(data);
            litresAnswer.setError(new LitresAnswer.LitresError(3, e4.getMessage()));

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // A failed close replaces the result with a code 2 error, even after a
                    // successful parse.
                    litresAnswer = new LitresAnswer(data);
                    litresAnswer.setError(new LitresAnswer.LitresError(2, e.getMessage()));
                }
            }
        }
		// Never null: each path either returns the parsed answer or builds an error answer.
		return litresAnswer;
	}

// doConnectionSync() =========================================================================================
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void doConnectionSync() {

        // onPreExecute shows the network indicator, and onPostExecute hides it before calling the
        // listener, so the indicator is hidden whether or not a listener is set.
        AsyncEbrTask<Void, Void, LitresAnswer> task = new AsyncEbrTask<Void, Void, LitresAnswer>() {
            @Override
            protected void onPreExecute() {
                BusProvider.post(new ShowNetworkIndicator(true));
            }

            @Override
            protected LitresAnswer doInBackground(Void... urls) {
                return doConnection();
            }
            @Override
            protected void onPostExecute(LitresAnswer answer) {
                BusProvider.post(new ShowNetworkIndicator(false));
                if (getDataFinishListener != null) {
                    getDataFinishListener.onGetDataFinish(answer);
                }
            }
        };

        // Uses NetworkQueryExecute on API level 12 and later, and plain execute otherwise.
        if (TheApp.isHoneycombOrLater_12())
            task.NetworkQueryExecute();
        else
            task.execute();
    }
	
	/**
	 * Receives the answer from doConnectionSync; callers of doConnection use its return value
	 * instead.
	 */
	public interface OnGetDataFinishListener {
		void onGetDataFinish(LitresAnswer litresAnswer);
	}

}
