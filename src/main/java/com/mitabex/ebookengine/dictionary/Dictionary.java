/*
 * Base class for StarDict dictionaries. The first construction of any subclass in a process runs
 * that subclass's init. lookupWord opens the current dictionary under a shared lock and turns its
 * entry into HTML. installDict asks for confirmation, then unpacks a package on a background task
 * and records it in the settings. DeleteDict removes a dictionary's directory and its record.
 * Installing and deleting both post start and finish events on the bus.
 */
package com.mitabex.ebookengine.dictionary;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.GeneralSettings.DictRecord;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.InstallationFinishedEvent;
import com.mitabex.ebookengine.eventbus.InstallationStartedEvent;
import com.mitabex.ebookengine.file.DiskFile;
import com.mitabex.ebookengine.utils.CommonDialog;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.googlecode.toolkits.stardict.StarDict;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public abstract class Dictionary {

	/* ---------------------------   Static members   --------------------------- */
	
	protected static final String DICTIONARIES_DIR = "dict";

	/**
	 * Shared with subclass init code, so lookups cannot overlap with dictionary setup that also
	 * locks it.
	 */
	protected static final Object s_lock = new Object();
	// Dictionaries which can't be deleted
	private static final String [] NONDELETED_DICTS = {"Ger-Rus", "En-Ru"};

	private static boolean  mIsInitialized		= false;

	/* ----------------------------------   Methods   ---------------------------------- */

	public Dictionary() {
		// The flag is static and is set before init runs, so later instances of any subclass skip
		// init, even if the first init failed.
		if ( ! mIsInitialized ) {
			mIsInitialized = true;
			init();
		}
	}


	/**
	 * The name is lowercased first, so "En-Ru.DICT" and "en-ru.dict" both count as packages.
	 */
	public static boolean isDictPackage(String file_name_) {
		// Dictionary package is recognized by file extension.
		return FilenameUtils.isExtension(file_name_.toLowerCase(), DICTIONARIES_DIR);
	}


	protected String getNameDict(String dict_dir) {
		return StarDict.getDictName(dict_dir);
	}


	public abstract List<String> listDictionaries();

	protected abstract void init();


	public String lookupWord(String word_to_lookup) {

		synchronized(s_lock) {

			// Resources for strings
			Resources rsrc = TheApp.getInstance().getResources();

			// Dictionary file
			GeneralSettings gs = new GeneralSettings();
			// The record for the current dictionary gives the directory that StarDict opens; a new
			// StarDict is built on every lookup.
			DictRecord dict_file = gs.getDictFile(gs.getCurrentDictionary());

			// Init StarDict
			StarDict starDict = new StarDict(dict_file.filename);


			// Example: "<k>cat</k>\nfeline" becomes "<b>cat</b><br>feline" after trimming, newline
			// conversion and headword bolding.
			String lookup = starDict.getExplanation(word_to_lookup);
			if (lookup != null)
				lookup = lookup.trim().replace("\n","<br>").replace("<k>","<b>").replace("</k>","</b>");
			
			// A missing or empty entry yields the localized not-found message formatted with the
			// word.
			if ( lookup == null || lookup.isEmpty() )
				return rsrc.getString(TheApp.RM().get_string_msg_dict_word_not_found(), word_to_lookup);

			// Only the text after the first blank line is kept. Example:
			// "<b>cat</b><br><br>feline" becomes "feline".
			int index_of_double_eol = lookup.indexOf("<br><br>");
			if (index_of_double_eol >= 0) lookup = lookup.substring(index_of_double_eol + "<br><br>".length());

			// An entry that contains both phrases is reported as not found, the same as a missing
			// entry.
			if (lookup.contains("Nothing similar to") && lookup.contains(", sorry :("))
				return TheApp.getContext().getString(
							   TheApp.RM().get_string_msg_dict_word_not_found(),
							   word_to_lookup);
			else
				return lookup;
		}
	}

	/**
	 * Matches the package file name against each record's source. A match, where the last one
	 * wins, makes the dialog name the installed dictionary and turns the install into a reinstall
	 * over that record's directory.
	 */
	public void installDict(final Context ctxt, final DiskFile dict_file) {
		final GeneralSettings gs = new GeneralSettings();
		Map<String, DictRecord> dicts = gs.getDictHashMap();
		String new_dict_name = dict_file.getName();
		DictRecord old_name = null;
		String dict_probably_installed_name = null;
		for (DictRecord dict : dicts.values()) {
			if (new_dict_name.equals(dict.source)) {
				dict_probably_installed_name = dict.name;
				old_name = dict;
			}
		}
		CommonDialog m_dlg = new CommonDialog(ctxt);
		m_dlg.setTitle(TheApp.RM().get_string_dlg_install_dict())
				.setHeaderIcon(TheApp.RM().get_drawable_install_dlg_icon())
				.setPositiveButtonText(TheApp.RM().get_string_dlg_button_confirm());
		if (old_name != null)
			m_dlg.setMessage(ctxt.getString(TheApp.RM().get_string_dlg_prompt_install_dict_exists(),
			dict_probably_installed_name));
		else
		  m_dlg.setMessage(TheApp.RM().get_string_dlg_prompt_install_dict());

		final DictRecord _old_name = old_name;
		m_dlg.setOnPositiveButton(new Runnable() {
			@Override
			public void run() {
				// The confirmed install runs on a fresh instance from the factory.
				DictionaryFactory.getDictionary().installDict(ctxt, dict_file, _old_name);
			}
		});
		m_dlg.show();
	}

	private void installDict(final Context ctxt, final DiskFile dict_file, final DictRecord old_name) {
		// The wake lock and InstallationStartedEvent are paired with the release and
		// InstallationFinishedEvent in onPostExecute or onCancelled.
		TheApp.acquireWakeLock();
		BusProvider.post(new InstallationStartedEvent());
		final CommonDialog m_dlg = new CommonDialog(ctxt);
		final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				File dict_dir;
				// A new install gets a directory named from the millisecond clock, for example
				// dict_1700000000000.
				long id = System.currentTimeMillis();
				if (old_name == null) {
					dict_dir = new File(getDictDir(), "dict_" + id);
					dict_dir.mkdirs();
				} else {
					// A reinstall reuses the old directory path, deleted first so the package
					// unpacks into an empty directory.
					dict_dir = new File(old_name.filename);
					DirectoryCoordinator.deleteDirectoryOrFile(old_name.filename);
					dict_dir.mkdirs();
				}
				try {
					DirectoryCoordinator.unpackZip(dict_file, dict_dir.getAbsolutePath(), this);
					// Open the unpacked dictionary
					new StarDict(dict_dir.getAbsolutePath());
				}
				catch (IOException e) {
					e.printStackTrace();
					// An IOException from unpacking or opening the dictionary reports failure. On a
					// reinstall the old record is dropped because its files are gone.
					if (old_name != null)
						(new GeneralSettings()).removeDict(old_name.name);
					return false;
				}

				// A cancelled task deletes what was unpacked and drops the old record; AsyncTask
				// then calls onCancelled instead of onPostExecute.
				if (this.isCancelled()) {
					DirectoryCoordinator.deleteDirectoryOrFile(dict_dir, null);
					if (old_name != null)
						(new GeneralSettings()).removeDict(old_name.name);
					return true;
				}
				// The package file name is stored as the source, which is what installDict matches
				// against to detect a reinstall.
				String name = getNameDict(dict_dir.getAbsolutePath());
				(new GeneralSettings()).addDict(name, dict_dir.getAbsolutePath(), dict_file.getName());
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				m_dlg.dismiss();
				if (result)
					Toast.makeText(TheApp.getContext(),
							TheApp.RM().get_string_msg_dict_installation_completed(),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(TheApp.getContext(),
							TheApp.RM().get_string_msg_operation_failed(),
							Toast.LENGTH_SHORT).show();
				BusProvider.post(new InstallationFinishedEvent());
				TheApp.releaseWakeLock();
			}
			@Override
			protected void onCancelled() {
				m_dlg.dismiss();
				Toast.makeText(TheApp.getContext(),
						TheApp.RM().get_string_msg_dict_installation_cancelled(),
						Toast.LENGTH_SHORT).show();
				BusProvider.post(new InstallationFinishedEvent());
				TheApp.releaseWakeLock();
			}
			// Both cancellation callbacks end in the same cleanup.
			@Override
			protected void onCancelled(Boolean result) {
				onCancelled();
			}
		};

		// In the progress dialog the positive button becomes Cancel. Disabling it blocks repeated
		// presses, and cancel(false) lets doInBackground run on until it reaches its isCancelled
		// check.
		m_dlg.setOnPositiveButton(new Runnable() {
			@Override
			public void run() {
				m_dlg.setPositiveButtonEnabled(false);
				task.cancel(false);
			}
		}).setPositiveButtonText(TheApp.RM().get_string_btn_cancel())
		  .setHeaderIcon(TheApp.RM().get_drawable_inbookops_dict())
		  .setTitle(TheApp.RM().get_string_title_wait())
		  .setMessage(TheApp.RM().get_string_dlg_install_dict())
		  .setCancellable(false).setBusy(true);
		m_dlg.show();
		task.execute();

	}

	/**
	 * An unknown name only shows a failure toast and posts no events. Otherwise the directory and
	 * record are removed in the background, and onFinish runs after the completion toast and
	 * finish event.
	 */
	public void DeleteDict(final String dict_name, final Runnable onFinish) {
		final DictRecord dictRec = (new GeneralSettings()).getDictFile(dict_name);
		if (dictRec == null) {
			Toast.makeText(TheApp.getContext(),
					TheApp.RM().get_string_msg_dict_delete_fail(),
					Toast.LENGTH_SHORT).show();
			return;
		}
		BusProvider.post(new InstallationStartedEvent());
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				File dict_dir = new File(dictRec.filename);
				DirectoryCoordinator.deleteDirectoryOrFile(dict_dir.getAbsolutePath());
				(new GeneralSettings()).removeDict(dict_name);
				return true;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				Toast.makeText(TheApp.getContext(),
						TheApp.RM().get_string_msg_dict_delete_completed(),
						Toast.LENGTH_SHORT).show();
				BusProvider.post(new InstallationFinishedEvent());
				onFinish.run();
			}
		};
		task.execute();
	}

	public boolean isDeletableDict(final String name) {
		// Exact, case-sensitive comparison against the fixed names.
		for (String non_deletable:NONDELETED_DICTS) {
			if (name.equals(non_deletable))
				return false;
		}
		return true;
	}

	/* --------------------------------   Utilities   -------------------------------- */
	protected File getDictDir() {
		// The writable dictionary directory under the app's files directory; it is created if
		// needed and logged on every call.
		File dict_dir = new File(TheApp.getContext().getFilesDir(), DICTIONARIES_DIR);
		Log.e("getDictDirRW", "mkdirs=" + dict_dir.mkdirs());
		Log.e("getDictDirRW", "Exist " + dict_dir.getAbsolutePath() + "=" + dict_dir.exists() + " isdir=" + dict_dir.isDirectory());
		return dict_dir;
	}

}
