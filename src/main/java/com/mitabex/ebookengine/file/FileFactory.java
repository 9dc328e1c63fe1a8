/*
 * Builds eFile objects from paths, returning an AudioStreamFile for stream addresses and a
 * FileArch for everything else. Every create overload ends in one of the two three-argument create
 * methods, which join parent path and name into a full path and look it up in a shared LRU cache
 * first. Archive entries, and files made with an explicit DiskFile, are stored in that cache.
 * Later calls for the same full path then get the same FileArch instance back. Plain disk paths
 * that are not inside an archive get a new, uncached FileArch on each call.
 */
package com.mitabex.ebookengine.file;

import android.support.v4.util.LruCache;

import com.mitabex.ebookengine.utils.MiscText;
import com.mitabex.ebookengine.utils.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * The purpose of this class is to create file/dir objects (eFile)
 */
public class FileFactory {

	/**
	 * Shared path builder reused by both joining methods; each use resets it with setLength(0)
	 * before appending.
	 */
	protected static final StringBuilder SB = new StringBuilder();
	public static final String CUSTOM_STREAM_PREFIX = "customstream";

	public static eFile create(File file) {
		return create(file.getPath());
	}

	public static eFile create(String path) {
		// An empty filename makes the full path equal to the path itself, so no separator is
		// appended.
		return create(path, "");	
	}

	public static eFile create(File dir, String filename) {
		return create(dir.getPath(), filename);
	}

	protected static FileArch create(String path, String filename, DiskFile dFile) {
		String fullPath;
		if (MiscText.notNullOrEmpty(filename)) {
			SB.setLength(0);
			fullPath = SB.append(path).append(File.separatorChar).append(filename).toString();
		}
		else
			fullPath = path;

		// A cache hit returns the existing instance and ignores the DiskFile passed in.
		FileArch fa = s_fileArchCache.get(fullPath);
		if (fa != null)
			return fa;

		fa = new FileArch(new Pair<String, String>(path, filename), dFile);
		s_fileArchCache.put(fullPath, fa);

		return fa;
	}


	public static eFile create(eFile parentFile, String filename) {
		return create(parentFile.getPath(), filename);
	}

	protected static eFile create(String parentPath, String filename) {
		// Stream paths skip the cache and archive handling entirely, and the filename argument is
		// not used for them.
		if (isStream(parentPath)) {
			return new AudioStreamFile(parentPath); // there is no archive support
		}

		String fullPath;
		if (MiscText.notNullOrEmpty(filename)) {
			SB.setLength(0);
			fullPath = SB.append(parentPath).append(File.separatorChar).append(filename).toString();
		}
		else
			fullPath = parentPath;

		FileArch fa = s_fileArchCache.get(fullPath);
		if (fa != null)
			return fa;

		// A non-null split means the full path points inside an archive.
		Pair<String, String> pair = FileArch.splitFarchname(fullPath);
		if (pair != null) {  // the requested file is in an archive
			// For example, "/sd/a.zip/b.txt" gives the parent "/sd/a.zip", whose cached FileArch
			// may already hold this entry's DiskFile.
			String readFileInfoFromCacheParentPath = FilenameUtils.getFullPathNoEndSeparator(fullPath);
			DiskFile dFile = null;
			FileArch parentFa = s_fileArchCache.get(readFileInfoFromCacheParentPath);
			if (parentFa != null)
				dFile = (DiskFile) parentFa.getEntries().get(filename);

			fa = new FileArch(pair, dFile);
			s_fileArchCache.put(fullPath, fa);
		}
		else {
			// Not cached, so repeated requests for a plain disk file build fresh objects.
			fa = new FileArch(parentPath, filename);
		}

		return fa;
	}

	public static boolean isStream(String path) {
		// The "http" prefix also matches "https" addresses.
		return path.startsWith("http") || path.startsWith(CUSTOM_STREAM_PREFIX + "://");
	}

	public static boolean isDiskFile(String path) {
		return !isStream(path);
	}

	/**
	 * With LruCache's default per-entry size of 1, this allows 1024 cached entries.
	 */
	protected static final int MAX_CACHE_SIZE = 1024;
	private static final LruCache<String, FileArch> s_fileArchCache = new LruCache<String, FileArch>(MAX_CACHE_SIZE);

	protected static final String[] ZIP_EXT = {".zip", ".jar", ".ZIP", ".JAR"},
							  RAR_EXT = {".rar", ".RAR"},
							  ZIP_BOOKS_EXT = {".epub", ".EPUB"},
							  KNOWN_EXT,
							  ALL_KNOWN_EXT;
	static {
		List<String> knownList = new ArrayList<String>();
		knownList.addAll(Arrays.asList(ZIP_EXT));
		knownList.addAll(Arrays.asList(RAR_EXT));
		// Taken before the book extensions are added, so KNOWN_EXT holds only the 6 zip and rar
		// suffixes.
		KNOWN_EXT = knownList.toArray(new String[ZIP_EXT.length + RAR_EXT.length]);
		knownList.addAll(Arrays.asList(ZIP_BOOKS_EXT));
		// ALL_KNOWN_EXT holds all 8 suffixes, with the book formats last.
		ALL_KNOWN_EXT = knownList.toArray(new String[ZIP_EXT.length + RAR_EXT.length + ZIP_BOOKS_EXT.length]);
	}

}
