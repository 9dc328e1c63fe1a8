/*
 * A fragment that shows a status bar. Its central frame switches between a text view, a progress
 * widget and an image, depending on which event-bus message arrives. Around the frame sit icons
 * for volume, the options menu, installation and a spinning network indicator. The fragment is
 * registered on the bus only between onResume and onPause, so handlers run only while it is
 * resumed. They rely on the views that onCreateView looked up. m_statusViewId records which layout
 * fills the frame, so repeated events of one kind reuse the child instead of inflating a new one.
 * Colours and icons follow the night mode of a hosting EBReader.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.AudioPlayerActivity;
import com.mitabex.ebookengine.EBReader;
import com.mitabex.ebookengine.HomeActivity;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ClearStatusTextEvent;
import com.mitabex.ebookengine.eventbus.InstallationFinishedEvent;
import com.mitabex.ebookengine.eventbus.InstallationStartedEvent;
import com.mitabex.ebookengine.eventbus.MoveProgressEvent;
import com.mitabex.ebookengine.eventbus.ShowNetworkIndicator;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateParsingProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdatePlayerProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusImageEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.mitabex.ebookengine.eventbus.UpdateVolumeEvent;
import com.mitabex.ebookengine.utils.FontManager;
import com.squareup.otto.Subscribe;

public class StatusPanelWithoutProgressMsg extends Fragment {
	private ImageView m_statusVolume;
	private ImageView m_statusOptions;
	private FrameLayout m_statusViewFrame;
	protected ImageView m_statusInstall;
	/**
	 * Layout resource id of the child now in the frame; 0 means nothing has been inflated into it
	 * yet.
	 */
	private int m_statusViewId = 0;//View ID показанный в данный моммент 
	/**
	 * Static, so every instance of this fragment shares one animation; stopAnimation drops it and
	 * the next start builds a fresh one.
	 */
	private static Animation mAnim = null;
	private ImageView m_statusNetworkIndicator;

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause so the bus never calls into a paused fragment.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(TheApp.RM().get_layout_status_panel(), null);
		m_statusViewFrame = (FrameLayout) v.findViewById(TheApp.RM().get_id_status_view_frame());
		// A newly created frame is empty, so the id is reset to make the first status event
		// inflate its child.
		m_statusViewId = 0;
		m_statusVolume = (ImageView) v.findViewById(TheApp.RM().get_id_status_volume());
		m_statusOptions = (ImageView) v.findViewById(TheApp.RM().get_id_status_options());
		m_statusInstall = (ImageView) v.findViewById(TheApp.RM().get_id_status_installation());
		m_statusNetworkIndicator = (ImageView) v.findViewById(TheApp.RM().get_id_status_network_indicator());
		m_statusVolume.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The volume icon opens the player from any activity except the player itself.
				if(!(getActivity() instanceof AudioPlayerActivity))
				{
					EntityMan.launchPlayer(getActivity());
				}
			}
		});

		m_statusOptions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					// A HomeActivity host passes its current item; any other host passes -1. A
					// RuntimeException raised while posting is only printed, so the click does not
					// propagate it.
					BusProvider.getInstance().post((getActivity() instanceof HomeActivity)?new ShowOptionsMenuEvent(((HomeActivity) getActivity()).getCurrentItem()):new ShowOptionsMenuEvent(-1));
				} catch (final RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
		return v;
	}

	// Меняем resource у всех статусбаров в зависимости от текущей темы
	private void commonUpdate() {
		// Picks the night or day options icon. Most handlers call this first so the icon tracks
		// the current theme.
		if (getNightMode())
			m_statusOptions.setImageResource(TheApp.RM().get_drawable_status_options_night());
		else
			m_statusOptions.setImageResource(TheApp.RM().get_drawable_status_options());
	}

	@Subscribe
	public void onUpdateStatusOptionsVisibilityEvent(final UpdateStatusOptionsVisibilityEvent event) {
		commonUpdate();
		// GONE also frees the icon's space in the layout.
		m_statusOptions.setVisibility(event.isVisible() ? View.VISIBLE : View.GONE);
	}

	@Subscribe
	public void onUpdateStatus(final UpdateStatusTextEvent evt) {
		commonUpdate();
		TextView status;
		// A text child is inflated only when the frame holds some other layout; otherwise the
		// existing one is found again by the shared status-view id set below.
		if (m_statusViewId != TheApp.RM().get_layout_status_text_view()) {
			final LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			status = (TextView) li.inflate(TheApp.RM().get_layout_status_text_view(), null);
			status.setId(TheApp.RM().get_id_status_view());
			status.setTypeface(FontManager.getFont(FontManager.FontFlavour.BOLD));
			// Clearing first keeps exactly one child in the frame.
			m_statusViewFrame.removeAllViews();
			m_statusViewFrame.addView(status);

			m_statusViewId = TheApp.RM().get_layout_status_text_view();
		} else
			status = (TextView) m_statusViewFrame.findViewById(TheApp.RM().get_id_status_view());

		if (getNightMode()) {
			status.setTextColor(Color.WHITE);
		} else {
			status.setTextColor(getResources().getColor(TheApp.RM().get_color_main_color()));
		}

		status.setText(evt.getText());
	}

	@Subscribe
	public void onUpdateStatus(final UpdateStatusProgressEvent event) {
		commonUpdate();
		// The null check comes after commonUpdate, so the options icon is still refreshed for a
		// null event.
		if (event == null)
			return;
		// The parsing-progress handler uses the same layout id, so switching between the two
		// progress event types reuses one widget.
		if (m_statusViewId != TheApp.RM().get_layout_status_progress_view()) {
			final LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final RelativeLayout statProgW = (RelativeLayout) li.inflate(TheApp.RM().get_layout_status_progress_view(), null);
			statProgW.setId(TheApp.RM().get_id_status_view());
			statProgW.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					// The touch X is turned into a fraction of the width: width 200, x 99 gives
					// (99 + 1) / 200 = 0.5. Returning false leaves the touch unconsumed.
					BusProvider.post(new MoveProgressEvent((event.getX() + 1) / v.getWidth()));
					return false;
				}
			});
			m_statusViewFrame.removeAllViews();
			m_statusViewFrame.addView(statProgW);

			//Отредактировать отступы в StatusProgressWidget
			final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) statProgW.getLayoutParams();
			// Margins in LayoutParams are raw pixels.
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			statProgW.setLayoutParams(layoutParams);
			m_statusViewId = TheApp.RM().get_layout_status_progress_view();
		}

		// The descendants are looked up, and fonts and colours reapplied, on every event, because
		// the night mode may have changed since the widget was inflated.
		final TextView progressDesc1 = (TextView) m_statusViewFrame.findViewById(TheApp.RM().get_id_progress_description1());
		final TextView progressDesc2 = (TextView) m_statusViewFrame.findViewById(TheApp.RM().get_id_progress_description2());
		final ProgressWidget progressW = (ProgressWidget) m_statusViewFrame.findViewById(TheApp.RM().get_id_progress());
		final Typeface tf = FontManager.getFont(FontManager.FontFlavour.BOLD);
		progressDesc1.setTypeface(tf);
		progressDesc2.setTypeface(tf);
		if (getNightMode()) {
			progressDesc1.setTextColor(Color.WHITE);
			progressDesc2.setTextColor(Color.WHITE);
			progressW.setNightMode(true);
		} else {
			progressDesc1.setTextColor(getResources().getColor(TheApp.RM().get_color_main_color()));
			progressDesc2.setTextColor(getResources().getColor(TheApp.RM().get_color_main_color()));
			progressW.setNightMode(false);
		}
		// The event fills in the widget's values itself; the two description lines follow.
		event.setupProgress(progressW);
		progressDesc1.setText(event.getDescription1());
		progressDesc2.setText(event.getDescription2());
	}

	@Subscribe
	public void onUpdateStatus(final UpdateParsingProgressEvent event) {
		commonUpdate();
		if (event == null)
			return;
		// Mirrors the status-progress handler above, step for step, for parsing events.
		if (m_statusViewId != TheApp.RM().get_layout_status_progress_view()) {
			final LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final RelativeLayout statProgW = (RelativeLayout) li.inflate(TheApp.RM().get_layout_status_progress_view(), null);
			statProgW.setId(TheApp.RM().get_id_status_view());
			statProgW.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					BusProvider.post(new MoveProgressEvent((event.getX() + 1) / v.getWidth()));
					return false;
				}
			});
			m_statusViewFrame.removeAllViews();
			m_statusViewFrame.addView(statProgW);
			//Отредактировать отступы в StatusProgressWidget
			final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) statProgW.getLayoutParams();
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			statProgW.setLayoutParams(layoutParams);
			m_statusViewId = TheApp.RM().get_layout_status_progress_view();
		}

		final TextView progressDesc1 = (TextView) m_statusViewFrame.findViewById(TheApp.RM().get_id_progress_description1());
		final TextView progressDesc2 = (TextView) m_statusViewFrame.findViewById(TheApp.RM().get_id_progress_description2());
		final ProgressWidget progressW = (ProgressWidget) m_statusViewFrame.findViewById(TheApp.RM().get_id_progress());
		final Typeface tf = FontManager.getFont(FontManager.FontFlavour.BOLD);
		progressDesc1.setTypeface(tf);
		progressDesc2.setTypeface(tf);

		if (getNightMode()) {
			progressDesc1.setTextColor(Color.WHITE);
			progressDesc2.setTextColor(Color.WHITE);
			progressW.setNightMode(true);
		} else {
			progressDesc1.setTextColor(getResources().getColor(TheApp.RM().get_color_main_color()));
			progressDesc2.setTextColor(getResources().getColor(TheApp.RM().get_color_main_color()));
			progressW.setNightMode(false);
		}
		event.setupProgress(progressW);
		progressDesc1.setText(event.getDescription1());
		progressDesc2.setText(event.getDescription2());
	}

	@Subscribe
	public void onUpdateStatus(final UpdateStatusImageEvent evt) {
		commonUpdate();
		ImageView imgStatus;
		if (m_statusViewId != TheApp.RM().get_layout_status_image_view()) {
			final LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imgStatus = (ImageView) li.inflate(TheApp.RM().get_layout_status_image_view(), null);
			imgStatus.setId(TheApp.RM().get_id_status_view());
			m_statusViewFrame.removeAllViews();
			m_statusViewFrame.addView(imgStatus);

			// Gravity comes from the event only when the image child is first inflated; later
			// image events keep that placement.
			imgStatus.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, evt.getGravity()));
			m_statusViewId = TheApp.RM().get_layout_status_image_view();
		} else
			imgStatus = (ImageView) m_statusViewFrame.findViewById(TheApp.RM().get_id_status_view());

		imgStatus.setImageBitmap(evt.getImageBitmap());
	}

	@Subscribe
	public void onUpdatePlayerProgressEvent(final UpdatePlayerProgressEvent event) {
		commonUpdate();
		// The volume icon shows only while AudioPlayer reports that it is playing.
		if (AudioPlayer.isPlaying())
			m_statusVolume.setVisibility(View.VISIBLE);
		else
			m_statusVolume.setVisibility(View.GONE);
	}

	@Subscribe
	public void onUpdateVolumeEvent(final UpdateVolumeEvent event) {
		commonUpdate();
		// Eight drawables, indices 0 to 7; index 0 is used only for zero volume.
		final int[] rscVolume = { TheApp.RM().get_drawable_volume0(), TheApp.RM().get_drawable_volume1(), TheApp.RM().get_drawable_volume2(),
				TheApp.RM().get_drawable_volume3(), TheApp.RM().get_drawable_volume4(), TheApp.RM().get_drawable_volume5(),
				TheApp.RM().get_drawable_volume6(), TheApp.RM().get_drawable_volume7() };
		final int[] rscVolumeNight = { TheApp.RM().get_drawable_volume0_night(), TheApp.RM().get_drawable_volume1_night(),
				TheApp.RM().get_drawable_volume2_night(), TheApp.RM().get_drawable_volume3_night(), TheApp.RM().get_drawable_volume4_night(),
				TheApp.RM().get_drawable_volume5_night(), TheApp.RM().get_drawable_volume6_night(), TheApp.RM().get_drawable_volume7_night() };
		final int maxSteps = rscVolume.length - 1;
		int step = 0;
		final int currentVolume = event.getCurrentVolume();
		final int maxVolume = event.getMaxVolume();
		// Example: volume 5 of 15 gives round(7 × 5 / 15) = round(2.33) = 2. Volume 1 of 100
		// rounds to 0 but is clamped to 1, so any sound shows a level. Values above the maximum
		// clamp to 7. A maximum of 0 with a positive volume divides to infinity, which Math.round
		// turns into Integer.MAX_VALUE, and that is also clamped to 7.
		if (currentVolume > 0)
			step = Math.max(1, Math.min(Math.round(maxSteps * 1.0f * currentVolume / maxVolume), maxSteps));
		if (getNightMode())
			m_statusVolume.setImageDrawable(getResources().getDrawable(rscVolumeNight[step]));
		else
			m_statusVolume.setImageDrawable(getResources().getDrawable(rscVolume[step]));

	}

	@Subscribe
	public void onUpdateStatus(final ClearStatusTextEvent evt) {
		// Clearing reuses the text handler with empty text, so it also swaps the frame back to a
		// text child if another one was showing.
		onUpdateStatus(new UpdateStatusTextEvent(""));
	}

	@Subscribe
	public void onShowNetworkIndicator(ShowNetworkIndicator event) {
		// The indicator is shown before its animation starts and hidden after the animation is
		// cleared.
		if (event.isShow()) {
			m_statusNetworkIndicator.setVisibility(View.VISIBLE);
			startAnimation(m_statusNetworkIndicator);
		} else {
			stopAnimation(m_statusNetworkIndicator);
			m_statusNetworkIndicator.setVisibility(View.GONE);
		}
	}

	private void startAnimation(View v) {
		// Built lazily: one full turn about the view's centre each second, repeated indefinitely.
		if (mAnim == null) {
			mAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mAnim.setDuration(1000);
			mAnim.setRepeatCount(Animation.INFINITE);
		}
		v.startAnimation(mAnim);

	}

	private void stopAnimation(View v) {
		v.clearAnimation();
		// Because mAnim is static, this drops the animation shared by all instances.
		mAnim = null;
	}

	@Subscribe
	public void onInstallationStarted(InstallationStartedEvent event) {
		// The installation icon is visible from the started event until the finished event.
		m_statusInstall.setVisibility(View.VISIBLE);
	}

	@Subscribe
	public void onInstallationStarted(InstallationFinishedEvent event) {
		// Handles the finished event and hides the installation icon.
		m_statusInstall.setVisibility(View.GONE);
	}

	private boolean getNightMode() {
		// Only an EBReader host supplies a night mode. Any other host, or a detached fragment
		// whose getActivity is null, yields day colours.
		if (getActivity() instanceof EBReader)
			return ((EBReader) getActivity()).getNightMode();
		else
			return false;
	}

}
