/*
 * Bus event, carrying no data, signalling that installation has started.
 */
package com.mitabex.ebookengine.eventbus;

public class InstallationStartedEvent {
}
