package com.mitabex.ebookengine.dictionary;

import android.content.res.AssetManager;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.googlecode.toolkits.stardict.StarDict;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Dictionaries shipped in the APK assets are copied into the app's writable files directory.
 */
public class DictionaryAssets extends Dictionary {
	protected DictionaryAssets() {
	}

	@Override
	public List<String> listDictionaries() {
		return StarDict.listDictionaries(getDictDir().getAbsolutePath());
	}

	/**
	 * Create directory for dictionaries and copy supplied dictionaries from APK assets into Android file-system.
	 */
	// Copy dictionary files from asset to read\write directory
	@Override
	protected  void init() {

		// Holding the lock makes lookups wait until the copy has finished.
		synchronized(s_lock) {

			AssetManager assets_mgr = TheApp.getInstance().getAssets();

			// Create directory for dictionaries
			File dicts_dir = getDictDir();
			dicts_dir.mkdirs();

			// Extract dictionaries from APK to file-system element by element
			GeneralSettings	gs = new GeneralSettings();
			try {
				for( String dic_name : assets_mgr.list(DICTIONARIES_DIR)) // Go over dictionaries in assets
				{
					File local_dic_dir = new File( dicts_dir, dic_name);
					local_dic_dir.mkdirs();

					String dic_path = DICTIONARIES_DIR + File.separatorChar + dic_name;

					// Each asset folder is registered under its folder name with no source, before
					// its files are copied.
					gs.addDict(dic_name, (getDictDir() + "/" + dic_name), null);

					String[] dic_files = assets_mgr.list(dic_path);
					for( String dic_file : dic_files) {
						String asset_file_name = dic_path + File.separatorChar + dic_file;
						TheApp.getInstance().copyAssetFile( asset_file_name, new File(local_dic_dir, dic_file), false);
					}
				}
			}
			catch( IOException ex) {
				// An IOException ends the loop. Dictionaries already registered stay registered,
				// even if their files are partly copied.
				Log.e("Dictionary", "Dictionary.prepareAssetFiles:\n" + ex.toString());
			}

		}
	}

}
