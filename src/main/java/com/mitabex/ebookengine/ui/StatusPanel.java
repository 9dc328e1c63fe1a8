/*
 * Connects Otto event-bus messages to the status panel display logic in
 * StatusPanelWithoutProgressMsg. Each handler carries @Subscribe, so the bus picks it out by the
 * event type it takes. Most handlers just pass their event to the parent's method through super.
 * The progress-text handler unwraps an inner event before passing it on. The two installation
 * handlers set the parent's m_statusInstall visibility themselves instead of calling the parent.
 */
package com.mitabex.ebookengine.ui;

import android.view.View;

import com.mitabex.ebookengine.eventbus.ClearStatusTextEvent;
import com.mitabex.ebookengine.eventbus.InstallationFinishedEvent;
import com.mitabex.ebookengine.eventbus.InstallationStartedEvent;
import com.mitabex.ebookengine.eventbus.ShowNetworkIndicator;
import com.mitabex.ebookengine.eventbus.UpdateParsingProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdatePlayerProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusImageEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.mitabex.ebookengine.eventbus.UpdateVolumeEvent;
import com.squareup.otto.Subscribe;

public class StatusPanel extends StatusPanelWithoutProgressMsg {

	/**
	 * Unwraps the nested UpdateStatusTextEvent, so progress text goes through the same parent
	 * handler as plain status text.
	 */
	@Subscribe
	public void onUpdateStatus(UpdateStatusProgressTextEvent event) {
		super.onUpdateStatus(event.getUpdateStatusTextEvent());
	}
	
	@Override
	@Subscribe
	public void onUpdateStatusOptionsVisibilityEvent(UpdateStatusOptionsVisibilityEvent event) {
		super.onUpdateStatusOptionsVisibilityEvent(event);
	}
	
	@Override
	@Subscribe
	public void onUpdateStatus(UpdateStatusTextEvent event) {
		super.onUpdateStatus(event);
	}
	
	@Override
	@Subscribe
	public void onUpdateStatus(UpdateStatusProgressEvent event) {
		super.onUpdateStatus(event);
	}	
	
	@Override
	@Subscribe
	public void onUpdateStatus(UpdateParsingProgressEvent event) {
		super.onUpdateStatus(event);
	}
	
	@Override
	@Subscribe
	public void onUpdateStatus(UpdateStatusImageEvent event) {
		super.onUpdateStatus(event);
	}
	
	@Override
	@Subscribe
	public void onUpdatePlayerProgressEvent(UpdatePlayerProgressEvent event) {
		super.onUpdatePlayerProgressEvent(event);
	}
	
	@Override
	@Subscribe
	public void onUpdateVolumeEvent(UpdateVolumeEvent event) {
		super.onUpdateVolumeEvent(event);
	}
	
	/**
	 * The onUpdateStatus overloads all share one name, and the bus picks among them by parameter
	 * type; a clear event lands here.
	 */
	@Override
	@Subscribe
	public void onUpdateStatus(ClearStatusTextEvent event) {
		super.onUpdateStatus(event);
	}
	
	@Override
	@Subscribe
	public void onShowNetworkIndicator(ShowNetworkIndicator event) {
		super.onShowNetworkIndicator(event);
	}

	/**
	 * Shows the install indicator while an installation runs; m_statusInstall belongs to the
	 * parent class.
	 */
	@Subscribe
	@Override
	public void onInstallationStarted(InstallationStartedEvent installationStarted) {
		m_statusInstall.setVisibility(View.VISIBLE);
	}
	
	/**
	 * This overload shares the started handler's name but takes the finished event. It hides the
	 * indicator with GONE, which also frees its layout space.
	 */
	@Subscribe
	@Override
	public void onInstallationStarted(InstallationFinishedEvent installationFinished) {
		m_statusInstall.setVisibility(View.GONE);
	}	

}
