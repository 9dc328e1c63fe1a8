/*
 * Keeps the reader's display and behaviour preferences in one private SharedPreferences file
 * opened in the constructor, with typed getters that fall back to constants when a key is absent
 * and setters that write each value at once with commit. The padding and font-size fallbacks are
 * worked out at read time from the display density or an integer resource, so they follow the
 * device until a value is stored. A placeholder bitmap is decoded from assets on first use and
 * cached, and storing a new placeholder name recycles the cache. Per-dialog flags share a key
 * prefix, so a single pass can clear them all.
 */
package com.mitabex.ebookengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mitabex.ebookengine.utils.MiscDraw;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "BooleanMethodIsAlwaysInverted", "unused"})
public class BookViewSettings
{
    public static final int TAP_AREA_WIDTH = 200;
    public static final int QUIT_AREA_WIDTH = 96;

    public static final int MAX_BOOKMARK_NAME_LENGTH = 80;
    
    // Defaults
    private static final boolean DEFAULT_SWIPE_DIRECTION = true;
    // Swipe direction is stored as a boolean, with true meaning left/top and false meaning
    // right/bottom, so the default of true selects left/top.
    public static final boolean SWIPE_DIRECTION_LEFT_TOP = true;
    public static final boolean SWIPE_DIRECTION_RIGHT_BOTTOM = false;
    // The status bar default of true is the same value as STATUS_BAR_BOTTOM.
    private static final boolean DEFAULT_STATUS_BAR_POSITION = true;
    public static final boolean STATUS_BAR_BOTTOM = true;
    public static final boolean STATUS_BAR_TOP = false;
    public static final boolean DEFAULT_TWO_PAGES_LANDSCAPE = true;
    private static final boolean DEFAULT_HYPHENATION = true;
    private static final boolean DEFAULT_BUKVICA = true;
    private static final boolean DEFAULT_FULL_IMAGE = true;
    private static final int DEFAULT_HOR_PADDING = 20;
    private static final int DEFAULT_VERT_PADDING = 20;
    private static final int DEFAULT_LINE_INTERVAL = 10;
    private static final boolean DEFAULT_CURL_ANIMATION = true;
    private static final String DEFAULT_FONT_FILENAME = "Myriad Pro";
    public static final boolean DEFAULT_NIGHT_MODE = false;
    private static final boolean DEFAULT_ALWAYS_BOLD = false;
    private static final boolean DEFAULT_TAP_TURNS_PAGE = true;
    
    // setLineInterval stores whatever it is given, so keeping the value inside these bounds is up
    // to the caller.
    public static final int MIN_LINE_INTERVAL = 5;
    public static final int MAX_LINE_INTERVAL = 40;
    
    public static final int MAX_PAGE_PADDING = 200;
    
    // Preference filenames
    private static final String PREFS_FILENAME = "book_view_settings.cfg";
    
    // Preference keys
    private static final String PREFKEY_CURLSOUND_ON = "CurlSoundOn";
    private static final String PREFKEY_BACKGROUND_IN_READER = "background_in_reader";
    private static final String PREFKEY_NIGHT_MODE = "night_mode";
    private static final String PREFKEY_TWO_PAGES_LANDSCAPE = "two_pages_landscape";
    
    // Key prefix for the 'not show again' flag of a dialog, followed by the hash of the dialog name
    private final String PREFKEY_NONE_SETTINGCHANGED_DIALOG = "none_settingchanged_dialog";
    // A dialog counts as not suppressed until a flag has been stored for it.
    private final boolean DEFAULT_NONE_SETTINGCHANGED_DIALOG = false;
    
    private SharedPreferences m_prefs;
    // Stays null until getImagePlaceholder decodes it, and goes back to null after
    // setImagePlaceholder.
    private Bitmap _imagePlaceholder;
    
    public BookViewSettings()
    {
        // TheApp's context must already be available when this object is built.
        m_prefs = TheApp.getContext().getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }
    
    // Removes every key, dialog flags included, so every getter returns its default again; the
    // cached placeholder bitmap is kept.
    public void clear()  { m_prefs.edit().clear().commit(); }
    
    
    // Book settings
    public boolean isHyphenationEnabled() { return m_prefs.getBoolean("hyphenation", DEFAULT_HYPHENATION); }
    public void setHyphenationEnabled(boolean enable) { m_prefs.edit().putBoolean("hyphenation", enable).commit(); }
    
    public boolean isBukvicaEnabled() { return m_prefs.getBoolean("bukvica", DEFAULT_BUKVICA); }
    public void setBukvicaEnabled(boolean enable) { m_prefs.edit().putBoolean("bukvica", enable).commit(); }
    
    public boolean isAlwaysBold() { return m_prefs.getBoolean("is_always_bold", DEFAULT_ALWAYS_BOLD); }
    public void setIsAlwaysBold(boolean enable) { m_prefs.edit().putBoolean("is_always_bold", enable).commit(); }
    
    public boolean isFullImageEnabled() { return m_prefs.getBoolean("full_image", DEFAULT_FULL_IMAGE); }
    public void setFullImageEnabled(boolean enable) { m_prefs.edit().putBoolean("full_image", enable).commit(); }
    
    public String getFontFilename() { return m_prefs.getString("font_filename", DEFAULT_FONT_FILENAME); }
    public void setFontFilename(String fontFilename) { m_prefs.edit().putString("font_filename", fontFilename).commit(); }
    public void setFontFilenameToDefault() { m_prefs.edit().putString("font_filename", DEFAULT_FONT_FILENAME).commit(); }
    
    //-------- dependent on dpi/resolution
    public int getFontSize() { return m_prefs.getInt("font_size", TheApp.getContext().getResources().getInteger(R.integer.DEFAULT_FONT_SIZE)); }
    public void setFontSize(int fontSize) { m_prefs.edit().putInt("font_size", fontSize).commit(); }
    
    // The fallback of 20 is scaled by the display density, so a density of 2.0 gives 40 pixels; a
    // stored value is returned as it is.
    public int getHorPadding() { return m_prefs.getInt("hor_padding", (int) (DEFAULT_HOR_PADDING * TheApp.getDisplayDensity())); }
    public void setHorPadding(int horPadding) { m_prefs.edit().putInt("hor_padding", horPadding).commit(); }
    
    public int getVertPadding() { return m_prefs.getInt("vert_padding", (int) (DEFAULT_VERT_PADDING * TheApp.getDisplayDensity())); }
    public void setVertPadding(int vertPadding) { m_prefs.edit().putInt("vert_padding", vertPadding).commit(); }
    
    // Unlike the paddings, this fallback is not scaled by density.
    public int getLineInterval() {
        return m_prefs.getInt("line_interval", DEFAULT_LINE_INTERVAL);
    }
    public void setLineInterval(int lineInterval) {
        m_prefs.edit().putInt("line_interval", lineInterval).commit();
    }
    //-------- /dependent on dpi/resolution
    
    public void setTapTurnsPage(boolean tapTurnsPage)
    {
        m_prefs.edit().putBoolean("tap_turns_page", tapTurnsPage).commit();
    }
    public boolean isTapTurnsPage()
    {
        return m_prefs.getBoolean("tap_turns_page", DEFAULT_TAP_TURNS_PAGE);
    }
    
    public void setAnimation(boolean animationOn)
    {
        m_prefs.edit().putBoolean("curl_animation", animationOn).commit();
    }
    public boolean isAnimation()
    {
        return m_prefs.getBoolean("curl_animation", DEFAULT_CURL_ANIMATION);
    }
    
    public void setImagePlaceholder(String imageFilename)
    {
        // The new name is written before the cache is dropped, so the next getImagePlaceholder
        // decodes the new file.
        m_prefs.edit().putString("image_placeholder", imageFilename).commit();
        if (_imagePlaceholder != null) {
            MiscDraw.recycleBitmap(_imagePlaceholder);
            _imagePlaceholder = null;
        }
    }
    public Bitmap getImagePlaceholder()
    {
        if (_imagePlaceholder == null) {
            // Get current settings
            AssetManager assetManager = TheApp.getContext().getAssets();
            // The stored name is looked up under the images/ folder in assets.
            String imagePlaceholder = m_prefs.getString("image_placeholder", "default_image_placeholder.png");
            
            InputStream stream;
            try {
                // An IOException from open or close is swallowed and the method returns whatever
                // is cached. If decoding yields null, the cache stays null and the next call tries
                // again.
                stream = assetManager.open("images/" + imagePlaceholder);
                try {
                    _imagePlaceholder = BitmapFactory.decodeStream(stream);
                }
                finally {
                    // The finally block closes the stream even when decoding throws.
                    stream.close();
                }
            }
            catch (IOException e) {}
        }
        
        return _imagePlaceholder;
    }
    
    public boolean getCurlSoundOn()
    {
        return m_prefs.getBoolean(PREFKEY_CURLSOUND_ON, true);
    }
    public void setCurlSoundOn(boolean on)
    {
        m_prefs.edit().putBoolean(PREFKEY_CURLSOUND_ON, on).commit();
    }
    
    // Default is true
    public boolean getBackgroundInReader()
    {
        return m_prefs.getBoolean(PREFKEY_BACKGROUND_IN_READER, true);
    }
    public void setBackgroundInReader(boolean on)
    {
        m_prefs.edit().putBoolean(PREFKEY_BACKGROUND_IN_READER, on).commit();
    }
    
    public boolean getNightMode()
    {
        return m_prefs.getBoolean(PREFKEY_NIGHT_MODE, DEFAULT_NIGHT_MODE);
    }
    public void setNightMode(boolean on)
    {
        m_prefs.edit().putBoolean(PREFKEY_NIGHT_MODE, on).commit();
    }
    
    public boolean isNoneSettingChangedDialog(String dialogName)
    {
        // The key is the prefix plus the name's hashCode, so a name hashing to 123 uses
        // "none_settingchanged_dialog123" and a negative hash adds a minus sign. Two names with
        // the same hash share one flag.
        return m_prefs.getBoolean(PREFKEY_NONE_SETTINGCHANGED_DIALOG+dialogName.hashCode(), DEFAULT_NONE_SETTINGCHANGED_DIALOG);
    }
    public void setNoneSettingChangedDialog(String dialogName, boolean onOff)
    {

        m_prefs.edit().putBoolean(PREFKEY_NONE_SETTINGCHANGED_DIALOG+dialogName.hashCode(), onOff).commit();
    }
    public void clearAllNoneSettingChangedDialog()
    {
        SharedPreferences.Editor editor = m_prefs.edit();
        
        // Works from a snapshot of every key and gathers all removals in one editor, so they are
        // written together by the single commit below.
        Map<String,?> keys = m_prefs.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet())
        {
            // Removes only keys that start with the dialog prefix, which leaves every other
            // setting as it is.
            if (entry.getKey().startsWith(PREFKEY_NONE_SETTINGCHANGED_DIALOG)) {
                editor.remove(entry.getKey());
            }
        }
        
        editor.commit();
    }
    
    public void setIsTwoPagesInLandscape(boolean on)
    {
        m_prefs.edit().putBoolean(PREFKEY_TWO_PAGES_LANDSCAPE, on).commit();
    }
    
    public boolean isTwoPagesInLandscape()
    {
        // With no stored value, two-page landscape mode is on.
        return m_prefs.getBoolean(PREFKEY_TWO_PAGES_LANDSCAPE, DEFAULT_TWO_PAGES_LANDSCAPE);
    }
}
