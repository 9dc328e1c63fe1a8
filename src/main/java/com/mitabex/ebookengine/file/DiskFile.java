/*
 * Base for eFile implementations backed by java.io.File. It adds alias lookup, stream and
 * disk-file classification through FileFactory, and readable names from EntityMan. Subclasses
 * supply the archive details: the extracted file, the archive name, the entry name inside the
 * archive, and a map of entries.
 */
package com.mitabex.ebookengine.file;

import com.mitabex.ebookengine.ebrentity.EntityMan;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

abstract public class DiskFile extends File implements eFile, Serializable {
	private static final long serialVersionUID = -7226085967571306975L;

	public DiskFile(URI uri) {
		super(uri);
	}

	public DiskFile(String parent, String child) {
		super(parent, child);
	}

	public DiskFile(String pathname) {
		super(pathname);
	}

	public DiskFile(File dir, String name) {
		super(dir, name);
	}

	public static String getAntialias(String parentPath) {
		// Takes the parent directory of the given path and returns it if it has an alias,
		// otherwise the path unchanged. For example, "/a/b/c" yields "/a/b" when "/a/b" has an
		// alias.
		String lastDir = FilenameUtils.getFullPathNoEndSeparator(parentPath);
		eFile f = FileFactory.create(lastDir);
		return f.hasAlias() ? lastDir : parentPath;
	}

	@Override
	public eFile getAntialias() {
		return FileFactory.create(getAntialias(getAbsolutePath()));
	}

	@Override
	public int compareTo(eFile pathname) {
		// Uses java.io.File ordering against the other entry's File view.
		return super.compareTo(pathname.toFile());
	}
	
	@Override
	public boolean isStream() {
		String absolutePath = getAbsolutePath();
		return (FileFactory.isStream(absolutePath));
	}
	
	@Override
	public boolean isDiskFile() {
		String absolutePath = getAbsolutePath();
		return (FileFactory.isDiskFile(absolutePath));
	}
	
	@Override
	public String getReadableFilename() {
		return EntityMan.getReadableFilenameFrom(getAbsolutePath());
	}

	public abstract File getExtractedFile();
	public abstract String getArchName();
	public abstract String getFileInArchName();
	protected abstract Map<String, DiskFile> getEntries();
	@Override
	public File toFile() {
		// Returns itself, since it already is a File.
		return this;
	}
}
