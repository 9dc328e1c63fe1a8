/*
 * Stores the reader's general settings in one private SharedPreferences file, through typed
 * getters and setters that mostly map to a single key each. Getters apply defaults when a key is
 * unset, and every write is committed synchronously. Enum settings are saved by constant name and
 * parsed back with valueOf. The class also builds file-browser filters that hide system entries
 * and, in KNOWN_ONLY mode, folders with nothing readable in them. It loads standby and power-off
 * bitmaps, keeps a dictionary list as numbered keys, and runs a review-prompt schedule whose state
 * spans several shared keys.
 */
package com.mitabex.ebookengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.file.FileArch;
import com.mitabex.ebookengine.utils.Assertion;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;

/**
 * Every instance opens the same named preferences file, so separate instances read and write the
 * same stored values.
 */
public class GeneralSettings {
	/**
	 * The names Rate and Social are stored under REVIEW_DIALOG_LAST_TYPE and appended to
	 * REVIEW_DIALOG_FINISHED_, so renaming a constant orphans flags already saved on the device.
	 */
	public enum ReviewDialogType {
		None,
		Rate,
		Social
	}
	
	/**
	 * Each constant holds a string resource id taken from TheApp.RM() when the enum is first
	 * initialised, so TheApp must be ready before any constant is touched. The constant name, not
	 * this text, is what gets persisted.
	 */
	public static enum TurnOnAction{
    	HOME_SCREEN (TheApp.RM().get_string_fmt_to_home_screen()),
    	LAST_BOOK  (TheApp.RM().get_string_fmt_to_last_book()),
    	FIRST_START (TheApp.RM().get_string_empty_string());

    	private int m_descrId;
    	TurnOnAction(int descrId){
    		m_descrId = descrId;
    	}
    	
    	/**
    	 * Looks the text up in the application resources on every call instead of caching it.
    	 */
    	public String getDescription(){
    		return TheApp.getContext().getResources().getString(m_descrId);
    	}
    }
	
	/**
	 * Saved by name under its own key, separate from SortMode. pop_desc is used when nothing is
	 * stored.
	 */
	public static enum LitresSortMode {
		time_desc, // по дате выхода
		title_asc, // по названию
		title_desc,
		pop_desc    // по популярности
	}	
	
	/**
	 * Selects what getStandbyImage returns. As with TurnOnAction, the resource ids are read from
	 * TheApp.RM() during enum initialisation.
	 */
	public static enum StandbyAction{
    	DEFAULT_IMAGE(TheApp.RM().get_string_fmt_default_image()),
    	CLEAR_SCREEN(TheApp.RM().get_string_fmt_clear_screen()),
    	WALLPAPER(TheApp.RM().get_string_fmt_wallpaper());

    	private int m_descrId;
    	StandbyAction(int descrId){
    		m_descrId = descrId;
    	}
    	
    	public String getDescription(){
    		return TheApp.getContext().getResources().getString(m_descrId);
    	}
    }
    
    /**
     * SortMode and ShowFilter are saved with toString(), which for these enums is the constant
     * name, and read back with valueOf. Renaming a constant makes valueOf throw
     * IllegalArgumentException for values already saved.
     */
    public static enum SortMode {
    	NAME,
    	EXT,
    	SIZE,
    	DATE
    }
    
    public static enum ShowFilter {    	
    	ALL,
    	KNOWN_ONLY    	
    }
    
    /**
     * Name of the private file that m_prefs opens; every key below lives in it.
     */
    private static final String GENERAL_SETTINGS_FILENAME   = "general_settings.cfg";

    /**
     * The key strings, not the constant names, are what the device stores. Changing a string makes
     * existing values unreachable, and the getter then returns its default.
     */
    private static final String PREFKEY_FILEMAN_SORT_MODE    = "fileman_sort_mode";
    private static final String PREFKEY_FILEMAN_LITRES_SORT_MODE           = "fileman_litres_sort_mode_v2";
    private static final String PREFKEY_FILEMAN_SHOWFILTER_MODE    = "fileman_showfilter_mode";
    private static final String PREFKEY_FILEMAN_CURRENT_DIR = "fileman_current_dir";
    private static final String PREFKEY_FILEMAN_CURRENT_PAGE = "fileman_current_page";
    private static final String PREFKEY_PLAYER_LOOP = "player_loop";
    private static final String PREFKEY_UPDATE_TYPE = "update_only_wifi";
    private static final String PREFKEY_STANDBY_ACTION       = "turn_off_action";
    private static final String PREFKEY_TURN_ON_ACTION       = "turn_on_action";
    private static final String PREFKEY_HISTORY_MAX_COUNT    = "history_max_count";
    private static final String PREFKEY_CURRENT_DICTIONARY   = "current_dictionary";
    private static final String PREFKEY_AUTOSTANDBY_MINUTES  = "autooff_minutes";
    private static final String PREFKEY_LANGUAGE  = "language";

    /**
     * The only two values setNextLanguage ever writes under PREFKEY_LANGUAGE.
     */
    public static final String RU_locale = "ru";
    public static final String EN_locale = "en";
    private static final String PREFKEY_BOOKSHELF_UPDATE_COUNT = "bookshelf_update_count";
    private static final String PREFKEY_TOP10_UPDATE_COUNT = "top10x10_update_count";
    private static final String PREFKEY_LITRES_LOGIN = "litres_login";
    private static final String PREFKEY_LITRES_PWD = "litres_pwd";
    private static final String PREFKEY_LITRES_SID = "litres_SID";
    private static final String PREFKEY_RSS_UPDATE_COUNT = "rss_update_count";
    private static final String PREFKEY_YOUTUBE_UPDATE_COUNT = "youtube_update_count";
    private static final String PREFKEY_FACEBOOK_UPDATE_COUNT = "facebook_update_count";
    private static final String PREFKEY_INSTAGRAM_UPDATE_COUNT = "instagram_update_count";
    private static final String PREFKEY_VK_UPDATE_COUNT = "vk_update_count";
    private static final String PREFKEY_AKUNINCLUB_NAME = "akunin_club_name";
    private static final String PREFKEY_AKUNINCLUB_LOGIN = "akunin_club_login";
    private static final String PREFKEY_AKUNINCLUB_PWD = "akunin_club_pwd";
    private static final String PREFKEY_AKUNINCLUB_NEWS = "akunin_club_news";
    private static final String PREFKEY_LITRES_MONEY = "litres_money";
    private static final String PREFKEY_AkuninClubDOMAIN = "AkuninClubDOMAIN";
    private static final String PREFKEY_AkuninClubHOST = "AkuninClubHOST";
    /**
     * DICT_NAME, DICT_FILENAME and DICT_SOURCE get the entry index appended, so index 0 gives
     * "dict_name0". DICT_LIST_COUNT holds how many indices are valid.
     */
    public static final String DICT_LIST_COUNT = "dict_list_count";
    public static final String DICT_NAME = "dict_name";
    public static final String DICT_FILENAME = "dict_filename";
    public static final String DICT_SOURCE = "dict_source";
    private static final String PREFKEY_AkuninClubORIGIN = "AkuninClubORIGIN";
    private static final String PREFKEY_AkuninClubREFERER = "AkuninClubREFERER";
    private static final String PREFKEY_urlAkuninClubRegistration = "urlAkuninClubRegistration";
    private static final String PREFKEY_urlAkuninClubLogin = "urlAkuninClubLogin";
    private static final String PREFKEY_urlAkuninClubRecover = "urlAkuninClubRecover";
    private static final String PREFKEY_LJ_ON_OFF = "lj_on_off";
    private static final String PREFKEY_BOOKSHELF_ON_OFF = "bookshelf_on_off";
    private static final String PREFKEY_LAST_CURRENT_MEM_DIR = "last_current_mem_dir";
    private static final String PREFKEY_IS_FIRST_REVIEW_LATER = "isFirstReviewLater";
    private static final String PREFKEY_LIFEJOURNAL_UPDATE_COUNT = "livejournal_update_count";
    private static final long DEFAULT_AUTOSTANDBY_MINUTES = 10; // 10 минут
    /**
     * setHistoryMaxCount clamps into 10..60, and getNextHistoryMaxCount steps through that range
     * by 10.
     */
    private static final int MIN_HISTORY_MAX_COUNT = 10;
    private static final int MAX_HISTORY_MAX_COUNT = 60;
    private static final int DEFAULT_HISTORY_MAX_COUNT = 20;
    private static final String DEFAULT_CURRENT_DICTIONARY = "En-Ru";
    private static final String WALLPAPER_FILENAME = "wallpaper";
    private static final String DEFAULT_STANDBY_IMAGE = "wallpaper.jpg";
    private static final String DEFAULT_POWER_OFF_IMAGE = "poweroff.jpg";
    private static final String DEFAULT_AkuninClubDOMAIN = "bookclub.example";
    private static final String DEFAULT_AkuninClubHOST = "api.bookclub.example";
    /**
     * These defaults are built once from the default domain. Storing a new domain later does not
     * change the default origin, referer or URLs; each of those must be set separately.
     */
    private static final String DEFAULT_AkuninClubORIGIN = "https://" + DEFAULT_AkuninClubDOMAIN;
    private static final String DEFAULT_AkuninClubREFERER = DEFAULT_AkuninClubORIGIN + "/";
    private static final String AkuninClubHTTP = "https://";
    private static final String DEFAULT_urlAkuninClubRegistration = AkuninClubHTTP+DEFAULT_AkuninClubDOMAIN+ "/ebook/reg-user";
    private static final String DEFAULT_urlAkuninClubLogin = AkuninClubHTTP+DEFAULT_AkuninClubDOMAIN+ "/ebook/check-user";
    private static final String DEFAULT_urlAkuninClubRecover = AkuninClubHTTP+DEFAULT_AkuninClubDOMAIN+ "/ebook/change-user-password";
    private static final String PREFKEY_NEXT_REVIEW_TIME = "review_time";
    private static final String PREFKEY_TIMES_LOGIN = "times_login";
    private static final String PREFKEY_isBulkPurchasePrice = "isBulkPurchasePrice";
    private static final String PREFKEY_isBulkPurchaseConfirmed = "isBulkPurchaseConfirmed";
    /**
     * REVIEW_DIALOG_FINISHED_ is a prefix completed with a ReviewDialogType name, giving one
     * finished flag per dialog type.
     */
    private static final String REVIEW_DIALOG_RATE_SHOWED = "REVIEW_DIALOG_RATE_SHOWED";
    private static final String REVIEW_DIALOG_LAST_TYPE = "REVIEW_DIALOG_LAST_TYPE";
    private static final String REVIEW_DIALOG_FINISHED_ = "REVIEW_DIALOG_FINISHED_";
    /**
     * 30 days in milliseconds, 2,592,000,000. The 24L makes the product long, because this value
     * exceeds the int maximum of 2,147,483,647.
     */
    private static final long TIME_REVIEW_AGAIN = 24L * 60 * 60 * 1000 * 30;     
    /**
     * isTimeToReview needs the stored counter to reach 7 before it allows any prompt.
     */
    private static final int MIN_TIMES_LOGIN = 7;
    /**
     * 3 days in milliseconds, 259,200,000, which still fits in an int.
     */
    private static final int MIN_TIME_BEFORE_REVIEW = 24 * 60 * 60 * 1000 * 3;     
    /**
     * Opened when the instance is constructed, so TheApp.getContext() must already return a
     * context. All getters and setters share this one object.
     */
    private SharedPreferences m_prefs = TheApp.getContext().getSharedPreferences(
            GENERAL_SETTINGS_FILENAME, Context.MODE_PRIVATE);

    /**
     * The file browser hides any entry matching one of these: hidden files, and entries whose name
     * equals one of the three listed names.
     */
    private static final IOFileFilter[] HIDDEN_FILTERS = new IOFileFilter[] {
    	HiddenFileFilter.HIDDEN,
    	new NameFileFilter(new String[] {
    			"LOST.DIR",
    			"LiveJournal",
    			"firmware"
    	})
    };
    
    /**
     * Accepts a file only when none of HIDDEN_FILTERS matches it. Both ShowFileFilter modes begin
     * with this check.
     */
    private static final IOFileFilter VISIBLE_FILTER = new NotFileFilter(
    	new OrFileFilter(Arrays.asList(HIDDEN_FILTERS))
    );
    
    /**
     * Accepts a visible entry in three cases: its extension maps to a known entity type, it is a
     * known archive, or it is a directory that is empty or leads, at any depth, to such a file.
     */
    private static final class InDepthFilter implements IOFileFilter {
		@Override
		public boolean accept(File dir, String name) {
			// Rebuilds the full path so both overloads apply the same rule.
			return accept(new File(dir, name));
		}

		@Override
		public boolean accept(File file) {
			if (!GeneralSettings.VISIBLE_FILTER.accept(file)) {
				return false;
			}

			boolean isKnown = 
				EntityMan.getEntityTypeByExt(file.getAbsolutePath()) != EntityMan.EntityType.UNKNOWN ||
				FileArch.isKnownArchive(file.getAbsolutePath());
			
			// Only unknown directories are examined further; an unknown plain file is rejected at
			// this point.
			if (!isKnown && file.isDirectory()) {
				File[] list = file.listFiles();

				// check sub dir
				if (list != null) {
					// listFiles returns null when the directory cannot be read, which leaves it
					// rejected. An empty listing counts as known, so empty folders stay visible.
					if (list.length == 0) {
						// empty dir
						isKnown = true;
					}
					for (File f_ : list) {
						String fileStr = f_.getAbsolutePath();
						// Children are matched by extension without the visibility check, but
						// subdirectories recurse through accept, which does apply it. The first
						// match ends the scan. Example: folder a holds only folder b, which holds
						// one recognised file; b is accepted, so a is too. If b were hidden, a
						// would be rejected, since its listing is not empty.
						if (FileArch.isKnownArchive(fileStr) ||
							EntityMan.getEntityTypeByExt(fileStr) != EntityMan.EntityType.UNKNOWN ||
							f_.isDirectory() && accept(f_)				
						) {		
							isKnown = true;
							break;
						}
					}
				}
			}
	
			return isKnown;
		}
	}
    
    /**
     * Chooses its delegate once, from the mode passed to the constructor. After the stored mode
     * changes, call getFilemanShowfilter again for a filter that follows it.
     */
    private static final class ShowFileFilter implements IOFileFilter {

    	private final IOFileFilter m_compositeFilter;
    	
    	public ShowFileFilter(ShowFilter showFilter) {
    		// KNOWN_ONLY walks directories with InDepthFilter, while ALL only hides the entries
    		// matched by HIDDEN_FILTERS.
    		if (showFilter == ShowFilter.KNOWN_ONLY) {
    			m_compositeFilter = new InDepthFilter();
    		} else {
    			m_compositeFilter = GeneralSettings.VISIBLE_FILTER;
    		}
    	}
    	
		@Override
		public boolean accept(File dir, String name) {
			return accept(new File(dir, name));
		}

		@Override
		public boolean accept(File pathname) {
			return m_compositeFilter.accept(pathname);
		}	
    }

    /**
     * Removes every key in the file, including credentials, the dictionary list and all
     * review-prompt state.
     */
    public void clear(){    	
    	m_prefs.edit().clear().commit();
    }

    /**
     * Returns NAME when nothing is stored. In all setters, commit() writes to disk before
     * returning, and its boolean result is ignored throughout.
     */
    public SortMode getFilemanSortMode() {
    	return SortMode.valueOf(m_prefs.getString(PREFKEY_FILEMAN_SORT_MODE, SortMode.NAME.toString()));
    }

    public void setFilemanSortMode(SortMode sortMode) {
    	m_prefs.edit().putString(PREFKEY_FILEMAN_SORT_MODE, sortMode.toString()).commit();
    }    
    
    public ShowFilter getFilemanShowfilterMode() {
    	return ShowFilter.valueOf(m_prefs.getString(PREFKEY_FILEMAN_SHOWFILTER_MODE, ShowFilter.ALL.toString()));
    }    
    
    /**
     * Builds a new filter from the stored mode on each call.
     */
    public IOFileFilter getFilemanShowfilter() {
    	return new ShowFileFilter(getFilemanShowfilterMode());
    }

    public void setFilemanShowfilterMode(ShowFilter showFilterMode) {
    	m_prefs.edit().putString(PREFKEY_FILEMAN_SHOWFILTER_MODE, showFilterMode.toString()).commit();
    }
    
    /**
     * Returns "[root]" when no directory has been saved.
     */
    public String getFilemanCurrentDir() {
    	return m_prefs.getString(PREFKEY_FILEMAN_CURRENT_DIR, "[root]");
    }
    
    public void setFilemanCurrentDir(String currentDir) {
    	m_prefs.edit().putString(PREFKEY_FILEMAN_CURRENT_DIR, currentDir).commit();
    }
    
    public int getFilemanCurrentPage() {
    	return m_prefs.getInt(PREFKEY_FILEMAN_CURRENT_PAGE, 0);
    }
    
    public void setFilemanCurrentPage(int currentPage) {
    	m_prefs.edit().putInt(PREFKEY_FILEMAN_CURRENT_PAGE, currentPage).commit();
    }
    
    public boolean getPlayerLoop() {
    	return m_prefs.getBoolean(PREFKEY_PLAYER_LOOP, false);
    }
    
    public void setPlayerLoop(boolean loop) {
    	m_prefs.edit().putBoolean(PREFKEY_PLAYER_LOOP, loop).commit();
    }
	public boolean getUpdateOnlyWifi() {
		return m_prefs.getBoolean(PREFKEY_UPDATE_TYPE, false);
	}
	
	public void setUpdateOnlyWifi(boolean updateOnlyWifi) {
		m_prefs.edit().putBoolean(PREFKEY_UPDATE_TYPE, updateOnlyWifi).commit();
	}
	
    private static final String PREFKEY_FULL_SCREEN = "full_screen";
    /**
     * Defaults to on, unlike the player and Wi-Fi flags above.
     */
    public boolean getFullScreen() {
    	return m_prefs.getBoolean(PREFKEY_FULL_SCREEN, true);
    }
    
    public void setFullScreen(boolean fullScreen) {
    	m_prefs.edit().putBoolean(PREFKEY_FULL_SCREEN, fullScreen).commit();
    }
        
    private static final String PREFKEY_PLAYER_SHUFFLE = "player_shuffle";
    public boolean getPlayerShuffle() {
    	return m_prefs.getBoolean(PREFKEY_PLAYER_SHUFFLE, false);
    }
    
    public void setPlayerShuffle(boolean shuffled) {
    	m_prefs.edit().putBoolean(PREFKEY_PLAYER_SHUFFLE, shuffled).commit();
    }   
    
    /**
     * Returns FIRST_START until setTurnOnAction stores another constant.
     */
    public TurnOnAction getTurnOnAction(){
    	return TurnOnAction.valueOf(m_prefs.getString(PREFKEY_TURN_ON_ACTION, 
    			TurnOnAction.FIRST_START.toString()));
    }
    
    public void setTurnOnAction(TurnOnAction turnOnAction){
    	m_prefs.edit().putString(PREFKEY_TURN_ON_ACTION, turnOnAction.toString()).commit();
    }
    
    /**
     * Reads the choice written by setStandbyAction; returns CLEAR_SCREEN when unset.
     */
    public StandbyAction getTurnOffAction(){
    	return StandbyAction.valueOf(m_prefs.getString(PREFKEY_STANDBY_ACTION, 
    			StandbyAction.CLEAR_SCREEN.toString()));
    }
    
    /**
     * Decodes the bundled power-off picture from the assets folder. On IOException the assertion
     * reports it and null is returned; BitmapFactory also returns null for data it cannot decode.
     */
    public Bitmap getPowerOffImage() {
    	Bitmap bmp = null;
		AssetManager mngr = TheApp.getInstance().getAssets();
		String imgFileName = "images" + File.separatorChar + GeneralSettings.DEFAULT_POWER_OFF_IMAGE;
		InputStream inStream;
		try {
			inStream = mngr.open(imgFileName);
			bmp = BitmapFactory.decodeStream(inStream);
			inStream.close();
		} catch (IOException e) {
			Assertion.check(false, "Can't decode power off image.");
		}
		return bmp;
    }
    
    public Bitmap getStandbyImage() {
    	Bitmap bmp = null;
    	    	
    	// Returns null for CLEAR_SCREEN, and also whenever the chosen image cannot be opened or
    	// decoded.
    	switch (getTurnOffAction()) {
    	case DEFAULT_IMAGE:
    		AssetManager mngr = TheApp.getInstance().getAssets();
    		String imgFileName = "images" + File.separatorChar + GeneralSettings.DEFAULT_STANDBY_IMAGE;
    		InputStream inStream;
    		// Unlike getPowerOffImage, an asset failure here is ignored with no report and leaves
    		// bmp null.
    		try {
    			inStream = mngr.open(imgFileName);
    			bmp = BitmapFactory.decodeStream(inStream);
    			inStream.close();
    		} catch (IOException e) {}
    		break;
    	case CLEAR_SCREEN:
    		// do nothing    		
    		break;
    	case WALLPAPER:
    		{
    		// A .png in internal storage takes precedence. The .jpg is tried only when no .png
    		// file exists, so a .png that fails to decode yields null instead of falling back.
    		String pathname = WALLPAPER_FILENAME + ".png";
    		File f = new File(EntityMan.getInternalStorage(), pathname);
    		if (f.exists())  {
    			bmp = BitmapFactory.decodeFile(f.getAbsolutePath()); // TODO: что делать если не удалось ???
    		} else {
    			pathname = WALLPAPER_FILENAME + ".jpg";
    			f = new File(EntityMan.getInternalStorage(), pathname);
    			if (f.exists())  {
        			bmp = BitmapFactory.decodeFile(f.getAbsolutePath()); // TODO: что делать если не удалось ???
        		}
    		}
    		}
    		break;
    	}
    	
    	// TODO: Scale image
    	return bmp;
    }
    
    
    public void setStandbyAction(StandbyAction standbyAction){
    	m_prefs.edit().putString(PREFKEY_STANDBY_ACTION, standbyAction.toString()).commit();
    }
    
    /**
     * Computes (current + 10) % 70, then clamps to 10..60. From 20 it gives 30; from 60, 70 % 70 =
     * 0 is clamped to 10. The result is returned but not stored.
     */
    public int getNextHistoryMaxCount(){
    	int nextHistorMaxCount = (getHistoryMaxCount() + MIN_HISTORY_MAX_COUNT) % (MAX_HISTORY_MAX_COUNT + MIN_HISTORY_MAX_COUNT);
    	nextHistorMaxCount = Math.max(Math.min(MAX_HISTORY_MAX_COUNT, nextHistorMaxCount), MIN_HISTORY_MAX_COUNT);
    	return nextHistorMaxCount;
    }
    
    public int getHistoryMaxCount(){
    	return m_prefs.getInt(PREFKEY_HISTORY_MAX_COUNT, DEFAULT_HISTORY_MAX_COUNT);
    }
    
    /**
     * Clamps into 10..60, so 5 is saved as 10 and 100 as 60.
     */
    public void setHistoryMaxCount(int max){
    	m_prefs.edit().putInt(PREFKEY_HISTORY_MAX_COUNT, Math.max(Math.min(MAX_HISTORY_MAX_COUNT, max), MIN_HISTORY_MAX_COUNT)).commit();
    }
    
    public String getCurrentDictionary(){
    	return m_prefs.getString(PREFKEY_CURRENT_DICTIONARY, DEFAULT_CURRENT_DICTIONARY);
    }
    
    public void setCurrentDictionary(String dict){
    	m_prefs.edit().putString(PREFKEY_CURRENT_DICTIONARY, dict).commit();
    }

	public void setDictionaryToDefault() {
    	m_prefs.edit().putString(PREFKEY_CURRENT_DICTIONARY, DEFAULT_CURRENT_DICTIONARY).commit();
	}
	
    /**
     * Defaults to 10 minutes; stored as a long with no bounds applied.
     */
    public long getAutoStandbyMinutes(){
    	return m_prefs.getLong(PREFKEY_AUTOSTANDBY_MINUTES, DEFAULT_AUTOSTANDBY_MINUTES);
    }
    
    public void setAutoStandbyMinutes(long min){
    	m_prefs.edit().putLong(PREFKEY_AUTOSTANDBY_MINUTES, min).commit();
    }

	/**
	 * When the stored language is ru, or unset (which reads as ru), this stores and returns en.
	 * Any other stored value, en included, becomes ru.
	 */
	public String setNextLanguage() {
    	if(m_prefs.getString(PREFKEY_LANGUAGE, RU_locale).equals(RU_locale)){
    		setLanguage(EN_locale);
    		return EN_locale;
    	}
    	setLanguage(RU_locale);
    	return RU_locale;	
	}
	
	public String getLanguage() {
    	return m_prefs.getString(PREFKEY_LANGUAGE, RU_locale);
	}
	
	private void setLanguage(String language) {
    	m_prefs.edit().putString(PREFKEY_LANGUAGE, language).commit();
	}
	
	public String getLitresLogin() {
    	return m_prefs.getString(PREFKEY_LITRES_LOGIN, "");
	}
	
	public void setLitresLogin(String login) {
    	m_prefs.edit().putString(PREFKEY_LITRES_LOGIN, login).commit();
	}
	
	public String getLitresPwd() {
    	return m_prefs.getString(PREFKEY_LITRES_PWD, "");
	}
	
	public void setLitresPwd(String pwd) {
    	m_prefs.edit().putString(PREFKEY_LITRES_PWD, pwd).commit();
	}
	public String getLitresSID() {
    	return m_prefs.getString(PREFKEY_LITRES_SID, "");
	}
	
	public void setLitresSID(String sid) {
    	m_prefs.edit().putString(PREFKEY_LITRES_SID, sid).commit();
	}
	
	public int getBookShelfUpdateCount() {
		return m_prefs.getInt(PREFKEY_BOOKSHELF_UPDATE_COUNT, 0);
	}
	
	public void setBookShelfUpdateCount(int n) {
    	m_prefs.edit().putInt(PREFKEY_BOOKSHELF_UPDATE_COUNT, n).commit();
	}

	public void resetBookShelfUpdateCount() {
    	m_prefs.edit().putInt(PREFKEY_BOOKSHELF_UPDATE_COUNT, 0).commit();
	}
	
	public int getTop10x10UpdateCount() {
		return m_prefs.getInt(PREFKEY_TOP10_UPDATE_COUNT, 0);
	}
	
	public void setTop10x10UpdateCount(int n) {
    	m_prefs.edit().putInt(PREFKEY_TOP10_UPDATE_COUNT, n).commit();
	}
	
	/**
	 * Sums the six per-source counters, each reading 0 when unset. The bookshelf and top-10
	 * counters are not included.
	 */
	public int getOnlineUpdateCount() {
		return 
				m_prefs.getInt(PREFKEY_LIFEJOURNAL_UPDATE_COUNT, 0) +
				m_prefs.getInt(PREFKEY_RSS_UPDATE_COUNT, 0) +
				m_prefs.getInt(PREFKEY_YOUTUBE_UPDATE_COUNT, 0) +
				m_prefs.getInt(PREFKEY_FACEBOOK_UPDATE_COUNT, 0) +
				m_prefs.getInt(PREFKEY_INSTAGRAM_UPDATE_COUNT, 0) +
				m_prefs.getInt(PREFKEY_VK_UPDATE_COUNT, 0);
	}

	/**
	 * Zeroes all six counters in a single edit, so they are written together.
	 */
	public void resetOnlineUpdateCount() {
    	m_prefs.edit().putInt(PREFKEY_LIFEJOURNAL_UPDATE_COUNT, 0).
    	putInt(PREFKEY_RSS_UPDATE_COUNT, 0).
    	putInt(PREFKEY_YOUTUBE_UPDATE_COUNT, 0).
    	putInt(PREFKEY_FACEBOOK_UPDATE_COUNT, 0).
    	putInt(PREFKEY_INSTAGRAM_UPDATE_COUNT, 0).
    	putInt(PREFKEY_VK_UPDATE_COUNT, 0).commit();
	}
	public void setRssUpdateCount(int n) {
    	m_prefs.edit().putInt(PREFKEY_RSS_UPDATE_COUNT, n).commit();
	}
	public void setLivejournalUpdateCount(int n) {
    	m_prefs.edit().putInt(PREFKEY_LIFEJOURNAL_UPDATE_COUNT, n).commit();
	}
	public void setYouTubeUpdateCount(int n) {
    	m_prefs.edit().putInt(PREFKEY_YOUTUBE_UPDATE_COUNT, n).commit();
	}
	public void setFacebookUpdateCount(int n) {
    	m_prefs.edit().putInt(PREFKEY_FACEBOOK_UPDATE_COUNT, n).commit();
	}
	public void setInstagramUpdateCount(int n) {
    	m_prefs.edit().putInt(PREFKEY_INSTAGRAM_UPDATE_COUNT, n).commit();
	}
	public void setVKUpdateCount(int n) {
    	m_prefs.edit().putInt(PREFKEY_VK_UPDATE_COUNT, n).commit();
	}
	public String getAkuninClubName() {
    	return m_prefs.getString(PREFKEY_AKUNINCLUB_NAME, "");
	}
	public void setAkuninClubName(String name) {
    	m_prefs.edit().putString(PREFKEY_AKUNINCLUB_NAME, name).commit();
	}
	public String getAkuninClubLogin() {
    	return m_prefs.getString(PREFKEY_AKUNINCLUB_LOGIN, "");
	}
	public void setAkuninClubLogin(String login) {
    	m_prefs.edit().putString(PREFKEY_AKUNINCLUB_LOGIN, login).commit();
	}
	public String getAkuninClubPwd() {
    	return m_prefs.getString(PREFKEY_AKUNINCLUB_PWD, "");
	}
	public void setAkuninClubPwd(String pwd) {
    	m_prefs.edit().putString(PREFKEY_AKUNINCLUB_PWD, pwd).commit();
	}
	public boolean getAkuninClubNews() {
    	return m_prefs.getBoolean(PREFKEY_AKUNINCLUB_NEWS, false);
	}
	public void setAkuninClubNews(boolean bAkuninClubNews) {
    	m_prefs.edit().putBoolean(PREFKEY_AKUNINCLUB_NEWS, bAkuninClubNews).commit();
	}
	
	/**
	 * Each setter commits on its own, so the four fields are cleared in four separate writes.
	 */
	public void resetAkuninClub() {
		setAkuninClubName("");
		setAkuninClubLogin("");
		setAkuninClubPwd("");
		setAkuninClubNews(false);
	}
	
	public void setLitresMoney(String money) {
    	m_prefs.edit().putString(PREFKEY_LITRES_MONEY, money).commit();
	}
	
	/**
	 * Wraps the stored amount with the caller's suffix: "150" and " rub" give "(150 rub)". An
	 * empty or unset amount returns an empty string with no brackets.
	 */
	public String getLitresMoney(String suffix) {
		
		String money = m_prefs.getString(PREFKEY_LITRES_MONEY, "");
		if (money.length() == 0) return ""; 
    	return "("+money+suffix+")";
	}
	
	/**
	 * Clears the club fields, login, password and money, but leaves the stored SID in place.
	 */
	public void resetLogins() {
		resetAkuninClub();
		setLitresLogin("");
		setLitresPwd("");
		setLitresMoney("");
	}
	
	/**
	 * An inner, non-static class, so each record needs an enclosing GeneralSettings instance. The
	 * name field repeats the map key.
	 */
	public class DictRecord
	{
		public String filename;
		public String source;
		public String name;
		
		public DictRecord(String filename_, String source_, String name_) {
			filename = filename_;
			source = source_;
			name = name_;
		}
	};
	
	
	/**
	 * Rebuilds the map from numbered keys 0..count-1 on every call. A later record with the same
	 * name as an earlier one replaces it, and a missing name key becomes a null map key.
	 */
	public HashMap<String, DictRecord> getDictHashMap() {
		int cnt = m_prefs.getInt(DICT_LIST_COUNT, 0);
		HashMap<String, DictRecord> dictMap = new HashMap<String, DictRecord>();
		for (int i = 0; i < cnt; i++) {
			String name = m_prefs.getString(DICT_NAME+i, null);
			String fileName = m_prefs.getString(DICT_FILENAME+i, null);
			String source = m_prefs.getString(DICT_SOURCE+i, null);
			dictMap.put(name, new DictRecord(fileName, source, name));
		}

		return dictMap;
	}
	
	/**
	 * Reads the whole list to answer one lookup; returns null when the name is absent.
	 */
	public DictRecord getDictFile(String name) {
		HashMap<String, DictRecord> dictMap = getDictHashMap();
		return dictMap.get(name);
	}
	
	/**
	 * Rewrites the list without the entry. A null name does nothing, and an unknown name rewrites
	 * the list unchanged.
	 */
	public void removeDict(String name) {
		if (name != null) {
			HashMap<String, DictRecord> dictMap = getDictHashMap();
			dictMap.remove(name);
			setDictHashMap(dictMap);
		}
	}
	
	/**
	 * Writes entries at indices 0..size-1 in HashMap iteration order, so a dictionary's index can
	 * change between saves. Indices at or above the new size keep their old values but are never
	 * read, because the count bounds every read. Example: removing one of three entries leaves
	 * index 2 stored but unread.
	 */
	public void setDictHashMap(HashMap<String, DictRecord> map) {
		int i = 0;
		for (Map.Entry<String, DictRecord> entry : map.entrySet()) {
			m_prefs.edit().putString(DICT_NAME+i, entry.getKey()).commit();
			m_prefs.edit().putString(DICT_FILENAME+i, entry.getValue().filename).commit();
			m_prefs.edit().putString(DICT_SOURCE+i, entry.getValue().source).commit();
			i++;
		}
		m_prefs.edit().putInt(DICT_LIST_COUNT, map.size()).commit();
	}
	
	/**
	 * Adds a new entry or replaces the one with the same name. source may be null, but a null name
	 * or file name leaves the list untouched.
	 */
	public void addDict(String name, String fileName, String source) {
		if (name != null && fileName != null) {
			HashMap<String, DictRecord> dictMap = getDictHashMap();
			dictMap.put(name, new DictRecord(fileName, source, name));
			setDictHashMap(dictMap);
		}
	}
		
	/**
	 * Each endpoint getter returns the stored override if present, otherwise the default built
	 * from constants.
	 */
	public String getAkuninClubDOMAIN() {
    	return m_prefs.getString(PREFKEY_AkuninClubDOMAIN, DEFAULT_AkuninClubDOMAIN);
	}
	
	public void setAkuninClubDOMAIN(String s) {
		m_prefs.edit().putString(PREFKEY_AkuninClubDOMAIN, s).commit();
	}
	
	public String getAkuninClubHOST() {
    	return m_prefs.getString(PREFKEY_AkuninClubHOST, DEFAULT_AkuninClubHOST);
	}
	
	public void setAkuninClubHOST(String s) {
		m_prefs.edit().putString(PREFKEY_AkuninClubHOST, s).commit();
	}
	
	public String getAkuninClubORIGIN() {
    	return m_prefs.getString(PREFKEY_AkuninClubORIGIN, DEFAULT_AkuninClubORIGIN);
	}
	
	public void setAkuninClubORIGIN(String s) {
		m_prefs.edit().putString(PREFKEY_AkuninClubORIGIN, s).commit();
	}
	
	public String getAkuninClubREFERER() {
    	return m_prefs.getString(PREFKEY_AkuninClubREFERER, DEFAULT_AkuninClubREFERER);
	}
	
	public void setAkuninClubREFERER(String s) {
		m_prefs.edit().putString(PREFKEY_AkuninClubREFERER, s).commit();
	}
	
	public String geturlAkuninClubRegistration() {
    	return m_prefs.getString(PREFKEY_urlAkuninClubRegistration, DEFAULT_urlAkuninClubRegistration);
	}
	
	public void seturlAkuninClubRegistration(String s) {
		m_prefs.edit().putString(PREFKEY_urlAkuninClubRegistration, s).commit();
	}
		
	public String geturlAkuninClubLogin() {
    	return m_prefs.getString(PREFKEY_urlAkuninClubLogin, DEFAULT_urlAkuninClubLogin);
	}
	
	public void seturlAkuninClubLogin(String s) {
		m_prefs.edit().putString(PREFKEY_urlAkuninClubLogin, s).commit();
	}
			
	public String geturlAkuninClubRecover() {
    	return m_prefs.getString(PREFKEY_urlAkuninClubRecover, DEFAULT_urlAkuninClubRecover);
	}
	
	public void seturlAkuninClubRecover(String s) {
		m_prefs.edit().putString(PREFKEY_urlAkuninClubRecover, s).commit();
	}
	
	/**
	 * Read with name() and written with toString(), which are equal for this enum. Returns
	 * pop_desc when nothing is stored under the _v2 key.
	 */
	public LitresSortMode getFilemanLitresSortMode() {
		// default sort mode
    	return LitresSortMode.valueOf(m_prefs.getString(PREFKEY_FILEMAN_LITRES_SORT_MODE, LitresSortMode.pop_desc.name()));
    }

    public void setFilemanLitresSortMode(LitresSortMode sortMode) {
    	m_prefs.edit().putString(PREFKEY_FILEMAN_LITRES_SORT_MODE, sortMode.toString()).commit();
    }    
    
    public boolean getLJOnOff() {
    	return m_prefs.getBoolean(PREFKEY_LJ_ON_OFF, true);
    }
    
    /**
     * Reads the current value and stores its negation. The default is true, so the first toggle
     * stores false.
     */
    public void toggleLJOnOff() {
    	m_prefs.edit().putBoolean(PREFKEY_LJ_ON_OFF, !getLJOnOff()).commit();
    }   
    public boolean getBookShelfOnOff() {
    	return m_prefs.getBoolean(PREFKEY_BOOKSHELF_ON_OFF, true);
    }
    
    public void toggleBookShelfOnOff() {
    	m_prefs.edit().putBoolean(PREFKEY_BOOKSHELF_ON_OFF, !getBookShelfOnOff()).commit();
    }   

    public String getLastCurrentMemDir() {
    	return m_prefs.getString(PREFKEY_LAST_CURRENT_MEM_DIR, "");
    }
    
    public void setLastCurrentMemDir(String dir) {
    	m_prefs.edit().putString(PREFKEY_LAST_CURRENT_MEM_DIR, dir).commit();
    }
    
    /**
     * Each call has side effects. The first call ever fixes the next review time at now plus 3
     * days, and every call that passes the finished check increments the stored login counter. It
     * returns true only for a type not yet finished, once the counter reaches 7 and the clock is
     * past that time.
     */
    private boolean isTimeToReview(ReviewDialogType dialogType) {
    	if (m_prefs.getBoolean(REVIEW_DIALOG_FINISHED_ + dialogType.name(), false)) {
    		return false;
    	}
    	
    	long time = m_prefs.getLong(PREFKEY_NEXT_REVIEW_TIME, 0);
    	// 0 means no time has ever been stored. The time is set here once and afterwards moved
    	// only by ReviewLater.
    	if (time == 0) {
    		time = System.currentTimeMillis() + MIN_TIME_BEFORE_REVIEW;
    		m_prefs.edit().putLong(PREFKEY_NEXT_REVIEW_TIME, time).commit();
    	} 
    	
    	int times_login = m_prefs.getInt(PREFKEY_TIMES_LOGIN, 0);
    	
    	times_login++;
    	m_prefs.edit().putInt(PREFKEY_TIMES_LOGIN, times_login).commit();
    	Log_debug.i("GeneralSettings", "isTimeToReview times_login=" + times_login + " MIN_TIMES_LOGIN=" + MIN_TIMES_LOGIN + " System.currentTimeMillis()=" + System.currentTimeMillis() + " time=" + time);
    	
    	// Example: the first six counted calls return false. The seventh returns true only if it
    	// comes more than 3 days after the first call fixed the time.
    	if (times_login >= MIN_TIMES_LOGIN && System.currentTimeMillis() > time) {
    		return true;
    	} else {
        	return false;
    	}
    }
    
    /**
     * Marks the type last returned by getCurrentReviewDialogType as finished, so isTimeToReview
     * never approves it again. It then applies the same postponement as ReviewLater.
     */
    public void Reviewed() {
    	String dialogTypeStr = m_prefs.getString(REVIEW_DIALOG_LAST_TYPE, ReviewDialogType.None.name());
    	m_prefs.edit().putBoolean(REVIEW_DIALOG_FINISHED_+dialogTypeStr, true).commit();
    	ReviewLater();
    }
        
    /**
     * The first postponement resets the login counter to 0, so 7 more counted calls are needed,
     * and leaves the time alone. Each later postponement moves the next time 30 days ahead and
     * leaves the counter as it is.
     */
    public void ReviewLater() {
    	if (m_prefs.getBoolean(PREFKEY_IS_FIRST_REVIEW_LATER, true)) {
    		m_prefs.edit().putInt(PREFKEY_TIMES_LOGIN, 0).commit();
    	} else {
    		m_prefs.edit().putLong(PREFKEY_NEXT_REVIEW_TIME, System.currentTimeMillis() + TIME_REVIEW_AGAIN).commit();
    	}
    	m_prefs.edit().putBoolean(PREFKEY_IS_FIRST_REVIEW_LATER, false).commit();
    }
    
    /**
     * Decides which prompt to show now and records it as the last type. Until Rate has been
     * returned once, only Rate is possible. After that, following Rate it tries Social and falls
     * back to Rate only when Social is finished. Following anything else it tries Rate and falls
     * back to Social only when Rate is finished.
     */
    public ReviewDialogType getCurrentReviewDialogType() {
    	if (!m_prefs.getBoolean(REVIEW_DIALOG_RATE_SHOWED, false)) {
        	if (isTimeToReview(ReviewDialogType.Rate)) {
        		m_prefs.edit().
        			putBoolean(REVIEW_DIALOG_RATE_SHOWED, true).
        			putString(REVIEW_DIALOG_LAST_TYPE, ReviewDialogType.Rate.name()).commit();
        		return ReviewDialogType.Rate;        		
        	}
        	else {
        		return ReviewDialogType.None;
        	}
    	}
    	
    	String lastDialogTypeStr = m_prefs.getString(REVIEW_DIALOG_LAST_TYPE, ReviewDialogType.None.name());
    	if (lastDialogTypeStr.equals(ReviewDialogType.Rate.name())) {
        	// A finished type makes isTimeToReview return before counting, and the fallback runs
        	// only when the first type is finished. So at most one counted isTimeToReview call
        	// happens per branch, and the counter grows by at most one per call.
        	if (isTimeToReview(ReviewDialogType.Social)) {
        		m_prefs.edit().
        			putString(REVIEW_DIALOG_LAST_TYPE, ReviewDialogType.Social.name()).commit();
        		return ReviewDialogType.Social;
        	}
        	else if (m_prefs.getBoolean(REVIEW_DIALOG_FINISHED_ + ReviewDialogType.Social.name(), false) && isTimeToReview(ReviewDialogType.Rate)) {
        		m_prefs.edit().
        			putString(REVIEW_DIALOG_LAST_TYPE, ReviewDialogType.Rate.name()).commit();
        		return ReviewDialogType.Rate;        		
        	}        	
        	else {
        		return ReviewDialogType.None;
        	}
    	} else {
        	if (isTimeToReview(ReviewDialogType.Rate)) {
        		m_prefs.edit().
        			putString(REVIEW_DIALOG_LAST_TYPE, ReviewDialogType.Rate.name()).commit();
        		return ReviewDialogType.Rate;        		
        	}
        	else if (m_prefs.getBoolean(REVIEW_DIALOG_FINISHED_ + ReviewDialogType.Rate.name(), false) && isTimeToReview(ReviewDialogType.Social)) {
        		m_prefs.edit().
        			putString(REVIEW_DIALOG_LAST_TYPE, ReviewDialogType.Social.name()).commit();
        		return ReviewDialogType.Social;        		
        	} 
        	else {
        		return ReviewDialogType.None;
        	}
    	}
    }

    /**
     * Returns false until a confirmation is stored.
     */
    public boolean isBulkPurchaseConfirmed() {
    	return m_prefs.getBoolean(PREFKEY_isBulkPurchaseConfirmed, false);
    }
    
    public void setBulkPurchaseConfirmed(boolean val) {
    	m_prefs.edit().putBoolean(PREFKEY_isBulkPurchaseConfirmed, val).commit();
    }
    
    /**
     * Stored as a string despite the "is" key name; returns "..." when no price has been stored.
     */
    public String getBulkPurchasePrice() {
    	return m_prefs.getString(PREFKEY_isBulkPurchasePrice, "...");
    }
    
    public void setBulkPurchasePrice(String val) {
    	m_prefs.edit().putString(PREFKEY_isBulkPurchasePrice, val).commit();
    }
}
