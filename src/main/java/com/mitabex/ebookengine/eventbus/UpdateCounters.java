package com.mitabex.ebookengine.eventbus;

/**
 * Updates counters for the application like history list size, filemanager list size, bookmark list size
 * audio book size
 */
public class UpdateCounters {

  /**
   * Carries no values; subscribers recompute the counters themselves.
   */
  public UpdateCounters() {}

}
