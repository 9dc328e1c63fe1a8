/*
 * Declares the file abstraction that the engine uses for disk files, archive entries and streams
 * alike. Its methods mirror java.io.File and add alias, archive, stream and readable-name queries.
 * Implementations are obtained through FileFactory rather than being constructed directly.
 */
package com.mitabex.ebookengine.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public interface eFile {

	public boolean delete();

	public boolean exists();

	public String getAbsolutePath();

	public eFile getAlias();

	public eFile getAntialias();

	public InputStream getInputStream() throws IOException;

	public String getName();

	public String getParent();

	public File getParentFile();

	public String getPath();

	public eFile getRealFile();

	public long getTotalSpace();

	public long getUsableSpace();

	public boolean inArchive();

	public boolean isDirectory();

	public boolean isDiskFile();

	public boolean isFile();

	public boolean isStream();

	public boolean hasAlias();

	public long lastModified();

	public long length();

	public String[] list();

	public File[] listFiles();

	public File[] listFiles(FileFilter filter);

	public File[] listFiles(FilenameFilter nameFilter);

	public File toFile();

	public int compareTo(eFile another);

	public String getReadableFilename();

}
