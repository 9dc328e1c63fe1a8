package com.mitabex.ebookengine.eventbus;

/**
 * This event will notify, that last track in the entire audio book was played.
 *
 */
public class LastAudioFinishedEvent {
}
