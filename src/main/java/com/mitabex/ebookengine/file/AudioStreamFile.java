/*
 * Represents a stream, given by a URI string, as an eFile with no presence on local disk. Only the
 * name and the path are derived from the URI. It reports itself as an existing, non-deletable
 * stream file and returns itself for alias lookups. It gives null, zero or false for listings,
 * parent, sizes, times, input stream and disk queries.
 */
package com.mitabex.ebookengine.file;

import android.net.Uri;
import android.text.Html;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class AudioStreamFile implements eFile, Serializable {
	private static final long serialVersionUID = 7580288867215584416L;
	final private static String LOG_TAG = "AudioStreamFile";
	private String mUri;

	protected AudioStreamFile(String uri) {
		mUri = uri;
	}

	@Override
	public int compareTo(eFile pathname) {
		// Ordering is by the raw URI string against the other entry's absolute path.
		return getAbsolutePath().compareTo(pathname.getAbsolutePath());
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean exists() {
		// Always reports true without contacting the stream.
		return true;
	}

	@Override
	public String getAbsolutePath() {
		return mUri;
	}

	@Override
	public eFile getAlias() {
		// Returns itself, so alias and antialias lookups on a stream end here.
		return this;
	}

	@Override
	public eFile getAntialias() {
		return this;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return null;
	}

	@Override
	public String getName() {
		// getLastPathSegment decodes percent escapes, and Html.fromHtml then decodes HTML
		// entities, so "&amp;" in the segment becomes "&".
		String lastPathSegment = Uri.parse(mUri).getLastPathSegment();
		return Html.fromHtml(lastPathSegment).toString();
	}

	@Override
	public String getParent() {
		return null;
	}

	@Override
	public File getParentFile() {
		return null;
	}

	@Override
	public String getPath() {
		// Returns only the decoded path part of the URI, without scheme, host or query.
		return Uri.parse(mUri).getPath();
	}

	@Override
	public eFile getRealFile() {
		return this;
	}

	@Override
	public String getReadableFilename() {
		// The readable name is the same HTML-unescaped last path segment that getName gives.
		return getName();
	}

	@Override
	public long getTotalSpace() {
		return 0;
	}

	@Override
	public long getUsableSpace() {
		return 0;
	}

	@Override
	public boolean hasAlias() {
		return false;
	}

	@Override
	public boolean inArchive() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isDiskFile() {
		return false;
	}

	@Override
	public boolean isFile() {
		// Counts as a file but not a disk file, so callers tell streams apart through isStream.
		return true;
	}
	
	@Override
	public boolean isStream() {
		return true;
	}

	@Override
	public long lastModified() {
		return 0;
	}

	@Override
	public long length() {
		return 0;
	}

	@Override
	public String[] list() {
		return null;
	}

	@Override
	public File[] listFiles() {
		return null;
	}

	@Override
	public File[] listFiles(FileFilter filter) {
		return null;
	}

	@Override
	public File[] listFiles(FilenameFilter filter) {
		return null;
	}

	@Override
	public File toFile() {
		return null;
	}
}
