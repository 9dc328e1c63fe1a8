/*
 * Keeps the playback state of one audio file or stream: metadata, cover, duration, current
 * position and bookmarks. Each instance persists itself by Java serialization to a file in the
 * book's private directory. loadOrCreate restores the stored object or builds a fresh one. update
 * fills in metadata and notifies the observer. addBookmark and the bookmark edits write the object
 * back at once through store. One static lock guards every load and store, and equality, hashing
 * and ordering come from the wrapped eFile alone.
 */
package com.mitabex.ebookengine.audio;

import android.annotation.SuppressLint;
import android.util.Log;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class AudioFile implements Serializable, Comparable<AudioFile> {
  /**
   * Called at the end of update, after the metadata fields have been replaced.
   */
  public static interface IInfoUpdateObserver {
    public void onAudioFileInfoUpdated(AudioFile af);
  }
  
  private static final String LOG_TAG = "AudioFile";
  /**
   * This lock is shared by all instances, so a load never reads a file while any store is writing
   * one.
   */
  private static final Object SERIALIZATION_LOCK = new Object();
  private static final long serialVersionUID = 1L;
  private String m_title;
  private String m_cover_uri;
  private int m_cover_resId;
  /**
   * Stays at 1000 until metadata or countDuration supplies a real value. countDuration treats
   * exactly 1000 as "no duration known yet".
   */
  private long m_duration = 1000L; //in milliseconds
  private long m_curPos;
  private String m_author;
  private String m_chapter;
  /**
   * Bookmarks added by addBookmark get an empty name. Several bookmarks may share the same name
   * and position.
   */
  private List<Pair<String, Long>> m_bookmarks = new ArrayList<>(); //bookmark name(optional) - pos in ms
  private final eFile m_file;
  /**
   * Transient, so the observer is not serialized. A loaded instance has no observer until
   * setInfoUpdateObserver is called.
   */
  private transient IInfoUpdateObserver m_updateObserver;
  private static final String[] s_knownExt = new String[] {
          "mp3"
  };
  
  private AudioFile(eFile file) {
    m_file = file;
  }
  
  public static boolean isKnown(String filename) {
    // The name is lowercased first, so "MP3" matches. Anything FileFactory reports as a stream
    // counts as known whatever its extension.
    return FilenameUtils.isExtension(filename.toLowerCase(), s_knownExt) || FileFactory.isStream(filename);
  }
  
  public boolean isStream() {
    return m_file.isStream();
  }
  
  /**
   * Returns true if the underlying file is a disk file, false otherwise
   * @return
   */
  public boolean isDiskFile() {
    return m_file.isDiskFile();
  }

  public void setTitle(String m_title) {
    this.m_title = m_title;
  }
  
  public void setCoverUri(String uri) {
    m_cover_uri = uri;
  }
  
  public String getCoverUri() {
    return m_cover_uri;
  }
  
  public void setCoverResId(int cover_resId) {
    m_cover_resId = cover_resId;
  }
  
  public int getCoverResId() {
    return m_cover_resId;
  }
  
  /**
   * Not transient, so a set stream URL is saved and restored along with the other fields.
   */
  private String mStreamUrl;
  public void setStreamUrl(String streamUrl) {
    mStreamUrl = streamUrl;
  }
  public boolean hasStreamUrl() {
    return mStreamUrl != null;
  }
  public String getStreamUrl() {
    // Falls back to the file path, so callers always get something to hand to a player.
    return mStreamUrl != null ? mStreamUrl : getAbsolutePath();
  }
  
  public void setInfoUpdateObserver(IInfoUpdateObserver observer) {
    m_updateObserver = observer;
  }
  
  @SuppressLint("DefaultLocale")
  public static String durationStringFromSeconds(long secondsDur) {
    long hours, minutes, seconds;
    hours = secondsDur / 3600;
    minutes = (secondsDur % 3600) / 60;
    seconds = secondsDur % 60;
    return String.format("%d:%02d:%02d", hours, minutes, seconds);
  }
  
  /**
   * Returns null when no serialized file exists or when reading or deserializing fails, which
   * makes loadOrCreate build a fresh instance.
   */
  private static AudioFile load(eFile file) {
    ObjectInputStream ois = null;
    AudioFile af = null;
    synchronized (SERIALIZATION_LOCK) {
      try{
        File in = getSerializedFile(file);
        if (!in.exists()) {
          return null;
        } else {
          ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(in)));
        }
        af = (AudioFile) ois.readObject();
      } catch (IllegalArgumentException e) {  
        e.printStackTrace();
        af = null;
      } catch (IOException e) {
        Log_debug.d(LOG_TAG, "AudioFile.load()", e);
        e.printStackTrace();
        af = null;
      } catch (ClassNotFoundException e) {
        Log_debug.d(LOG_TAG, "AudioFile.load()", e);
        e.printStackTrace();
        af = null;
      } finally {
        if (ois != null) try {
          ois.close();
        } catch (IOException e) {
        }
      }
    }
    return af;
  }
  
  private static File getSerializedFile(eFile file) {
    // The storage location depends only on the file's absolute path, so equal paths share one
    // stored record.
    File privateBookDir = EntityMan.getBookPrivateDir(file.getAbsolutePath());
    return new File(privateBookDir, EntityMan.getBookDBFilename());
  }
  
  protected static AudioFile loadOrCreate(String filePath) {
    return loadOrCreate(FileFactory.create(filePath));
  }
  
  protected static AudioFile loadOrCreate(eFile file) {
    Log_debug.d(LOG_TAG, "loadOrCreate() -> " + file.getAbsolutePath());
    AudioFile af = load(file);
    if (af == null) {
      af = new AudioFile(file);
      Log_debug.d(LOG_TAG, "loadOrCreate() -> CREATED!");
    } else {
      Log_debug.d(LOG_TAG, "loadOrCreate() -> LOADED!");
    }
    return af;
  }
  
  /**
   * Matches by name and position taken from the HistoryItem, removes only the first match and
   * stores. Breaking right after the removal stops the loop from continuing over the changed list.
   * When nothing matches, nothing is removed or stored.
   */
  void deleteBookmark(HistoryItem bookmark) {
    Pair<String, Long> pair = new Pair<String, Long>(bookmark.getName(), 
                                                     Long.valueOf(bookmark.getCurrentPos()));
    for (Pair<String, Long> bm : m_bookmarks) {
      if (bm.equals(pair)) {
        m_bookmarks.remove(bm);
        store();
        break;
      }
    }
  }
  
  void renameBookmark(HistoryItem bookmark, String newName) {
    Pair<String, Long> pair = new Pair<String, Long>(bookmark.getName(), 
                                                     Long.valueOf(bookmark.getCurrentPos()));
    for (Pair<String, Long> bm : m_bookmarks) {
      if (bm.equals(pair)) {
        m_bookmarks.remove(bm);
        // The renamed bookmark keeps its millisecond position but is appended at the end, so its
        // place in the list changes.
        m_bookmarks.add(new Pair<String, Long>(newName, bm.second));
        store();
        break;
      }
    }
  }
  
  /**
   * Author, title and chapter are overwritten with whatever info holds for those keys, and the
   * getters turn null into "". Duration changes only when "overall_pos" is present, and a
   * non-numeric value makes parseLong throw NumberFormatException. Nothing is stored here.
   */
  void update(ItemData info) {
    if (info == null)
      return;
    m_author = info.get("book_author1");
    m_title = info.get("book_title");
    m_chapter = info.get("book_chapter");
    if (info.containsKey("overall_pos")) {
      m_duration = Long.parseLong(info.get("overall_pos"));
    }
    if (m_updateObserver != null) {
      m_updateObserver.onAudioFileInfoUpdated(this);
    }
  }
  
  
  /**
   * Numbers are written as decimal strings. Each bookmark becomes a HistoryItem with id 1 and the
   * current duration, and all of them are flattened into the single "bookmark" entry.
   */
  public ItemData getFileInfo() {
    ItemData info = new ItemData();
    info.put("filename", getAbsolutePath());
    info.put("overall_pos", "" + getDuration());
    info.put("current_pos", "" + getCurrentPos());
    info.put("book_author", getAuthor());
    info.put("book_title", getTitle());
    info.put("book_chapter", getChapter());
    info.put("config_id", "1");
    
    HistoryItem[] bookmarksArr = new HistoryItem[m_bookmarks.size()];
    for (int i = 0, s = m_bookmarks.size(); i < s; i++) {
      Pair<String, Long> bookmark = m_bookmarks.get(i); 
      HistoryItem bItem = new HistoryItem();
      bItem.setId(1L);
      bItem.setFilename(getFile().getAbsolutePath());
      bItem.setName(bookmark.first);
      // Positions are narrowed to int, so millisecond values above Integer.MAX_VALUE (about 24.8
      // days) would wrap.
      bItem.setCurrentPos(bookmark.second.intValue());
      bItem.setOverallPos((int) getDuration());
      bookmarksArr[i] = bItem;
    }
    info.put("bookmark", HistoryItem.flatten(bookmarksArr));
    return info;
  }
  
  public boolean isStored() {
    return getSerializedFile(getFile()).exists();
  }
  
  public eFile getFile() {
    return m_file;
  }
  
  public String getAbsolutePath() {
    return m_file.getAbsolutePath();
  }
  
  /**
   * position is to be in [0, durationMs)
   * @param curPos
   */
  public void setCurrentPos(long curPos) {
    // Example with duration 1000: 1500 becomes 999 and -5 becomes 0. With duration 0, min gives -1
    // and max then lifts it to 0.
    m_curPos = Math.max(0L, Math.min(curPos, getDuration() - 1));
  }
  
  public long getCurrentPos() {
    return m_curPos;
  }
  
  /**
   * Adds an unnamed bookmark at the current position and saves straight away.
   */
  public void addBookmark() {
    m_bookmarks.add(new Pair<String, Long>("", Long.valueOf(getCurrentPos())));
    store();
  }
  
  public List<Pair<String, Long>> getBookmarks() {
    // Returns the live list, so changes made through it are not saved until store is called.
    return m_bookmarks;
  }
  
  public long getDuration() {
    return m_duration;
  }
  
  public void setDuration(long duration) {
    m_duration = duration;
  }
  
  /**
   * Probes the duration only when a stream URL is set and the duration is still the 1000 default.
   * For players other than ExoPlayer, the duration is read right after prepare. For ExoPlayer it
   * is read in the prepared listener, which then releases the player. Any failure leaves the
   * duration unchanged, and the result is not stored.
   */
  public void countDuration() {
	 Log.e("AudioFile", "countDuration mStreamUrl="+mStreamUrl);
	  
	 if (hasStreamUrl() && m_duration == 1000) {
		 IMediaPlayer mp = AudioPlayer.createMediaPlayer(mStreamUrl);
		 boolean awaitingPrepared = false;
	      try {
	        mp.setDataSource(mStreamUrl);
	        if (AudioPlayer.isExoPlayer(mStreamUrl)) {
	        	mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(IMediaPlayer mp) {
						m_duration = mp.getDuration();
			            mp.release();
					}
				});
	        }
	        mp.prepare();
	        if (AudioPlayer.isExoPlayer(mStreamUrl)) {
	        	// Marks that release is left to the prepared listener, so the finally block must
	        	// not release this player.
	        	awaitingPrepared = true;
	        } else {
	            m_duration = mp.getDuration();
	        }
	      } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	      } catch (SecurityException e) {
	        e.printStackTrace();
	      } catch (IllegalStateException e) {
	        e.printStackTrace();
	      } catch (IOException e) {
	        e.printStackTrace();
	      } finally {
	    	  // a successfully prepared ExoPlayer instance releases itself in its listener
	    	  if (!awaitingPrepared) {
	    		  mp.release();
	    	  }
	      }
	 }
	 Log.e("AudioFile", "countDuration m_duration="+m_duration);
  }
  
  public String getAuthor() {
    return m_author == null ? "" : m_author;
  }
  
  public String getTitle() {
    return m_title == null ? "" : m_title;
  }
  
  public String getReadableFilename() {
    return m_file.getReadableFilename();
  }
  
  public String getChapter() {
    return m_chapter == null ? "" : m_chapter;
  }
  
  /**
   * Creates missing parent directories and then overwrites the stored file with this whole object.
   * A failure is only logged, leaving the previous file or none.
   */
  public void store() {
    synchronized (SERIALIZATION_LOCK) {
      File out = getSerializedFile(m_file);
      out.getParentFile().mkdirs(); //just in case
      ObjectOutputStream oos = null;
      try{
        oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(out)));
        oos.writeObject(this);
      } catch (IOException e) {
        Log.e(LOG_TAG, "AudioFile.store() failed", e);
      } finally {
        if (oos != null) try {
          oos.close();
        } catch (IOException e) {
        }
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof AudioFile) {
      // Two instances for the same file are equal even if their positions or bookmarks differ.
      return m_file.equals(((AudioFile)o).getFile());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return m_file.hashCode();
  }

  @Override
  public int compareTo(AudioFile af) {
    return m_file.compareTo(af.getFile());
  }

}
