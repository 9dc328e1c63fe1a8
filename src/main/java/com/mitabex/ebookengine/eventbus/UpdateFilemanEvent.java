package com.mitabex.ebookengine.eventbus;

/**
 * Call Bus mechanism to update filemanager screen from application behalf  
 *
 */
public class UpdateFilemanEvent {	
}
