/*
 * Identifies the source a feed item comes from; the item factory chooses icon and layout from it.
 */
package com.mitabex.ebookengine.online;

public enum FeedType {
    CUSTOM, LIVEJOURNAL, YOUTUBE, FACEBOOK, INSTAGRAM, VK;
}
