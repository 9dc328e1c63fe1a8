package com.mitabex.ebookengine.eventbus;

/**
 * Call Bus mechanism to update History list from application behalf  
 *
 */
public class UpdateHistoryEvent {	
}
