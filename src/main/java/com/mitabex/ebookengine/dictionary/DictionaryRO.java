/*
 * Dictionary variant that uses a second dict folder under TheApp.getEbrDir() as well as the
 * writable directory. init registers each dictionary in that folder in the settings without
 * copying anything. listDictionaries returns that folder's names followed by the writable
 * directory's names.
 */
package com.mitabex.ebookengine.dictionary;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.googlecode.toolkits.stardict.StarDict;

import java.io.File;
import java.util.List;

public class DictionaryRO extends Dictionary {


	protected DictionaryRO() {
	}

	@Override
	public List<String> listDictionaries() {
		return listDictionaries(getDictDir(), listDictionaries(getDictDirRO(), null));
	}

	/**
	 * With a null result_ro the writable directory's list is returned alone; otherwise it is
	 * appended to result_ro in place.
	 */
	private static List<String> listDictionaries(File dir_rw, List<String> result_ro) {
		if (result_ro == null)
			return StarDict.listDictionaries(dir_rw.getAbsolutePath());
		else {
			result_ro.addAll(StarDict.listDictionaries(dir_rw.getAbsolutePath()));
			return result_ro;
		}
	}

	@Override
	protected  void init() {
		List<String> list = listDictionaries(getDictDirRO(), null);
		GeneralSettings	gs = new GeneralSettings();
		for (String name:list) {
			File local_dic_dir = new File(getDictDirRO(), name);
			gs.addDict(name, local_dic_dir.getAbsolutePath(), null);
		}
	}

	private File getDictDirRO() {
		File dict_dir = new File(TheApp.getEbrDir(), DICTIONARIES_DIR);
		return dict_dir;
	}

}
