/*
 * Runs the reader's home screen, a pager of ScreenView pages that ObjectFragment inflates from
 * m_viewIds, kept in step with a row of accordion buttons. Checking a button turns the pager, and
 * turning the pager checks the matching button. Each page registers with a static scoped bus as it
 * is inflated, while option-button visibility and menu events go out on the app-wide bus. onCreate
 * chooses a start path from the launching intent or the saved turn-on action, then may show a
 * review prompt. Static helpers open share screens and record social achievements, and a
 * diagnostic routine mails a storage-mount report.
 */
package com.mitabex.ebookengine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.IBusComponent;
import com.mitabex.ebookengine.eventbus.IBusComponentHomeScreen;
import com.mitabex.ebookengine.eventbus.ScopedBusHomeScreen;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.litres.catalit.LitresBooks;
import com.mitabex.ebookengine.social.AchievementManager;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.ScreenView;
import com.mitabex.ebookengine.ui.SettingsView;
import com.mitabex.ebookengine.ui.animation.CurlPageTransformer;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Subclasses only supply startFirstStartActivities. The class is also the listener for every
 * accordion button, and that is how button presses reach the pager.
 */
public abstract class HomeActivity extends EbrCoverCloseActivity implements CompoundButton.OnCheckedChangeListener {

    private final static String LOG_TAG = "HomeActivity";

    /**
     * Static, so every instance of the activity shares it; pages hook into it through
     * register/unregister, and lifecycle callbacks pause and resume it.
     */
    private static final ScopedBusHomeScreen m_scopedBus = new ScopedBusHomeScreen();

    /**
     * Parallel to m_viewIds and m_OptionButtonVisible: button i selects page i. Code elsewhere
     * relies on index 4 being the settings button and the last page being a SettingsView.
     */
    private static final int[] m_accButtonIds = new int[]{
    		TheApp.RM().get_id_accordion_home_button(),
    		TheApp.RM().get_id_accordion_bnf_button(),
    		TheApp.RM().get_id_accordion_history_button(),
    		TheApp.RM().get_id_accordion_bookmarks_button(),
    		TheApp.RM().get_id_accordion_settings_button()
    };

    private static final int[] m_viewIds = new int[]{
    		TheApp.RM().get_layout_home_view(),
    		TheApp.RM().get_layout_bnf_view(),
    		TheApp.RM().get_layout_history_view(),
    		TheApp.RM().get_layout_bookmarks_view(),
    		TheApp.RM().get_layout_settings_view()
    };
    
	/**
	 * One flag per page, read by index from the pager position. The first entry is true only when
	 * the achievement layout getter returns something other than -1. These arrays are filled when
	 * the class loads, so TheApp.RM() must already answer by then.
	 */
	private static final boolean m_OptionButtonVisible[] = {
		TheApp.RM().get_layout_activity_achievement() != -1, // Main
		true,  // BNF
		true,  // History
		true,  // FAK
		false// Settings
		};

	/**
	 * Index of the page last made active by onPageSelected. It stays -1 until the first selection,
	 * so onPause/onResume skip the forwarding before that.
	 */
	private static int sLastPage = -1;
    /**
     * Static and filled by ObjectFragment.onCreateView, so a slot is null until the pager has
     * created that page. A recreated page overwrites its slot.
     */
    private static ScreenView[] views = new ScreenView[m_viewIds.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	TheApp.getInstance().init();
    	setTheme(R.style.Theme_WithoutBackgroundTheme);
    	setContentView(TheApp.RM().get_layout_activity_home());
    	setUnderCoverView((ImageView)findViewById(TheApp.RM().get_id_bitmap_under_cover()));
        if(TheApp.RM().get_drawable_home_background_statusbar_home() != -1){
        	findViewById(TheApp.RM().get_id_status_panel()).setBackgroundResource(TheApp.RM().get_drawable_home_background_statusbar_home());
        }

        // The listeners are attached before initSwipe creates the pager, which is why
        // onCheckedChanged checks mViewPager for null.
        for(int i = 0; i<m_accButtonIds.length; ++i)
        {
            final CompoundButton accButton = (CompoundButton) findViewById(m_accButtonIds[i]);
            accButton.setOnCheckedChangeListener(this);
        }

        m_scopedBus.register(this);
        initSwipe();
        
        Log_debug.e("StartIntent", "onCreate" );        
        final Intent intent = HomeActivity.this.getIntent();
        Log_debug.e("StartIntent", "intent="+intent+" intent.getAction()="+intent.getAction() );
        // The start path has three branches: a language-change restart opens settings, a VIEW
        // intent opens a file, and anything else starts from the main page under the saved turn-on
        // action.
        if(intent.getBooleanExtra("isOnLangChange", false)) {
            final CompoundButton settings = (CompoundButton) findViewById(m_accButtonIds[4]);
            settings.setChecked(true);
            // setChecked already runs onCheckedChanged once, right away, if the state changed. The
            // posted call runs it again after onCreate returns, on a later pass of the main
            // message loop.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onCheckedChanged(settings, true);
                }
            });
        }
        else 
        if(Intent.ACTION_VIEW.equals( intent.getAction()) ) {
        	// Only the URI's path is used. A path that exists as a file is launched through
        	// EntityMan; otherwise the activity finishes. When getData() is null, nothing happens
        	// at all.
        	final Uri imageUri = intent.getData();
        	if(imageUri != null) {
        		new Handler().post(new Runnable() {
        			@Override
        			public void run() {
        		    	Log_debug.e("StartIntent", "imageUri="+imageUri.toString()+" path="+imageUri.getPath());
        		        if (new File(imageUri.getPath()).exists())
        					EntityMan.launch(HomeActivity.this, imageUri.getPath());
        		        else {
        		        	Log_debug.e("StartIntent", "File ["+imageUri.getPath() + "] does not exist");
        		        	HomeActivity.this.finish();
        		        }
        			}
        		});
        	}
        }
        else {
			// Checking the main button selects page 0 through onCheckedChanged before the turn-on
			// action runs.
			final CompoundButton mainBtn = (CompoundButton) findViewById(m_accButtonIds[0]);
            mainBtn.setChecked(true);
            final GeneralSettings settings = new GeneralSettings();
            switch(settings.getTurnOnAction()) {
            case LAST_BOOK:
            	EntityMan.launchLastFromHistory(HomeActivity.this); break;
            case FIRST_START:
            	startFirstStartActivities(); break;
            default: {
                // The visibility flag for the current page is posted now and once more after 5000
                // ms. The second post reaches receivers that were not yet listening at the first
                // one.
                BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(m_OptionButtonVisible[mViewPager.getCurrentItem()]));
                new Handler().postDelayed(new Runnable() {
        			@Override
        			public void run() {
        				BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(m_OptionButtonVisible[mViewPager.getCurrentItem()]));
        			}
        		}, 5000);
            }
            }
        }
        
        // The prompt is only offered when both review layouts resolve to something other than -1.
        // The saved settings then pick Rate, Social or neither.
        if(TheApp.RM().get_layout_activity_message_review_rate() != -1
        		&& TheApp.RM().get_layout_activity_message_review_social() != -1) {
        	GeneralSettings settings = new GeneralSettings();
        	GeneralSettings.ReviewDialogType type = settings.getCurrentReviewDialogType();
        	if(type == GeneralSettings.ReviewDialogType.Rate) {
        		// The first runnable marks the app as reviewed and opens the store page for this
        		// package. The second defers the prompt, and no third action is passed.
        		Message.ShowMessage(HomeActivity.this, TheApp.RM().get_layout_activity_message_review_rate(), 
        			new Runnable() {
    					@Override
    					public void run() {
                			Log.i("HomeActivity", "ReviewDialog: google play");
              	    		(new GeneralSettings()).Reviewed();
            				Intent myIntent = new Intent(Intent.ACTION_VIEW,  
            						Uri.parse("http://market.android.com/details?id=" + getPackageName()));  
            				startActivity(myIntent);  
    					}}, 
    					new Runnable() {
    					@Override
    					public void run() {
                			Log.i("HomeActivity", "ReviewDialog: ReviewLater");
                			(new GeneralSettings()).ReviewLater();
    					}}, null);
        	} else
        	if(type == GeneralSettings.ReviewDialogType.Social) {
            	// On the Social prompt, the accept action goes through PublishFacebook, which
            	// marks the app as reviewed itself.
            	Message.ShowMessage(HomeActivity.this, TheApp.RM().get_layout_activity_message_review_social(), 
            		new Runnable() {
    				@Override
    				public void run() {
                        Log.i("HomeActivity", "ReviewDialog: FacebookPublish");
            			PublishFacebook(HomeActivity.this);
    				}}, 
    				new Runnable() {
    					@Override
    					public void run() {
                			Log.i("HomeActivity", "ReviewDialog: ReviewLater");
                			(new GeneralSettings()).ReviewLater();
    					}}, null);
        	}
        }
        TheApp.WaitForEngineInitialized();
    }
    
    /**
     * Shares the web URL as plain text. First it looks for an installed handler whose package
     * name, lowercased, starts with the Facebook app's package and pins the intent to it. Without
     * one, it opens the Facebook sharer page in a browser. The achievement and the reviewed flag
     * are set once startActivity returns, whichever route was taken.
     */
    public static void PublishFacebook(Context context)
    {
    	String postUrl = TheApp.RM().getWebUrl();
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, postUrl);
		boolean found = false;
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolvers = packageManager.queryIntentActivities(intent, 0);
		// Only the first matching resolver is used; the loop stops there.
		for (ResolveInfo info : resolvers)
		{
			if(info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
			{
				intent.setPackage(info.activityInfo.packageName);
				found = true;
				break;
			}
		}

		if(!found)
		{
			String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + postUrl;
	        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		}
		context.startActivity(intent);
		(new AchievementManager()).setSocialAchievement_facebook(true);
		(new GeneralSettings()).Reviewed();
    }
    
    /**
     * Like the other web-share helpers below, this builds the service's share URL with the web URL
     * appended. It then sets that service's achievement and marks the app as reviewed once
     * startActivity returns.
     */
    public static void PublishVK(Context context)
    {
    	String postUrl = "http://vk.com/share.php?url=" + TheApp.RM().getWebUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
		
		context.startActivity(intent);
		(new AchievementManager()).setSocialAchievement_vk(true);
		(new GeneralSettings()).Reviewed();
    }

    public static void PublishOdnoklassniki(Context context)
    {
    	String postUrl = "http://www.odnoklassniki.ru/dk?st.cmd=addShare&st.s=1&st._surl=" + TheApp.RM().getWebUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
		
		context.startActivity(intent);
		(new AchievementManager()).setSocialAchievement_Odnoklassniki(true);
		(new GeneralSettings()).Reviewed();
    }
    
    public static void PublishTwitter(Context context)
    {
    	String postUrl = "http://twitter.com/share?&url=" + TheApp.RM().getWebUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
		
		context.startActivity(intent);
		(new AchievementManager()).setSocialAchievement_Twitter(true);
		(new GeneralSettings()).Reviewed();
    }
    
    public static void Publish_connect_mail_ru(Context context)
    {
    	String postUrl = "http://connect.mail.ru/share?url=" + TheApp.RM().getWebUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
		context.startActivity(intent);
		(new AchievementManager()).setSocialAchievement_connect_mail_ru(true);
		(new GeneralSettings()).Reviewed();
    }
    
    /**
     * Unlike the other helpers, this counts the achievement only when an activity actually starts.
     * It leaves the reviewed flag alone.
     */
    public static void PublishSendMail(Context context)
    {
    	String url = TheApp.RM().getWebUrl();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		final String appName = context.getString(TheApp.RM().get_string_app_name());
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, "Рекомендую " + appName + " " + url);
		// NEW_TASK lets the intent start from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
		    context.startActivity(intent);
			(new AchievementManager()).addSocialAchievement_SendMail();
		} 
		catch (android.content.ActivityNotFoundException ex) 
		{
		    // With no app able to take ACTION_SEND, the exception lands here and a short toast is
		    // shown instead.
		    Toast.makeText(context, 
		    		"There are no email clients installed.", 
		    		Toast.LENGTH_SHORT).show();
		}
    }
    
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The last page is assumed to be a SettingsView. If that page has not been inflated yet,
        // the saved tab index is ignored.
        if(views[views.length-1] != null)
        	((SettingsView)views[views.length-1]).setCurrentTabIndex(savedInstanceState.getInt("currentTab"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the settings tab index is saved, and only when the settings page exists.
        if(views[views.length-1] != null)
        	outState.putInt("currentTab", ((SettingsView)views[views.length-1]).getCurrentTabIndex());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Besides pausing the bus, stopping closes any open catalog progress display and prunes
        // old cover images.
        m_scopedBus.paused();
        LitresBooks.closeProgresser();
        CoverImageView.deleteOldCovers();
    }

    @Override
    protected void onStart() {
        // The bus is resumed in two steps: the first-rendered object right away, and the rest once
        // the base class's end animation has run.
        m_scopedBus.resumedFirstRenderedObject();
        super.runOnEndAnimation(new Runnable() {
            @Override
            public void run() {
                m_scopedBus.resumed();
            }
        });
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the page recorded in sLastPage is paused or resumed here. Pages kept offscreen are
        // left alone.
        if(sLastPage >= 0 && views[sLastPage]!=null)
            views[sLastPage].onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(sLastPage >= 0 && views[sLastPage]!=null)
            views[sLastPage].onResume();
    }

    @Override
    protected void onDestroy() {
        // The bus is static, so this instance leaves it here or a recreated activity's resume
        // would register it again.
        m_scopedBus.unregister(this);
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning true keeps the menu key routed to onPrepareOptionsMenu.
    	return true;
    } 
    
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The current page hears about the request through ShowOptionsMenuEvent. Returning false
    	// keeps the system menu from showing.
    	BusProvider.post(new ShowOptionsMenuEvent(getCurrentItem()));
    	return false;
    }
    
    @Override
    public void onBackPressed() {
        if(mViewPager.getCurrentItem() == 0) {
		    // If the user is currently looking at the first step, allow the system to handle the
		    // Back button. This calls finish() on this activity and pops the back stack.
		    super.onBackPressed();
		} else {
		    // Otherwise, go back to the first page.
		    mViewPager.setCurrentItem(0);
		}
    }

    /**
     * CollectionPagerAdapter that represents the collection the user wishes to view.  A static
     * {@link android.support.v4.app.FragmentStatePagerAdapter} implementation is better when there are few, finite
     * number of pages. If you're working with an undefined number of pages (building a book reader, for
     * example), consider the {@link android.support.v4.app.FragmentPagerAdapter} instead.
     */
    public class CollectionPagerAdapter extends FragmentStatePagerAdapter {
        public CollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // This provides the ObjectFragment for each object in the collection.
        @Override
        public Fragment getItem(int i) {
        	// A fresh fragment is built per index; the page number travels in its arguments.
        	Log_debug.i("CollectionPagerAdapter","getItem(" + i + ")");
        	 
            return ObjectFragment.newInstance(i);
        }

        @Override
        public int getCount() {
            // Five pages, one per entry of m_viewIds.
            return m_viewIds.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "OBJECT " + position;
        }
    }
    /**
     * Both fields are assigned in initSwipe, which onCreate calls before anything reads them.
     */
    CollectionPagerAdapter mCollectionPagerAdapter;
    ViewPager mViewPager;

    public static class ObjectFragment extends Fragment {

        private final static String LOG_TAG = "ObjectFragment";
        private final static String ARGUMENT_PAGE_NUMBER = "arg_page_number";
        private final static String SAVE_PAGE_NUMBER = "save_page_number";
        /**
         * Page index: the layout in m_viewIds and the slot in views that this fragment fills.
         */
        private int mPageNumber;

        /**
         * Factory method for this fragment class. Constructs a new fragment for the given page number.
         */
        private static ObjectFragment newInstance(int pageNumber) {
            ObjectFragment fragment = new ObjectFragment();
            Bundle args = new Bundle();
            args.putInt(ARGUMENT_PAGE_NUMBER, pageNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After recreation, the saved number wins over the arguments.
            if(savedInstanceState != null) {
            	mPageNumber = savedInstanceState.getInt(SAVE_PAGE_NUMBER);
            	Log_debug.d(LOG_TAG,"savedInstanceState.getInt="+mPageNumber);
            }
            else {
            	mPageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
            	Log_debug.d(LOG_TAG, "onCreate mPageNumber="+mPageNumber);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	// The view already in this slot is taken off the bus first, so a rebuilt page does not
        	// leave the old view subscribed.
        	unregister(mPageNumber);
            views[mPageNumber] = (ScreenView) inflater.inflate(m_viewIds[mPageNumber], container, false);
            // Page 0 becomes the bus's first-rendered object only if none is set yet. Later
            // selections replace it in onPageSelected and onCheckedChanged.
            if(mPageNumber == 0)
	            if(m_scopedBus.isFirstRenderedObjectEmpty())
	            {
	            	m_scopedBus.setFirstRenderedObject((IBusComponentHomeScreen) views[mPageNumber]);
	            }
            // Registration also posts this page's option-button flag.
            register(mPageNumber);
            return views[mPageNumber];
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(SAVE_PAGE_NUMBER, mPageNumber);        }
    }

    public int getCurrentItem()
    {
    	return mViewPager.getCurrentItem();
    }
    // handle a ViewPager
    private void initSwipe() {

        // Uses the support fragment manager, so pages are support fragments held in static views.
        mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(TheApp.RM().get_id_shell_frame());
		TheApp.disableHardware(mViewPager);
		// On newer systems a curl transformer is used and up to 4 pages are kept on each side.
		// With 5 pages, standing on page 0 keeps pages 1 to 4 alive, so none is destroyed while
		// swiping. Otherwise only direct neighbours are kept.
		if(TheApp.isHoneycombOrLater_12()) {
	        mViewPager.setPageTransformer(true, new CurlPageTransformer());
		mViewPager.setOffscreenPageLimit(4);}
	else
		mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mCollectionPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(final int position) {
            	Log_debug.i(ObjectFragment.LOG_TAG,"onPageSelected "+ position);
				// After a 500 ms delay, the previous page is paused and the new one resumed.
				// Checking the matching button runs onCheckedChanged, which posts the page's
				// visibility flag and asks the pager for the page it is already on.
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						if(sLastPage >= 0 && views[sLastPage]!=null)
							views[sLastPage].onPause();
						views[position].onResume();
	                    sLastPage = position;
					}
				}, 500);
                ((CompoundButton) findViewById(m_accButtonIds[position])).setChecked(true);
                m_scopedBus.setFirstRenderedObject((IBusComponentHomeScreen) views[position]);
            }
        });
        mViewPager.setAnimationCacheEnabled(false);
    }

    /**
     * The -1 guard covers an unset index. The instanceof test also excludes null, so the view
     * check never dereferences an empty slot.
     */
    private static void register(int pos) {
    	if(pos == -1) return;
    	final ScreenView view = views[pos];
        if(view != null && view instanceof IBusComponent) {
            ((IBusComponent) view).registerOnBus(m_scopedBus);
        }
        // The event is posted even when the view is missing or not a bus component.
        BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(m_OptionButtonVisible[pos]));
        Log_debug.i(ObjectFragment.LOG_TAG,"registerOnBus "+ pos);
    }
    /**
     * Mirrors register but posts nothing.
     */
    private static void unregister(int pos) {
    	if(pos == -1) return;
    	final ScreenView view = views[pos];
        if(view != null && view instanceof IBusComponent) {
            ((IBusComponent) view).unregisterOnBus(m_scopedBus);
            Log_debug.i(ObjectFragment.LOG_TAG,"unregisterOnBus "+ pos);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking is ignored. The pressed button is found by identity among the accordion
        // buttons, and its index names the page.
        if(isChecked)
            for(int i = 0; i<m_accButtonIds.length; ++i)
            {
                CompoundButton accButton = (CompoundButton) findViewById(m_accButtonIds[i]);
                if(accButton == buttonView)
                {
                    if(mViewPager != null) {
                    	Log_debug.i("ObjectFragment","onCheckedChanged "+i);
                        // The settings page refreshes before it is shown.
                        if(views[i] instanceof SettingsView) {
                            ((SettingsView)views[i]).update();
                        }
                        BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(m_OptionButtonVisible[i]));
                        mViewPager.setCurrentItem(i);
                    	m_scopedBus.setFirstRenderedObject((IBusComponentHomeScreen) views[i]);
                    }
                }
            }
    }

    @Override
    protected View getMainView() {
        // Gives the base class the root layout of the home screen.
        return findViewById(TheApp.RM().get_id_home_layout());
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 34: book purchase request
    	if (requestCode == 34 && resultCode == RESULT_OK) {
    			// Missing extras or bad JSON end in the catch block. The purchase is then dropped,
    			// and super is not called on this path.
    			try {
    				final String rawJson = data.getExtras().getString("bookInfo");
    				final JSONObject book = new JSONObject(rawJson);
    			    final BookInfo info = new BookInfo(book);
    			    ActivityLoadingProgress.showBuyAndDownload(this, info);
    			} catch(Exception e) {
    				e.printStackTrace();
    			}
    	} 
    	else
        {
    		// Every inflated page gets other results, including the pages not on screen, and only
    		// then the base class.
    		for(ScreenView  view : views)
    			if(view != null)
    				view.onActivityResult(requestCode, resultCode, data);
    		super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    //***************************************************************************
    // MOUNT Log
    public void onMountLogSend(View c) {
        // The signature matches a layout onClick handler. It sends the mount report as plain text
        // by ACTION_SEND with a fixed recipient and subject.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getFilemanRootsGetData());
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "mountlog@support.example" });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "mount");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
	}

	/**
	 * Builds a text report. Each line of /proc/mounts and /system/etc/vold.fstab is echoed with a
	 * "!>" prefix. A mount point listed in both becomes a candidate storage root, and the report
	 * ends with the roots found plus device and version details. A failure reading either file
	 * adds the exception message and the next step goes on.
	 */
	private String getFilemanRootsGetData() {
		String sMessage = new String();
	    Map<String, String> roots = new HashMap<String, String>(10);
	    List<String> candidates = new ArrayList<String>(10);
	    List<String> voldMounts = new ArrayList<String>(10);
	    
	    String internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	    candidates.add(internalRoot);
	    voldMounts.add(internalRoot);

	    try {
	        File rootsFile_SecondStoragePoint = new File("/proc/mounts");
	        if( rootsFile_SecondStoragePoint.exists() ) {
	    	    Scanner scanner = new Scanner(rootsFile_SecondStoragePoint);
			    while(scanner.hasNext()) {
			    	final String line = scanner.nextLine();
			    	sMessage += "!>"+ line + "\n";
			        // Only vold block devices are taken. For "/dev/block/vold/x /mnt/ext vfat
			        // ...", the second field, "/mnt/ext", becomes a candidate, unless it is
			        // /mnt/sdcard.
			        if(line.startsWith("/dev/block/vold/")) {
			        	String[] contents = line.split(" "); // 0 = device, 1 = mount point
			            String path = contents[1];
			            if( !path.equals("/mnt/sdcard") )
			        	{
			        		candidates.add(path);
			        	}
			        }
			    }
			    scanner.close();
	        }
	        else {
	        	sMessage += "!>File "+rootsFile_SecondStoragePoint.getAbsolutePath() + " not exists\n";
	        }
	    }
	    catch(Exception e) {
	    	e.printStackTrace();
	    	sMessage += e.getMessage()+"\n";
	    }

	    sMessage += "----------------\n";
	    try {
	        File rootsFile_SecondStoragePoint = new File("/system/etc/vold.fstab");
	        if( rootsFile_SecondStoragePoint.exists() ) {
	    	    Scanner scanner = new Scanner(rootsFile_SecondStoragePoint);
			    try {
			    while(scanner.hasNext()) {
			    	final String line = scanner.nextLine();
			    	sMessage += "!>"+ line + "\n";
			        if( line.startsWith("dev_mount") )
			        {
			            String[] contents = line.split(" "); // 2 = mount point
			            String path = contents[2];
			            // Any suffix after a colon is cut, so "dev_mount ext /storage/ext:auto"
			            // adds "/storage/ext".
			            if(path.contains(":"))
			            	path = path.substring(0, path.indexOf(":"));
			            if( !path.equals("/mnt/sdcard") )
			        	{
			        		voldMounts.add(path);
			        	}
			        }
			    }
			    } finally {
			    	scanner.close();
			    }
	        }
	        else {
	        	sMessage += "!>File "+rootsFile_SecondStoragePoint.getAbsolutePath() + " not exists\n";
	        }
	    }
	    catch(Exception e) {
	    	e.printStackTrace();
	    	sMessage += e.getMessage()+"\n";
	    }
	    
	    // A candidate survives only if vold.fstab also named it. The internal root went into both
	    // lists, so it always survives.
	    for( int i = 0; i < candidates.size(); i++ )
	    {
	    	if( !voldMounts.contains(candidates.get(i)) )
	    	{
	    		// i-- makes up for the shift. With [a,b,c] and b dropped at i=1, c moves to index
	    		// 1 and is checked next.
	    		candidates.remove(i--);
	    	}
	    }
	    voldMounts.clear();
	    sMessage += "----------------\n";
	    List<String> sdCardUniqueName = new ArrayList<String>(10);
	    for(String s : candidates) {
	    	File f = new File(s);
	    	if(!f.exists() || !f.isDirectory()) continue;
	    	File files[] = f.listFiles();
	    	String names = "[";
	    	if(files != null)
	    	for(File file : files) {
	    		// The listing fingerprint is the hash of each name plus the file length. Two mount
	    		// points with identical contents therefore count as one card, and this includes
	    		// two empty directories, which both give "[]".
	    		names += file.getName().hashCode()+":"+file.length()+", ";
	    	}
	    	names += "]";
	    	if( !sdCardUniqueName.contains(names) ) {
	    		// The first distinct root is captioned "SD_EX_CARD" and the second "SD_EX_CARD 2".
	    		// roots is a HashMap, so the report does not follow insertion order.
	    		String caption = "SD_EX_CARD "+(roots.size()+1);
	    		if( roots.size() == 0 )
	    			caption = "SD_EX_CARD";// 1 card should be shown without numbers
    			sdCardUniqueName.add(names);
	    		roots.put(f.getAbsolutePath(), caption);
	    	}
	    }
	    candidates.clear();
	    // If no candidate survives, the external storage directory is reported as the single card.
	    if(roots.isEmpty()) {
	    	 roots.put(Environment.getExternalStorageDirectory().getAbsolutePath(), "SD_EX_CARD");
	    }
	    for (Map.Entry<String, String> entry : roots.entrySet()) {
	    	sMessage += "!>["+entry.getKey()+"]=["+entry.getValue()+"]\n";
	    }
	    
	    // "N/A" stays if the package lookup fails.
	    String appVer = "N/A";
	    try {
			appVer = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }
	    
	    // The report starts with the header: version name, API level, then manufacturer and model,
	    // followed by the mount log.
	    return "Ver="+appVer+"\nAPI level = "+android.os.Build.VERSION.SDK_INT+"\n[" + 
	    			android.os.Build.MANUFACTURER + "] [" + android.os.Build.MODEL + "]\n" 
	    		+ sMessage;
	}
	
	/**
	 * Runs only from onCreate's FIRST_START branch, after the main button has been checked.
	 */
	protected abstract void startFirstStartActivities();
}
