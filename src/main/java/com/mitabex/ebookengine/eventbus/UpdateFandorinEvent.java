package com.mitabex.ebookengine.eventbus;

/**
 * Call Bus mechanism to update fandorin screen from application behalf  
 *
 */
public class UpdateFandorinEvent {
}
