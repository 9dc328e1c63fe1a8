/*
 * Stores boolean and int settings both in a private SharedPreferences file and in a JSON mirror
 * kept in the public Downloads directory. The mirror text is passed through MiscText.encode and
 * decode with Base64.DEFAULT. Reads prefer the mirror; on a missing key they fall back to
 * SharedPreferences and copy the value into the mirror. Puts always update the JSON, but update
 * SharedPreferences only between edit() and commit(), which flushes both.
 */
package com.mitabex.ebookengine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;

import com.mitabex.ebookengine.TheApp;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSharedPreferences {
    private static final boolean useStdPrefs = true;
    private SharedPreferences m_prefs;

    private SharedPreferences.Editor mEditor;
    private File mFile;

    private static final String LOG_TAG = "JsonSharedPreferences";
    private JSONObject mJson;

    /**
     * For example, an app named "My Reader" and prefsname "settings" give "My_Reader_settings".
     */
    private String getCodedFilename(String s) {
        return TheApp.getContext().getString(TheApp.RM().get_string_app_name()).replaceAll(" ", "_") + "_" + s;
    }

    public JsonSharedPreferences(String prefsname) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // When storage is not mounted, mFile stays null and saveJson does nothing.
            mFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getCodedFilename(prefsname));
            if (mFile.exists()) {
                try {
                    // An unreadable or unparsable file leaves mJson null, so the next lines start
                    // from an empty object.
                    mJson = new JSONObject(MiscText.decode(MiscText.FileToString(mFile), Base64.DEFAULT));
                } catch (JSONException | IOException e) {
                }
            }
        }
        if (mJson == null)
            mJson = new JSONObject();
        m_prefs = TheApp.getContext().getSharedPreferences(prefsname, Context.MODE_PRIVATE);
    }

    public JsonSharedPreferences edit() {
        mEditor = m_prefs.edit();
        return this;
    }

    /**
     * Needs a prior edit(). Clearing the editor means later puts change only the JSON until edit()
     * is called again.
     */
    public void commit() {
        mEditor.commit();
        mEditor = null;
        saveJson();

    }

    private void saveJson() {
        if (mFile != null)
            try {
                MiscText.StringToFile(MiscText.encode(mJson.toString(), Base64.DEFAULT), mFile);
            } catch (IOException e) {
                // A failed write deletes the mirror file.
                mFile.delete();
            }
    }

    public JsonSharedPreferences putBoolean(String key, boolean value) {
        if (mEditor != null)
            mEditor.putBoolean(key, value);
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * defValue is unboxed, so it must be non-null. Without an open editor the fallback value is
     * stored only in the JSON and file.
     */
    public Boolean getBoolean(String key, Boolean defValue) {
        boolean value;
        try {
            value = mJson.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
            value = m_prefs.getBoolean(key, defValue);
            putBoolean(key, value);
            saveJson();
        }
        return value;
    }

    public JsonSharedPreferences putInt(String key, int value) {
        if (mEditor != null)
            mEditor.putInt(key, value);
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public Integer getInt(String key, Integer defValue) {
        int value;
        try {
            value = mJson.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            value = m_prefs.getInt(key, defValue);
            putInt(key, value);
            saveJson();
        }
        return value;
    }
}
