/*
 * Backs a file-manager list that browses directories and archive contents. The current listing
 * lives in m_dirContent, and an empty m_curDir stands for a virtual root that lists every
 * configured root. setCurrentDir stores a path and calls updateData. updateData falls back to the
 * root view when the path lies under no root. Otherwise it lists entries through the settings
 * filter and sorts them, then saves the path and tells the listener. updateView builds item data
 * lazily and caches it by absolute path.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.file.Composite_eFileComparator;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.API8;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.ExtensionFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;
import org.apache.commons.io.filefilter.IOFileFilter;

public class FileListAdapter extends eBookListAdapter {
	private static final String LOG_TAG = "FileListAdapter";

	public interface IOnDirChangedListener {
		void onDirChanged(final String dir, boolean inArchive);
	}
	
	protected ArrayList<eFile> m_dirContent;
	
	/**
	 * Only the keys are read here, as path prefixes that a browsable directory must start with.
	 */
	private Map<String, String> m_root = new HashMap<String, String>();
	protected String m_curDir;
	private IOnDirChangedListener m_listener;
	private boolean m_inArchive = false;
	
	public FileListAdapter(Context context) {
		super(context);
		// The map created at the field declaration is replaced here by the roots from EntityMan.
		m_root = EntityMan.getFilemanRoots();
	}
	
	@Override
	protected ItemViewFactory getFactory() {
		return ItemViewFactory.getFactory(ItemViewFactory.FactoryVariety.FILEMAN);
	}
	
	public void setOnDirChangedListener(IOnDirChangedListener listener) {
		m_listener = listener;
	}
	
	protected void notifyListener() {
		if(m_listener != null)
			m_listener.onDirChanged(m_curDir, m_inArchive);
	}
	
	/**
	 * A saved path that no longer exists falls back to the virtual root instead of listing a
	 * missing directory.
	 */
	public void setCurrentDirFromSettings() {
		final GeneralSettings settings = new GeneralSettings();
		String path = settings.getFilemanCurrentDir();
		eFile file = FileFactory.create(path);
		if(file.exists())
			setCurrentDir(path);
		else
			setRootAsCurrent();
	}

	@Override
	public void onInfoChanged(String id, ItemData data) {
		Log.e(LOG_TAG, "onInfoChanged");
		updateSingleDataItem(id, data);
		updateItem(id);
	}
	
	@Override
	public int getItemsCount() {
		if(m_dirContent == null)
			return 0;
		return m_dirContent.size();
	}

	@Override
	public Object getItem(int index) {
		// Assumes m_dirContent was filled by updateData or createRootContent, and index must be
		// below getItemsCount.
		return m_dirContent.get(index);
	}

	protected boolean isValidDir(String path) {
		if(path == null)
			return false;
		for(String root : m_root.keySet()) {
			if(path.startsWith(root))
				return true;
		}
		return false;
	}
	
	// The virtual root (list of all roots) is represented by an empty path
	private boolean currentIsRoot() {
		if(API8.isEmpty(m_curDir))
			return true;
		else
			return false;
	}
	
	public String getReadableFilenameFrom(String filename) {
		return EntityMan.getReadableFilenameFrom(filename);
	}
	
	/**
	 * For example "/sdcard/Books/a" gives "/sdcard/Books". When m_curDir equals a root itself, the
	 * view goes to the virtual root instead of a parent outside all roots.
	 */
	protected void toUpDir() {
		if(currentIsRoot())
			return;
		final String path = FilenameUtils.getFullPathNoEndSeparator(m_curDir);
		boolean isRoot = false;
		// Reads the roots from EntityMan afresh rather than using the m_root map loaded in the
		// constructor.
		for(String root : EntityMan.getFilemanRoots().keySet()) {
			if(m_curDir.equals(root)) {
				isRoot = true;
				break;
			}
		}
		if(isRoot)
			setRootAsCurrent();
		else
			setCurrentDir(path);
	}
	
	/**
	 * Builds the root listing directly without calling updateData, so it saves the empty path and
	 * notifies both the list and the listener itself.
	 */
	protected void setRootAsCurrent() {
		isUpdated = true;
		m_curDir = "";
		createRootContent();
		rememberCurrentDir();
		notifyDataSetChanged();
		notifyListener();
	}
	
	protected void createRootContent() {
		Set<String> roots = EntityMan.getFilemanRoots().keySet();
		m_dirContent = new ArrayList<>();
		for(String root : roots)
			m_dirContent.add(FileFactory.create(root));
	}
	
	protected void rememberCurrentDir() {
		new GeneralSettings().setFilemanCurrentDir(m_curDir);
	}
	
	/**
	 * The wake lock is held only while listing, and the finally block releases it even if
	 * updateData throws.
	 */
	protected void setCurrentDir(final String dir) {
		TheApp.acquireWakeLock();
		isUpdated = false;
		try {
			m_curDir = dir;
			deselectAll();
			updateData();
		}
		finally {
			TheApp.releaseWakeLock();	
		}
		notifyDataSetInvalidated();
	}
	
	@Override
	protected void updateData() {
		Log.e(LOG_TAG, "updateData m_curDir=["+m_curDir+"]");
		// Runs before the validity check, so it also happens on the root fallback path.
		resetAllData();
		
		if (!isValidDir(m_curDir)) {
			// setRootAsCurrent saves the setting and notifies the listener, so returning here
			// skips the listing below.
			setRootAsCurrent();
			return;
		}
		
		isUpdated = true;
		eFile curFile = FileFactory.create(m_curDir);
		// Normalises m_curDir to the absolute path, and that normalised form is what gets saved
		// and passed to the listener.
		m_curDir = curFile.getAbsolutePath();
		m_inArchive = curFile.inArchive();
		GeneralSettings settings = new GeneralSettings();
		IOFileFilter filter = settings.getFilemanShowfilter();
		File[] dirFiles;
		// Inside an archive the eFile lists its own entries; otherwise the underlying real
		// directory is listed.
		if(m_inArchive)
			dirFiles = curFile.listFiles((FileFilter)filter);
		else
			dirFiles = curFile.getRealFile().listFiles((FileFilter)filter);
		// Arrays.asList is backed by dirFiles, so sorting the list sorts the array too
		List<File> list = dirFiles == null ? new ArrayList<File>() : Arrays.asList(dirFiles);
		Comparator<File> cmp0;
		switch (settings.getFilemanSortMode()) {
		case DATE:
			cmp0 = LastModifiedFileComparator.LASTMODIFIED_COMPARATOR;
			break;
		case EXT:
			cmp0 = ExtensionFileComparator.EXTENSION_INSENSITIVE_COMPARATOR;
			break;
		case SIZE:
			cmp0 = SizeFileComparator.SIZE_COMPARATOR;
			break;
		default:
			cmp0 = NameFileComparator.NAME_COMPARATOR;
		}
		Comparator<File> cmp1 = DirectoryFileComparator.DIRECTORY_COMPARATOR; 
		// Directories sort before files, and the chosen mode orders within each group. For
		// example, in name mode folder "z" comes before file "a.txt".
		CompositeFileComparator cmp = new CompositeFileComparator(cmp1, cmp0);
		cmp.sort(list);
        
		m_dirContent = new ArrayList<>();
		// Iterates dirFiles, which already carries the sorted order through the backing list. A
		// null listing leaves the content empty.
		if (dirFiles != null)
			for (File f : dirFiles)
				m_dirContent.add(FileFactory.create(f));
		notifyListener();
		rememberCurrentDir();
	}
	
	protected void setSearchAsCurrent(ArrayList<eFile> search_result) {
		// Appends the search directory name to the current path to form a pseudo path for the
		// results.
		m_curDir = FilenameUtils.concat(m_curDir, EntityMan.getSeachDirName());
		Comparator<File> cmp1 = DirectoryFileComparator.DIRECTORY_COMPARATOR; 
		Comparator<File> cmp0 = NameFileComparator.NAME_COMPARATOR;
		Composite_eFileComparator cmp = new Composite_eFileComparator(cmp1, cmp0);
        cmp.sort(search_result);
        
        // Clears and refills the existing list in place, so m_dirContent must already be non-null
        // here.
        m_dirContent.clear();
        for(eFile file : search_result) {
            Log.e(LOG_TAG, file.getAbsolutePath());
            m_dirContent.add(file);
        }
		notifyDataSetChanged();
	}
	
	@Override
	protected void updateView(ViewHolder vh, int index) {
		Log.e(LOG_TAG, "updateView index="+index);

		// Item data is cached by absolute path. It is created on the first display and stored for
		// later calls.
		ItemData item = getDataItem(m_dirContent.get(index).getAbsolutePath());
		eFile file = m_dirContent.get(index);
		
		if(item == null) {
			item = getFactory().getData(file, this);
			updateSingleDataItem(m_dirContent.get(index).getAbsolutePath(), item);
		}
		
		// With no view holder, the call only fills the data cache.
		if(vh == null)
			return;
		
		// Files inside an archive cannot be selected
		eFile parent = FileFactory.create(file.getParentFile());
		// Tests the parent, so an archive file itself, sitting in a real directory, keeps its
		// selection box.
		if(parent.inArchive())
			vh.selection_box.setVisibility(View.GONE);
		else
			vh.selection_box.setVisibility(View.VISIBLE);
		getFactory().update(file, vh, item);
	}
	
	public String getCurrentDir() {
		return m_curDir;
	}
	
	public boolean inArchive() {
		return m_inArchive;
	}
	
	@Override
	protected void updateItem(Object id_obj) {
		for(int i = 0; i < m_dirContent.size(); i++)
			if(m_dirContent.get(i).getAbsolutePath().equals(id_obj)) {
				updateItem(i);
				return;
			}
		
		notifyDataSetChanged();
	}
	
	
}
