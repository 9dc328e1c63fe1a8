package com.mitabex.ebookengine.eventbus;

/**
 * This event is sent when we need to clear status bar text.
 * 
 */
public class ClearStatusTextEvent {
}
