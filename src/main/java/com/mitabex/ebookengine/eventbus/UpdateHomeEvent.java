package com.mitabex.ebookengine.eventbus;

/**
 * The class which we'll send to notify that we're on the homescreen, and need the progressbar to be shown
 *
 */
public class UpdateHomeEvent {
}
