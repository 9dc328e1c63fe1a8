/*
 * Builds the two-tab settings screen (a general tab and a book-view tab) and keeps each row's
 * description in step with the stored settings. onFinishInflate wires the buttons and tabs, stores
 * the two ButtonPanel references and then calls update(), which refreshes every row. Panel clicks
 * come in through onPanelButtonClicked; each branch changes one setting, then calls the matching
 * update method, which rewrites only that row. Account rows also refresh through the event bus:
 * UpdateAccountSetting events, posted by updateAccountMoney or produced on registration, lead to
 * updateAccount. Subclasses supply toggleAccountAction.
 */
package com.mitabex.ebookengine.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mitabex.ebookengine.BookViewSettings;
import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.IBusComponentHomeScreen;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.eventbus.UpdateAccountSetting;
import com.mitabex.ebookengine.eventbus.UpdateStatusImageEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.litres.LitresAccount;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.CommonDialog;
import com.mitabex.ebookengine.utils.FontDialog;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.PagePropsDialog;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import static com.mitabex.ebookengine.TheApp.RM;

/**
 * Abstract because the account button's behaviour comes from the subclass. Some settings are read
 * and written through the long-lived m_gs and m_bvs fields; others use a fresh GeneralSettings or
 * BookViewSettings created on each call.
 */
public abstract class SettingsView extends ScreenView implements ButtonPanel.IOnPanelButtonClicked, IBusComponentHomeScreen {
	private static final String LOG_TAG = "SettingsView";
	private GeneralSettings m_gs = new GeneralSettings();
	private BookViewSettings m_bvs = new BookViewSettings();
	/**
	 * Protected so subclasses can reach general-tab rows; it stays null until onFinishInflate has
	 * run, so no update method may be called before that.
	 */
	protected ButtonPanel m_gsPanel;
	private ButtonPanel m_bvsPanel;
	private TabHost tabHost;

	private static final String GS_TAB_TAG = "gstab";
	private static final String BVS_TAB_TAG = "bvstab";

	public SettingsView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Resources resources = getResources();
		Typeface boldFont = FontManager.getFont(FontManager.FontFlavour.BOLD);
		Typeface normalFont = FontManager.getFont(FontManager.FontFlavour.NORMAL);

		// Width 0 with weight 1 makes the two tab indicators split the tab bar's width equally;
		// the height comes from the settings_tab_height dimension.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, (int) resources.getDimension(R.dimen.settings_tab_height), 1);
		// The device button is optional: an id of -1 means there is none, and a null lookup is
		// also tolerated. The about and help buttons below are used without a null check.
		if (RM().get_id_button_device() != -1) {
			final View deviceButtonSimple = findViewById(RM().get_id_button_device());
			if (deviceButtonSimple != null) {
				// Opens the devices link from RM() in whatever app handles ACTION_VIEW for that
				// URI.
				deviceButtonSimple.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(RM().getDevicesHref()));
						getContext().startActivity(i);
					}
				});
			}
		}

		View aboutButton = findViewById(RM().get_id_button_about());
		aboutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAboutDialog();
			}
		});

		View helpButton = findViewById(RM().get_id_button_help());
		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Casts the context to Activity, so this view must be inflated inside an Activity.
				EntityMan.launchHelpFile((Activity) getContext());
			}
		});

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// TabHost.setup() must run before tabs are added when the TabHost is found with
		// findViewById rather than hosted by a TabActivity.
		tabHost.setup();
		final TabWidget tabWidget = tabHost.getTabWidget();
		View tabGS = inflate(getContext(), RM().get_layout_tab_left_indicator(), null);
		final ButtonPanel gsPanel = (ButtonPanel) findViewById(RM().get_id_gs_button_panel());
		final AutoResizeTextView gsTabTextView = (AutoResizeTextView) tabGS.findViewById(android.R.id.text1);
		// Both panels report clicks to this view, so one onPanelButtonClicked serves both tabs.
		gsPanel.setOnPanelButtonClickedListener(this);
		tabGS.setLayoutParams(layoutParams);
		gsTabTextView.setTypeface(normalFont);
		gsTabTextView.setText(RM().get_string_tab_general_settings());
		TabHost.TabSpec gsTabSpec = tabHost.newTabSpec("GeneralSettings").setContent(RM().get_id_gs_tab()).setIndicator(tabGS);
		View tabBVS = inflate(getContext(), RM().get_layout_tab_right_indicator(), null);
		final ButtonPanel bvsPanel = (ButtonPanel) findViewById(RM().get_id_bvs_button_panel());
		final AutoResizeTextView bvsTabTextView = (AutoResizeTextView) tabBVS.findViewById(android.R.id.text1);
		bvsPanel.setOnPanelButtonClickedListener(this);
		tabBVS.setLayoutParams(layoutParams);
		bvsTabTextView.setTypeface(normalFont);
		bvsTabTextView.setText(RM().get_string_tab_book_view_settings());
		TabHost.TabSpec bvsTabSpec = tabHost.newTabSpec("BookViewSettings").setContent(RM().get_id_bvs_tab()).setIndicator(tabBVS);
		tabHost.addTab(gsTabSpec);
		tabHost.addTab(bvsTabSpec);

		// Restyles every indicator on each tab change: the current tab's label is bold and its
		// icon is shown; the other labels are set to the normal face, get the setMinTextSize call
		// with both labels and 0.9f, and have their icon hidden.
		TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				for (int i = 0; i < tabWidget.getTabCount(); i++) {
					View view = tabWidget.getChildTabViewAt(i);
					AutoResizeTextView textView = (AutoResizeTextView) view.findViewById(android.R.id.text1);
					View curView = tabHost.getCurrentTabView();
					View iconView = view.findViewById(android.R.id.icon);
					textView.setVisibility(VISIBLE);
					if (curView == view) {
						textView.setTypeface(boldFont, Typeface.BOLD);
						iconView.setVisibility(VISIBLE);
					} else {
						textView.setMinTextSize(new AutoResizeTextView[]{gsTabTextView, bvsTabTextView}, 0.9f);
						textView.setTypeface(normalFont, Typeface.NORMAL);
						iconView.setVisibility(GONE);
					}
				}
			}
		};
		tabHost.setOnTabChangedListener(onTabChangeListener);

		tabHost.setCurrentTabByTag(GS_TAB_TAG);
		// Called directly because the listener is attached after the first tab was added and made
		// current, so without this call the initial indicators would keep their unstyled look.
		onTabChangeListener.onTabChanged(GS_TAB_TAG);
		// The panel fields are assigned before update(), because every update method writes
		// through m_gsPanel or m_bvsPanel.
		m_gsPanel = gsPanel;
		m_bvsPanel = bvsPanel;

		// Fills every row from the stored settings; this includes updateAccountMoney, which starts
		// an account query whenever a login is stored.
		update();
	}

	public int getCurrentTabIndex() {
		return tabHost.getCurrentTab();
	}

	public void setCurrentTabIndex(int tab) {
		tabHost.setCurrentTab(tab);
	}

	/**
	 * Refreshes all rows in a fixed list, bracketed by MemoryUtils.LogLag markers. Each call only
	 * reads settings and writes row text, so the order does not matter.
	 */
	public void update() {
		MemoryUtils.LogLag("SettingsView start");
		updateLang();
		updateCurlSoundOn();
		updateBackgroundInReader();
		updateAutoStandbyMinutes();
		updateTurnOnAction();
		updateFont();
		updatePageProps();
		updateHyphenation();
		updateBukvica();
		updateFullImage();
		updateIsTwoPagesInLandscape();
		updateTapTurnsPage();
		updateCurlAnimation();
		updateAccount();
		updateAccountMoney(null);
		updateUpdateOnlyWifi();
		updateFullScreen();
		updateHistoryMaxCount();
		MemoryUtils.LogLag("SettingsView end");
	}

	@Override
	public boolean onPanelButtonClicked(View v) {
		int id = v.getId();
		if (id == RM().get_id_button_autooff()) showAutoStandbyDialog();
		else if (id == RM().get_id_button_curlsound()) toggleCurlSoundOn();
		else if (id == RM().get_id_button_lang()) toggleLanguage();
		else if (id == RM().get_id_button_background_in_reader()) toggleBackgroungInReader();
		else if (id == RM().get_id_button_turnon_action()) toggleTurnOnAction();
		else if (id == RM().get_id_button_account()) {
			toggleAccountAction();
		} else if (id == RM().get_id_button_font()) showFontDialog();
		else if (id == RM().get_id_button_page_props()) showPagePropsDialog();
		else if (id == RM().get_id_button_hyphen()) toggleHyphenation();
		else if (id == RM().get_id_button_bukvica()) toggleBukvica();
		else if (id == RM().get_id_button_full_image()) toggleFullImage();
		else if (id == RM().get_id_button_is_two_pages_in_landscape())
			toggleIsTwoPagesInLandscape();
		else if (id == RM().get_id_button_update_only_wifi()) toggleUpdateOnlyWifi();
		else if (id == RM().get_id_button_full_screen()) toggleFullScreen();
		else if (id == RM().get_id_button_tap_turns_page()) toggleTapTurnsPage();
		else if (id == RM().get_id_button_animation()) toggleCurlAnimation();
		else if (id == RM().get_id_button_history_max_count()) toggleHistoryMaxCount();

		return false;
	}

	/**
	 * getNextHistoryMaxCount decides the next value in the cycle; the row is then reformatted with
	 * the fmt_entries string.
	 */
	private void toggleHistoryMaxCount() {
		m_gs.setHistoryMaxCount(m_gs.getNextHistoryMaxCount());
		updateHistoryMaxCount();
	}

	private void updateHistoryMaxCount() {
		m_gsPanel.setDescription(RM().get_id_button_history_max_count(), getContext().getString(RM().get_string_fmt_entries(), m_gs.getHistoryMaxCount()));
	}

	private void updateUpdateOnlyWifi() {
		updateUpdateOnlyWifi(new GeneralSettings().getUpdateOnlyWifi());
	}

	private void updateFullScreen() {
		updateFullScreen(new GeneralSettings().getFullScreen());
	}

	private void updateUpdateOnlyWifi(boolean isUpdateOnlyWifi) {
		String value = isUpdateOnlyWifi ?
				getContext().getString(RM().get_string_fmt_on()) :
				getContext().getString(RM().get_string_fmt_off());
		m_gsPanel.setDescription(RM().get_id_button_update_only_wifi(), isUpdateOnlyWifi);
	}

	private void updateFullScreen(boolean isFullScreen) {
		m_gsPanel.setDescription(RM().get_id_button_full_screen(), isFullScreen);
	}

	/**
	 * Reads the stored flag from a fresh GeneralSettings, writes its inverse and passes the new
	 * value straight to the row, without reading it back.
	 */
	private void toggleUpdateOnlyWifi() {
		GeneralSettings generalSettings = new GeneralSettings();
		if (generalSettings.getUpdateOnlyWifi()) {
			generalSettings.setUpdateOnlyWifi(false);
			updateUpdateOnlyWifi(false);
		} else {
			generalSettings.setUpdateOnlyWifi(true);
			updateUpdateOnlyWifi(true);
		}
	}

	private void toggleFullScreen() {
		GeneralSettings generalSettings = new GeneralSettings();
		if (generalSettings.getFullScreen()) {
			generalSettings.setFullScreen(false);
			updateFullScreen(false);
		} else {
			generalSettings.setFullScreen(true);
			updateFullScreen(true);
		}
	}

	/**
	 * Splits the stored minutes into the picker's hour and minute: for example, 90 gives 1 and 30.
	 * The 24-hour view lets the hour go past 12.
	 */
	private void showAutoStandbyDialog() {
		final View content = inflate(getContext(), RM().get_layout_autooff_period_picker(), null);
		final TimePicker tpicker = (TimePicker) content.findViewById(RM().get_id_time_picker());
		final GeneralSettings gs = new GeneralSettings();
		long minutes = gs.getAutoStandbyMinutes();
		int hours = (int) (minutes / 60);
		int mins  = (int) (minutes % 60);
		tpicker.setIs24HourView(true);
		tpicker.setCurrentHour(hours);
		tpicker.setCurrentMinute(mins);
		new CommonDialog(getContext()) {
			@Override
			protected View createContent(Dialog dialog) {
				// Turns the positive button off whenever the picker reads 0:00, so a zero period
				// cannot be confirmed after the user changes the time. The listener only reacts to
				// changes, so the button's state on opening is CommonDialog's own.
				tpicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker timePicker, int i, int i1) {
						boolean isEnabled = (i > 0 || i1 > 0 );
						setPositiveButtonEnabled(isEnabled);
					}
				});

				return content;
			}
		}.setHeaderIcon(RM().get_drawable_autooff_dlg_icon())
		.setTitle(RM().get_string_msg_title_screenoff())
		.setOnPositiveButton(new Runnable() {
			@Override
			public void run() {
					// Rebuilds total minutes as hour * 60 + minute: for example, 2:15 is stored as
					// 135.
					gs.setAutoStandbyMinutes(tpicker.getCurrentHour() * 60 + tpicker.getCurrentMinute());
					updateAutoStandbyMinutes();
			}
		}).show();
	}

	/**
	 * Picks one of three formats: 45 minutes gives hours 0, so the minutes-only format; 120 gives
	 * mins 0, so the hours-only format; 90 gives the combined format. Every format is passed
	 * minutes as the first argument and hours as the second.
	 */
	private void updateAutoStandbyMinutes() {
		long autoStandbyMinutes = m_gs.getAutoStandbyMinutes();
		long hours = autoStandbyMinutes / 60;
		long mins = autoStandbyMinutes % 60;
		int format;
		if (hours == 0) format = RM().get_string_fmt_time_minutes();
		else if (mins == 0) format = RM().get_string_fmt_time_hours();
		else format = RM().get_string_fmt_time_hours_minutes();
		m_gsPanel.setDescription(RM().get_id_button_autooff(), getContext().getString(format, mins, hours));
	}

	private void updateCurlSoundOn() {
		updateCurlSoundOn(new BookViewSettings().getCurlSoundOn());
	}

	private void updateCurlSoundOn(boolean isCurlSoundOn) {
		String value = isCurlSoundOn ?
				getContext().getString(RM().get_string_fmt_on()) :
				getContext().getString(RM().get_string_fmt_off());
		m_bvsPanel.setDescription(RM().get_id_button_curlsound(), isCurlSoundOn);
	}

	/**
	 * Same read-invert-write pattern as the other boolean toggles, on a fresh BookViewSettings.
	 */
	private void toggleCurlSoundOn() {
		BookViewSettings bookViewSettings = new BookViewSettings();
		if (bookViewSettings.getCurlSoundOn()) {
			bookViewSettings.setCurlSoundOn(false);
			updateCurlSoundOn(false);
		} else {
			bookViewSettings.setCurlSoundOn(true);
			updateCurlSoundOn(true);
		}
	}

	private void updateBackgroundInReader() {
		updateBackgroundInReader(new BookViewSettings().getBackgroundInReader());
	}

	private void updateBackgroundInReader(boolean isBackgroundInReader) {
		String value = isBackgroundInReader ?
				getContext().getString(RM().get_string_fmt_on()) :
				getContext().getString(RM().get_string_fmt_off());
		m_bvsPanel.setDescription(RM().get_id_button_background_in_reader(), isBackgroundInReader);
	}

	private void toggleBackgroungInReader() {
		BookViewSettings bookViewSettings = new BookViewSettings();
		if (bookViewSettings.getBackgroundInReader()) {
			bookViewSettings.setBackgroundInReader(false);
			updateBackgroundInReader(false);
		} else {
			bookViewSettings.setBackgroundInReader(true);
			updateBackgroundInReader(true);
		}
	}

	/**
	 * Otto calls this for each UpdateAccountSetting posted while this view is registered,
	 * including the ones posted when updateAccountMoney finishes.
	 */
	@Subscribe
	public void onUpdateAccount(UpdateAccountSetting event) {
		updateAccount();
	}

	/**
	 * Otto calls a producer when a matching subscriber registers, so registering this view gives
	 * it an UpdateAccountSetting at once, and the account row is refreshed.
	 */
	@Produce
	public UpdateAccountSetting produceUpdateAccountSetting() {
		return new UpdateAccountSetting();
	}

	protected abstract void toggleAccountAction();

	private void toggleTurnOnAction() {
		// Flips between two values: HOME_SCREEN becomes LAST_BOOK, and any other value becomes
		// HOME_SCREEN.
		GeneralSettings.TurnOnAction action = m_gs.getTurnOnAction();
		switch (action) {
			case HOME_SCREEN:
				action = GeneralSettings.TurnOnAction.LAST_BOOK;
				break;
			default:
				action = GeneralSettings.TurnOnAction.HOME_SCREEN;
				break;
		}
		m_gs.setTurnOnAction(action);
		updateTurnOnAction();
	}

	private void updateTurnOnAction() {
		m_gsPanel.setDescription(RM().get_id_button_turnon_action(), m_gs.getTurnOnAction().getDescription());
	}

	/**
	 * The account title falls back in turn: stored club name, then the LitresAccount login, then
	 * the not-registered string. The description view gets the money text in the localized
	 * currency, plus the login, flagged when no login is stored.
	 */
	protected void updateAccount() {
		GeneralSettings generalSettings = new GeneralSettings();
		String introTip = generalSettings.getAkuninClubName();
		if (API8.isEmpty(introTip)) {
			introTip = LitresAccount.getLitresLogin();
			if (API8.isEmpty(introTip)) introTip = getContext().getString(RM().get_string_notRegister());
		}

		String akuninClub = generalSettings.getAkuninClubLogin();
		if (API8.isEmpty(akuninClub)) {
			akuninClub = getContext().getString(RM().get_string_notRegister());
		}

		boolean litresNotRegister = false;
		String litres = LitresAccount.getLitresLogin();
		if (API8.isEmpty(litres)) {
			litres = getContext().getString(RM().get_string_notRegister());
			litresNotRegister = true;
		}

		m_gsPanel.setTitle(RM().get_id_button_account(), introTip);
		AccountDescription desc = (AccountDescription) m_gsPanel.findViewById(RM().get_id_account_description());
		desc.updateLitresMoney(LitresAccount.getLitresMoney(getContext().getString(RM().get_string_strCurrency())));
		desc.updateLitresEmail(litres, litresNotRegister);
	}

	/**
	 * Static, so it can run without a view; it reports only through the bus and the optional
	 * runnable. With no stored login it returns at once and the runnable is never run.
	 */
	public static void updateAccountMoney(Runnable runnable) {
			final Runnable onFinish = runnable;
			final long start = System.currentTimeMillis();



		if (LitresAccount.getLitresLogin() != null && LitresAccount.getLitresLogin().length() != 0) {

			LitresQuery query = new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
				@Override
				public void onGetDataFinish(LitresAnswer answer) {
					if (!answer.isError()) {
						// Account data is collected only on a successful answer that has a
						// catalit-authorization-ok tag; an error or a failed-authorization answer
						// leaves the stored data as it was.
						if (!answer.tag("catalit-authorization-ok").isEmpty()) {
							LitresAccount.collectData(answer.tag("catalit-authorization-ok"));
						} else if (!answer.tag("catalit-authorization-failed").isEmpty()) {

						}
					}
					// The finish steps happen no sooner than one second after start: a reply after
					// 300 ms waits another 700 ms, and a reply after 1500 ms finishes at once.
					// Each Handler uses the Looper of the thread running this callback.
					final long duration = System.currentTimeMillis() - start;
					// Keep the refresh status visible for at least one second
					if (duration >= 1000) {
						if(onFinish!=null) onFinish.run();
						// This post makes every registered SettingsView run updateAccount, and the
						// status image is replaced 2000 ms after the finish text.
						BusProvider.post(new UpdateAccountSetting());
						BusProvider.post(new UpdateStatusProgressTextEvent(TheApp.getContext().getString(RM().get_string_txtLitresMoneyRefreshFinish())));
						new android.os.Handler().postDelayed(
								new Runnable() {
									public void run() {
										Bitmap b = BitmapFactory.decodeResource( TheApp.getContext().getResources(),RM().get_drawable_mitabex());
										BusProvider.post(new UpdateStatusImageEvent(b));
									}
								}, 2000);

					}else new android.os.Handler().postDelayed(
							new Runnable() {
								public void run() {
									if(onFinish!=null)onFinish.run();
									BusProvider.post(new UpdateAccountSetting());
									BusProvider.post(new UpdateStatusProgressTextEvent(TheApp.getContext().getString(RM().get_string_txtLitresMoneyRefreshFinish())));
									new android.os.Handler().postDelayed(
											new Runnable() {
												public void run() {
													Bitmap b = BitmapFactory.decodeResource( TheApp.getContext().getResources(),RM().get_drawable_mitabex());
													BusProvider.post(new UpdateStatusImageEvent(b));
												}
											}, 2000);

								}
							}, 1000 - duration);
				}
			});

			// Authorization takes the stored login and password; the listener above handles the
			// answer.
			query.Authorization(LitresAccount.getLitresLogin(), LitresAccount.getLitresPwd()).doConnectionSync();

			//Update Litres money
		}
	}

	private void updateHyphenation() {
		updateHyphenation(new BookViewSettings().isHyphenationEnabled());
	}

	private void updateHyphenation(boolean isHyphenationEnabled) {
		String value = isHyphenationEnabled ?
				getContext().getString(RM().get_string_fmt_on()) :
				getContext().getString(RM().get_string_fmt_off());
		m_bvsPanel.setDescription(RM().get_id_button_hyphen(), isHyphenationEnabled);
	}

	/**
	 * Besides toggling, this and the other layout toggles below call
	 * clearAllNoneSettingChangedDialog on m_bvs after the change.
	 */
	private void toggleHyphenation() {
		BookViewSettings bookViewSettings = new BookViewSettings();
		if (bookViewSettings.isHyphenationEnabled()) {
			bookViewSettings.setHyphenationEnabled(false);
			updateHyphenation(false);
		} else {
			bookViewSettings.setHyphenationEnabled(true);
			updateHyphenation(true);
		}
		clearAllNoneSettingChangedDialog();
	}

	private void updateBukvica() {
		updateBukvica(new BookViewSettings().isBukvicaEnabled());
	}

	private void updateBukvica(boolean isBukvicaEnabled) {
		String value = isBukvicaEnabled ?
				getContext().getString(RM().get_string_fmt_on()) :
				getContext().getString(RM().get_string_fmt_off());
		m_bvsPanel.setDescription(RM().get_id_button_bukvica(), isBukvicaEnabled);
	}

	private void toggleBukvica() {
		BookViewSettings bookViewSettings = new BookViewSettings();
		if (bookViewSettings.isBukvicaEnabled()) {
			bookViewSettings.setBukvicaEnabled(false);
			updateBukvica(false);
		} else {
			bookViewSettings.setBukvicaEnabled(true);
			updateBukvica(true);
		}
		clearAllNoneSettingChangedDialog();
	}

	private void updateFullImage() {
		updateFullImage(new BookViewSettings().isFullImageEnabled());
	}

	private void updateFullImage(boolean isFullImageEnabled) {
		m_bvsPanel.setDescription(RM().get_id_button_full_image(), isFullImageEnabled);
	}

	private void toggleFullImage() {
		BookViewSettings bookViewSettings = new BookViewSettings();
		if (bookViewSettings.isFullImageEnabled()) {
			bookViewSettings.setFullImageEnabled(false);
			updateFullImage(false);
		} else {
			bookViewSettings.setFullImageEnabled(true);
			updateFullImage(true);
		}
		clearAllNoneSettingChangedDialog();
	}

	private void updateIsTwoPagesInLandscape() {
		updateIsTwoPagesInLandscape(new BookViewSettings().isTwoPagesInLandscape());
	}

	private void updateIsTwoPagesInLandscape(boolean isTwoPages) {
		m_bvsPanel.setDescription(RM().get_id_button_is_two_pages_in_landscape(), isTwoPages);
	}

	private void toggleIsTwoPagesInLandscape() {
		BookViewSettings bookViewSettings = new BookViewSettings();
		if (bookViewSettings.isTwoPagesInLandscape()) {
			bookViewSettings.setIsTwoPagesInLandscape(false);
			updateIsTwoPagesInLandscape(false);
		} else {
			bookViewSettings.setIsTwoPagesInLandscape(true);
			updateIsTwoPagesInLandscape(true);
		}
		clearAllNoneSettingChangedDialog();
	}

	/**
	 * Saves the next language, then finishes the hosting Activity and starts it again with its own
	 * intent, marked with isOnLangChange, so the screen is rebuilt in the new language.
	 */
	private void toggleLanguage() {
		GeneralSettings generalSettings = new GeneralSettings();
		generalSettings.setNextLanguage();
		Activity activity = (Activity) getContext();
		activity.finish();
		Intent intent = activity.getIntent();
		intent.putExtra("isOnLangChange", true);
		activity.startActivity(intent);
	}

	private void updateLang() {
		GeneralSettings generalSettings = new GeneralSettings();
		String lang = generalSettings.getLanguage();
		// Only the exact code "ru" shows the Russian label; any other stored value shows the
		// English one.
		if (lang.equals("ru")) {
			m_gsPanel.setDescription(RM().get_id_button_lang(), getResources().getString(RM().get_string_lang_russian()));
		} else {
			m_gsPanel.setDescription(RM().get_id_button_lang(), getResources().getString(RM().get_string_lang_english()));
		}
	}

	private void toggleTapTurnsPage() {
		// Unlike the toggles above, this one reads and writes through the shared m_bvs field.
		m_bvs.setTapTurnsPage(!m_bvs.isTapTurnsPage());
		updateTapTurnsPage();
	}

	private void updateTapTurnsPage() {
		m_bvsPanel.setDescription(RM().get_id_button_tap_turns_page(), m_bvs.isTapTurnsPage());
	}

	private void toggleCurlAnimation() {
		m_bvs.setAnimation(!m_bvs.isAnimation());
		updateCurlAnimation();
	}

	private void updateCurlAnimation() {
		m_bvsPanel.setDescription(RM().get_id_button_animation(), m_bvs.isAnimation());
	}

	private void showFontDialog() {
		// The dialog opens with the current font size, file and always-bold flag. Confirming
		// stores all three and refreshes the font row; cancelling only refreshes the row.
		FontDialog.showFontDialog(getContext(), m_bvs.getFontSize(), m_bvs.getFontFilename(), m_bvs.isAlwaysBold(), new FontDialog.OnResultListener() {
			@Override
			public void onPositive(String fontName, int fontSize, boolean isAlwaysBold) {
				m_bvs.setFontFilename(fontName);
				m_bvs.setFontSize(fontSize);
				m_bvs.setIsAlwaysBold(isAlwaysBold);
				updateFont();
				clearAllNoneSettingChangedDialog();
			}

			@Override
			public void onCancel() {
				updateFont();
			}
		});
	}

	private void updateFont() {
		// The fmt_font string receives the font file name and then the size.
		m_bvsPanel.setDescription(RM().get_id_button_font(), String.format(getResources().getString(RM().get_string_fmt_font()), m_bvs.getFontFilename(), m_bvs.getFontSize()));
	}

	private void showPagePropsDialog() {
		// Confirming stores the horizontal and vertical padding and the line interval together.
		// Cancelling changes nothing, so the row is not refreshed.
		PagePropsDialog.showPagePropsDialog(getContext(), m_bvs.getHorPadding(), m_bvs.getVertPadding(), m_bvs.getLineInterval(), new PagePropsDialog.OnResultListener() {
			@Override
			public void onPositive(int hor, int vert, int lineInterval) {
				m_bvs.setHorPadding(hor);
				m_bvs.setVertPadding(vert);
				m_bvs.setLineInterval(lineInterval);
				updatePageProps();
				clearAllNoneSettingChangedDialog();
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void clearAllNoneSettingChangedDialog() {
		m_bvs.clearAllNoneSettingChangedDialog();
	}

	private void updatePageProps() {
		// The line interval is stored in tenths and shown divided by 10: for example, 15 is shown
		// as 1.5.
		String desc = getResources().getString(RM().get_string_fmt_page_props(), m_bvs.getHorPadding(), m_bvs.getVertPadding(), (float) m_bvs.getLineInterval() / 10);
		m_bvsPanel.setDescription(RM().get_id_button_page_props(), desc);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void registerOnBus(ScopedBus bus) {
		bus.register(this);
	}

	@Override
	public void unregisterOnBus(ScopedBus bus) {
		bus.unregister(this);
	}

	/**
	 * Builds a title-less About dialog that can be dismissed by touching outside it. It applies
	 * the app font to every TextView, then fills in the header, version and two link texts.
	 */
	private void showAboutDialog() {
		Resources resources = getResources();
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(RM().get_layout_about());
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		EbrActivity.fontToAllTextView(dialog.findViewById(RM().get_id_layoutRoot()));
		TextView tvHeader = (TextView) dialog.findViewById(RM().get_id_tvHeader());
		TextView tvVersion = (TextView) dialog.findViewById(RM().get_id_tvVersion());
		TextView tvWeb = (TextView) dialog.findViewById(RM().get_id_tvWeb());

		String webText = getContext().getString(RM().get_string_web());
		SpannableString ssWeb = new SpannableString(webText);
		// Only the text from offset 5 to the end gets the underline and link colour; the first
		// five characters stay plain. setSpan throws if the string is shorter than that offset.
		ssWeb.setSpan(new UnderlineSpan(), 5, webText.length(), 0);
		ssWeb.setSpan(new ForegroundColorSpan(RM().get_color_href_color()), 5, webText.length(), 0);
		tvWeb.setText(ssWeb);
		tvWeb.setClickable(true);
		tvWeb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(RM().getWebUrl()));
				getContext().startActivity(i);
			}
		});

		TextView tvTwitter = (TextView) dialog.findViewById(RM().get_id_tvTwitter());
		String twitterText = getContext().getString(RM().get_string_aboutTwitter());
		SpannableString ssTwitter = new SpannableString(twitterText);
		// The same link styling as above, starting at offset 9.
		ssTwitter.setSpan(new UnderlineSpan(), 9, twitterText.length(), 0);
		ssTwitter.setSpan(new ForegroundColorSpan(RM().get_color_href_color()), 9, twitterText.length(), 0);
		tvTwitter.setText(ssTwitter);
		tvTwitter.setClickable(true);
		tvTwitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(RM().getTwitterUrl()));
				getContext().startActivity(i);
			}
		});

		tvHeader.setText(resources.getString(RM().get_string_app_name()));
		try {
			PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			// The version name is shown with a trailing Y when the promo check in IABManager is
			// true; if package info cannot be found, the version view keeps its layout text.
			if (IABManager.isYandexPromo()) {
				tvVersion.setText(packageInfo.versionName + "Y");
			} else {
				tvVersion.setText(packageInfo.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		dialog.findViewById(RM().get_id_btnBack()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public boolean isYourChild(Object o) {
		return o == this;
	}

}
