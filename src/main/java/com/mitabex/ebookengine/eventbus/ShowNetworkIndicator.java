/*
 * Bus event saying whether the network indicator should be shown or hidden.
 */
package com.mitabex.ebookengine.eventbus;

public class ShowNetworkIndicator {

  private boolean isShow;
  
  public ShowNetworkIndicator (boolean show) {
    isShow = show;
  }

  public boolean isShow() {
    return isShow;
  }
  
}
