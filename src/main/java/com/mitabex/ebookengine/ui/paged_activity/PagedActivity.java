/*
 * Hosts a set of tab pages in a TabHost, where a subclass supplies parallel arrays of tab content
 * view ids, indicator icons, titles and tags. onCreate builds one indicator per tab and finds each
 * content view as a PagedTabContent. The tab change listener then bolds the selected title, shows
 * its ornament, registers only the selected content on a bus scoped to this activity and
 * unregisters the others. The lifecycle callbacks keep that registration and the bus state in
 * step, and forward destroy and activity results to every content. The selected tab's tag is saved
 * under "TAB_TAG" and restored when the activity is recreated.
 */
package com.mitabex.ebookengine.ui.paged_activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mitabex.ebookengine.EbrCoverCloseActivity;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.ui.AutoResizeTextView;
import com.mitabex.ebookengine.utils.FontManager;

public abstract class PagedActivity extends EbrCoverCloseActivity {
	public static final String EXTRA_CURRENT_TAB = "current_tab";
	private final ScopedBus m_scopedBus = new ScopedBus();
	private Typeface tabFontBold;
	private Typeface tabFont;
	private android.view.LayoutInflater inflater;
	protected TabHost mTabHost;
	protected TabHost.OnTabChangeListener mTcl;
	protected java.lang.String[] tags;
	/**
	 * These initializers call getTabsResIds() while this class is being constructed, before
	 * subclass fields are initialized, so the subclass must return its ids without relying on its
	 * own fields; the array length fixes the tab count for the whole activity.
	 */
	protected AutoResizeTextView[] mTitleTextViews = new AutoResizeTextView[getTabsResIds().length];
	protected PagedTabContent[] fragments = new PagedTabContent[getTabsResIds().length];

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());
		setUnderCoverView((ImageView) findViewById(TheApp.RM().get_id_bitmap_under_cover()));

		tabFontBold = FontManager.getFont(FontManager.FontFlavour.BOLD);
		tabFont = FontManager.getFont(FontManager.FontFlavour.NORMAL);

		// Init TabHost
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		final TabWidget tabs = mTabHost.getTabWidget();

		inflater = (android.view.LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// tags[i] must line up with getTabsResIds()[i], because the listener maps a tab index to
		// its tag through this array.
		tags = getTagTabsResIds();

		// Icon, title and tag arrays are read at the same index, so each must be at least as long
		// as getTabsResIds().
		for (int i = 0; i < getTabsResIds().length; i++) {
			View tabview = inflater.inflate(getLayoutTabIndicatorResId(), null);
			ImageView icon  = (ImageView) tabview.findViewById(android.R.id.icon);
			icon.setImageResource(getIconTabsResIds()[i]);

			// The same id is used to look up the content view here and as the TabSpec content
			// below.
			fragments[i] = (PagedTabContent) findViewById(getTabsResIds()[i]);

			TextView title = (TextView) tabview.findViewById(android.R.id.text1);	
			title.setTypeface(tabFont);
			title.setText(getTitleTabsResIds()[i]);

			// Only auto-resizing titles are tracked; a plain TextView title leaves its slot null,
			// and the size matching in the listener skips it.
			if(title instanceof AutoResizeTextView )
			{
				mTitleTextViews[i] = (AutoResizeTextView) title;
			}

			final TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tags[i])
					.setContent(getTabsResIds()[i])
					.setIndicator(tabview);

			mTabHost.addTab(tabSpec);
		}

		mTcl = new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				for (int j=0; j < tabs.getTabCount(); j++) {
					final View tabView = tabs.getChildTabViewAt(j);
					final TextView tv = (TextView) tabView.findViewById(android.R.id.text1);
					// An ornament id of -1 means the layout has none, so turn stays null and the
					// visibility changes are skipped.
					final View turn = TheApp.RM().get_id_ornament() != -1 ?
							tabView.findViewById(TheApp.RM().get_id_ornament()) : null;

					if (TextUtils.equals(tags[j], tabId)) {
						tv.setTypeface(tabFontBold, Typeface.BOLD);
						if (turn != null) {
							turn.setVisibility(View.VISIBLE);
						}

						// Registering only when absent stops a repeated call for the same tab,
						// such as the one posted from onCreate, from registering the content
						// twice.
						if(!m_scopedBus.isRegister(fragments[j])) {
							fragments[j].registerOnBus(m_scopedBus);
						} 

					} else {
						tv.setTypeface(tabFont, Typeface.NORMAL);
						if (turn != null) {
							turn.setVisibility(View.GONE);
						}
						fragments[j].unregisterOnBus(m_scopedBus);
					}	
				}

				// Each auto-resized title is set to the smallest current size so all tabs match:
				// titles at 30, 24 and 28 px all become 24 px. With no tracked titles, the loop
				// below changes nothing.
				float minTextSize = Integer.MAX_VALUE;
				for(TextView textView : mTitleTextViews) 
					if(textView != null && minTextSize > textView.getTextSize())
						minTextSize = textView.getTextSize();

				for(int i = 0; i < mTitleTextViews.length; i++) {
					if(mTitleTextViews[i] != null) {
						mTitleTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
						mTitleTextViews[i].setVisibility(View.VISIBLE);
					}
				}				
			}
		};

		mTabHost.setOnTabChangedListener(mTcl);
		m_scopedBus.register(this);

		final Handler handler = new Handler();
		// Posted so it runs on this thread's looper after onCreate has returned and the tabs have
		// been added.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// manually start loading stuff in the first tab
				String tabTag = tags[0];
				// With saved state, the stored tag (or the first tag if none was stored) is
				// selected, and the listener is called directly so that styling and bus
				// registration run for it; a fresh start only runs the listener for the first tab.
				if (savedInstanceState != null) {
					final String tagTab = savedInstanceState.getString("TAB_TAG");
					if (tagTab != null)
						tabTag = tagTab; 

					mTabHost.setCurrentTabByTag(tabTag);
					mTcl.onTabChanged(tabTag);
				} else {
					mTcl.onTabChanged(tabTag);
				}
				
				BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(false));
			}
		});
	}

	protected abstract int getLayoutResId();
	protected abstract int[] getIconTabsResIds();
	protected abstract int getLayoutTabIndicatorResId();
	protected abstract int[] getTabsResIds();
	protected abstract int[] getTitleTabsResIds();
	protected abstract java.lang.String[] getTagTabsResIds();

	@Override
	protected void onSaveInstanceState(Bundle outState) {  
		super.onSaveInstanceState(outState);  
		// The key must match the one read in the runnable posted from onCreate.
		outState.putString("TAB_TAG", mTabHost.getCurrentTabTag());  
	}  

	@Override
	protected void onStart() {
		super.onStart();
		// Re-registers the visible tab, since onStop unregistered every tab.
		fragments[mTabHost.getCurrentTab()].registerOnBus(m_scopedBus);		
	}
	
	@Override 
	protected void onResume() 
	{ 
		super.onResume();
		m_scopedBus.resumed();
	} 
	
	@Override
	protected void onStop() {
		super.onStop();
		for(PagedTabContent content : fragments) {
			content.unregisterOnBus(m_scopedBus);
		}
	}

	@Override 
	protected void onPause() 
	{ 
		super.onPause();
		m_scopedBus.paused();
	} 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for(PagedTabContent content : fragments)
			content.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every tab content receives every result, so each one must check requestCode itself.
		for(PagedTabContent content : fragments)
			content.onActivityResult(requestCode, resultCode, data);
	}



	public void onClickBack(View v) {
		finish();
	}

	// Under cover begin --------------------------------------------------
	@Override
	protected View getMainView() {
		return findViewById(TheApp.RM().get_id_mainView());
	}
}
