/*
 * Walks a directory tree with commons-io DirectoryWalker at unlimited depth, with depth -1. The
 * filter accepts any directory, so the walk can descend, and any file matching the wildcard
 * pattern or patterns, ignoring case. handleFile collects each file that passes, and search wraps
 * the collected files as eFile objects through FileFactory.
 */
package com.mitabex.ebookengine.utils;

import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class SearchDirectoryWalker extends DirectoryWalker<File> {

  public SearchDirectoryWalker(String m5value) {
    super(FileFilterUtils.or(FileFilterUtils.directoryFileFilter(), new WildcardFileFilter(String.format("", m5value), IOCase.INSENSITIVE)), -1);
  }

  public SearchDirectoryWalker(String[] m5values) {
    super(FileFilterUtils.or(FileFilterUtils.directoryFileFilter(), new WildcardFileFilter(m5values, IOCase.INSENSITIVE)), -1);
  }

  @Override
  protected void handleFile(File file, int level, Collection<File> results) {
      // DirectoryWalker calls this only for files, so directories never appear in the results.
      results.add(file);
  }

  public ArrayList<eFile> search(String path) {
    ArrayList<File> filesList = new ArrayList<File>();
    try {
      walk(new File(path), filesList);
    } catch (IOException e) { }
    ArrayList<eFile> res = new ArrayList<eFile>();
    for (File f : filesList)
      res.add(FileFactory.create(f));
    return res;
  }
}
