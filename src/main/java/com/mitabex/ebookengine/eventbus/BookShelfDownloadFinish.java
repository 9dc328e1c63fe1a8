/*
 * Bus event, carrying no data, signalling that a bookshelf download ended.
 */
package com.mitabex.ebookengine.eventbus;

public class BookShelfDownloadFinish {

  public BookShelfDownloadFinish() {
  }

}
