/*
 * Hands out one cached AudioFile per absolute path, held through soft references so the garbage
 * collector may reclaim them. A missing or reclaimed entry is rebuilt through loadOrCreate, and
 * for disk files its metadata is filled from extraction. The singleton listens on the event bus to
 * refresh cached instances when metadata arrives or history is cleared.
 */
package com.mitabex.ebookengine.audio;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.HistoryCleanedUpEvent;
import com.mitabex.ebookengine.eventbus.MetaInfoReadyEvent;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.Assertion;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AudioFileFactory {
  
  private static final int MAX_AUDIO_FILES_CACHE = 50;
  /**
   * Keyed by absolute path. Entries whose referent was cleared stay in the map until create
   * replaces them.
   */
  private HashMap<String, SoftReference<AudioFile>> m_afiles = new HashMap<String, SoftReference<AudioFile>>();
  private static AudioFileFactory s_instance;
  private AudioFileFactory() {
    
  }
  
  /**
   * Bus registration is posted to the main thread instead of done inline, so the instance receives
   * events only after that runnable has run.
   */
  public static AudioFileFactory getInstance() {
    if (s_instance == null) {
      s_instance = new AudioFileFactory();
      TheApp.mainThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          BusProvider.register(s_instance);
        }
      });
    }
    return s_instance;
  }
  
  public ItemData getFileInfo(eFile file) {
    return create(file).getFileInfo();
  }
  
  public AudioFile create(String filePath) {
    return create(FileFactory.create(filePath)); 
  }
  
  public AudioFile create(File file) {
    return create(FileFactory.create(file));
  }
  
  public AudioFile create(eFile file) {
    String filePath = file.getAbsolutePath();
    // A path that AudioFile.isKnown rejects fails this check before any caching happens.
    Assertion.check(AudioFile.isKnown(filePath), "'" + filePath + "' is not an audio file");
    SoftReference<AudioFile> afRef = m_afiles.get(filePath);
    AudioFile af = afRef == null ? null : afRef.get();
    if (af == null) {
      af = AudioFile.loadOrCreate(file);
      m_afiles.put(filePath, new SoftReference<AudioFile>(af));
      if (file.isDiskFile()) {
        // Extraction runs only when an instance is first built or rebuilt after reclaim, never on
        // a cache hit. Streams skip it.
        EntityInfoExtractor eie = new EntityInfoExtractor(file, EntityInfoExtractor.WhatInfo.META_NO_FULL_COVER);
        af.update(eie.extract());
      }
    }
    return af;
  }
  
  @Subscribe
  public void onMetaInfoReady(MetaInfoReadyEvent event) {
    // Only instances still cached are updated. An uncached file picks up its metadata on its next
    // create instead.
    SoftReference<AudioFile> afRef = m_afiles.get(event.getFilename());
    AudioFile af = afRef == null ? null : afRef.get();
    if (af != null) {
      af.update(event.getInfo());
    }
  }
  
  @Subscribe
  public void onHistoryCleanedUpEvent(HistoryCleanedUpEvent event) {
    SoftReference<AudioFile> afRef = m_afiles.get(event.getFilename());
    AudioFile af = afRef == null ? null : afRef.get();
    if (af != null) {
      // Resets the position to 0 in memory only. This handler does not save the change.
      af.setCurrentPos(0L);
    } 
  }
}
