package com.mitabex.ebookengine.eventbus;

/**
 * Call Bus mechanism to update bookmarks screen from application behalf  
 *
 */
public class UpdateBookmarksEvent {
}
