/*
 * Wraps an audio book's directory. Both purchase checks return false here, and the directory is
 * reachable only from this package or from subclasses.
 */
package com.mitabex.ebookengine.audio;

import java.io.File;

public class AudioBook {
  private static final long serialVersionUID = 1L;
  private File m_bookDir;
  
  protected AudioBook(File bookDir) {
    m_bookDir = bookDir;
  }
  
  protected File getBookDir() {
    return m_bookDir;
  }
  
  public boolean canBeBought() {
    return false;
  }
  
  public boolean isBought() {
    return false;
  }
}
