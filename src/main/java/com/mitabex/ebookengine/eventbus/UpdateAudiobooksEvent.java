package com.mitabex.ebookengine.eventbus;

/**
 * Call Bus mechanism to update audiobooks screen from application behalf  
 *
 */
public class UpdateAudiobooksEvent {	
}
