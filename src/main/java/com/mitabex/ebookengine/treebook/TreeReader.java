/*
 * Runs a reader screen for tree-structured books on top of the base reader. It picks a night,
 * colored or white splash, lays a second splash over the content and hides it once parsing
 * finishes. When the opened node is not bought and is not the tree's first node, it shows an
 * animated buy panel with a tree canvas. For verdict files it loops background music from a raw
 * resource under audio focus, keeping the track and position in static fields across instances.
 * onPause releases the player and onResume rebuilds it when the music preference is on, and
 * billing results come back through onActivityResult.
 */
package com.mitabex.ebookengine.treebook;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mitabex.ebookengine.EBReader;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.treebook.analytics.YandexAppMetrica;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.ui.TreeBookView;
import com.mitabex.ebookengine.treebook.ui.TreeCanvas;

import java.io.File;

public class TreeReader extends EBReader implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Null whenever no music is loaded; onPause and permanent focus loss release it and set it
	 * back to null.
	 */
	private MediaPlayer mVerdictMusicPlayer = null;
	/**
	 * Static so a new instance of this activity resumes the same track at the position saved in
	 * onPause; a different track name resets the position to 0.
	 */
	private static String mMusicFile;
	private static int mMusicPos;
	private AudioManager mAudioManager;
	public static final int ANIMATION_DURATION = 300;
	/**
	 * Scales from the panel's center, from nothing to full size; the listener and duration are
	 * attached in init.
	 */
	private Animation mBuyPanelShowAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);
	private Animation mBuyPanelHideAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);
	private View mBuyPanel;
	private View mBuyPanelAnimated;
	private CompoundButton mRadioBuyChapter;
	private CompoundButton mRadioBuyBook;
	private TreeCanvas mTreeCanvas;
	private LinearLayout mSecondSplash;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private static final String LOG_TAG = "TreeReader";
	
	/**
	 * Hides the second splash 400 ms later (ANIMATION_DURATION + 100) on the UI thread; it relies
	 * on init having found mSecondSplash.
	 */
	public void
	onParsingFinished()
	{
		TheApp.runOnUiThreadDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mSecondSplash.setVisibility(LinearLayout.GONE);
			}
		}, ANIMATION_DURATION + 100);
	}
	
	/**
	 * Night wins first, then color only for non-verdict files with the background setting on. A
	 * verdict file always gets white, because getNightMode is false and the color branch excludes
	 * it.
	 */
	protected void 
	inflateProgressSplash()
	{
			if ( getNightMode() )
				setContentView(TheApp.RM().get_layout_activity_splash_night());
			else if ( getBackgroundInReader() && !isVerdictFile() )
				setContentView(TheApp.RM().get_layout_activity_splash_color());
			else
				setContentView(TheApp.RM().get_layout_activity_splash_white());
	}
		
	protected boolean
	init(Bundle savedInstanceState)
	{
		// A failed base init skips all of the setup below, so the buy panel fields stay null.
		if ( !super.init(savedInstanceState) )
			return false;

		mSecondSplash = (LinearLayout)findViewById(TheApp.RM().treebook_get_id_second_splash());
		
    	// The second splash holds a copy of the same layout choice as inflateProgressSplash,
    	// stretched to fill its parent.
    	LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	{
    		View content = null;
    		
    		if ( getNightMode() )
    			content = li.inflate(TheApp.RM().get_layout_activity_splash_night(), null);
    		else
	    		if ( getBackgroundInReader() && !isVerdictFile() )
	    			content = li.inflate(TheApp.RM().get_layout_activity_splash_color(), null);
	    		else
	    			content = li.inflate(TheApp.RM().get_layout_activity_splash_white(), null);
    			
    		content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    		mSecondSplash.addView(content);
    	}
		
		// The covering view uses the same three-way choice; in color mode it takes the current
		// node's color, or white when no node is known.
		if ( getNightMode() )
		{
			covering_view.setBackgroundColor(Color.BLACK);
		}
		else
		if ( getBackgroundInReader() && !isVerdictFile() )
		{
			TreeNode tn = getTreeBookView().getTreeNode();
			if ( tn != null )
				covering_view.setBackgroundColor(tn.getColor());
			else
				covering_view.setBackgroundColor(Color.WHITE);
		}
		else
			covering_view.setBackgroundColor(Color.WHITE);
		
		// The forced first or last page applies only on a fresh start, so a restored instance
		// keeps its restored position.
		if ( savedInstanceState == null )
		{
			String scrollPosition = getIntent().getExtras().getString("search_toc_string");
			
			if ( "OPEN_ON_FIRST_PAGE".equals(scrollPosition) )
				m_readerView.setFirstPageForced();

			if ( "OPEN_ON_LAST_PAGE".equals(scrollPosition) )
				m_readerView.setLastPageForced();
		}
		
		statusPanel.setVisibility(View.INVISIBLE);

		mBuyPanel 			= findViewById(TheApp.RM().treebook_get_id_buyPanel());
		mBuyPanelAnimated 	= findViewById(TheApp.RM().treebook_get_id_buyPanelAnimated());

		mRadioBuyChapter 	= (CompoundButton)findViewById(TheApp.RM().treebook_get_id_radioBuyChapter());
		mRadioBuyBook 		= (CompoundButton)findViewById(TheApp.RM().treebook_get_id_radioBuyBook());
		mTreeCanvas 		= (TreeCanvas)findViewById(TheApp.RM().treebook_get_id_treeCanvas());
		
		// The canvas ignores clicks on nodes, and any node selection reported to the listener
		// closes the reader.
		mTreeCanvas.setNotClickableMode(true);
		mTreeCanvas.setOnNodeSelectedListener(new TreeCanvas.OnNodeSelectedListener()
		{			
			@Override
			public void OnNodeSelected(TreeNode node, boolean isClick)
			{
				doFinish();
			}
		});
		
		// The buy panel is offered only for a known, unbought node whose file differs from node
		// 0's file, so the first node never asks for payment.
		if (
				(
					getTreeBookView().getTreeNode() != null
				) 
				&& 
				(
					!getTreeBookView().getTreeNode().isBought()
				) 
				&& 
				(
					!getTreeBookView().getBookFile().getAbsolutePath().equals(Tree.getInstance().getNode(0).getFile().getAbsolutePath())
				)
			)
			showBuyPanel();
		 
		mTreeCanvas.setZOrderMediaOverlay(true);
		
		// The canvas stays hidden while the panel scales in. At the end it is shown again, its
		// animation reset, and the tree animation restarted 500 ms later.
		mBuyPanelShowAnimation.setAnimationListener(new Animation.AnimationListener()
		{			
			@Override
			public void onAnimationStart(Animation animation)
			{
				mBuyPanel.setVisibility(View.VISIBLE);
				mBuyPanelAnimated.setVisibility(View.VISIBLE);
				mTreeCanvas.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
        		mTreeCanvas.setVisibility(View.VISIBLE);
				if ( mTreeCanvas != null )
				{
					mTreeCanvas.resetAnimation();
        			TheApp.runOnUiThreadDelayed(new Runnable()
        			{
						@Override
						public void run()
						{
							mTreeCanvas.animateTree(null);
						}
					}, 500);
				}			
			}
		});
		 
		// The panel views become GONE only when the scale-out ends, so the shrinking panel stays
		// visible while it plays.
		mBuyPanelHideAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				mTreeCanvas.setVisibility(View.INVISIBLE);				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				mBuyPanel.setVisibility(View.GONE);
				mBuyPanelAnimated.setVisibility(View.GONE);
			}
		});
		
		mBuyPanelShowAnimation.setDuration(ANIMATION_DURATION);
		mBuyPanelHideAnimation.setDuration(ANIMATION_DURATION);
		
		tryInitVerdictMusicPlayer();
		return true;
	}

	/**
	 * Works only when no player exists and the music preference is on. A null music name for the
	 * starting file means there is no verdict music, so no focus is requested; without granted
	 * focus no player is created.
	 */
	private void tryInitVerdictMusicPlayer() {
		
		if ( (mVerdictMusicPlayer == null) && (new Prefs()).isVerdictMusicOn() )
		{	
			String musicName = Tree.getInstance().getMusicForVerdictFile( new File(startingHitem.getFilename()) );
			
			if ( musicName == null )
				return;
						
			if ( mAudioManager == null )
				mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			int result  = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		         
			if ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) 
			{
				try 
				{
					
					if ( mVerdictMusicPlayer != null )
						mVerdictMusicPlayer.release();

					// A new track name starts playback from 0; the same name keeps the position
					// saved by onPause.
					if ( musicName != mMusicFile )
					{
						mMusicFile = musicName;
						mMusicPos = 0;
					}
					
					// The raw resource id is looked up by the track name in this package.
					mVerdictMusicPlayer = MediaPlayer.create( this, getResources().getIdentifier(musicName, "raw", getPackageName() ) );
					
			        mVerdictMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
			        { 
			        	@Override
			        	public void onPrepared(MediaPlayer mp) 
			        	{  
			        		mp.start(); 
			        		mp.seekTo(mMusicPos);
			        	} 
			        }); 					
			        mVerdictMusicPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			        // Seeking before start resumes where the last pause stopped.
			        mVerdictMusicPlayer.seekTo(mMusicPos);
			        mVerdictMusicPlayer.start();
			        
			        // Rewinding and restarting on completion makes the track loop without end.
			        mVerdictMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			        {			        	
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							mp.seekTo(0);
							mp.start();
						}
					});	
				} 				
				catch (IllegalArgumentException e) 
				{ 
					e.printStackTrace(); 
				} catch (SecurityException e)
				{ 
					e.printStackTrace(); 
				} catch (IllegalStateException e)
				{
					e.printStackTrace(); 
				} catch (Resources.NotFoundException e)
				{
					e.printStackTrace(); 
				}
			} 			
		}
	}

	/**
	 * Returns the music stream's volume over its maximum, minus 0.01, for example 7 / 15 - 0.01 = 0.4567.
	 * It returns 1.0 when no audio manager exists yet.
	 */
	@SuppressWarnings("deprecation")
	private float getCurrentVolume()
	{
		if ( mAudioManager != null )
			return (float)mAudioManager.getStreamVolume(  AudioManager.STREAM_MUSIC ) / mAudioManager.getStreamMaxVolume(  AudioManager.STREAM_MUSIC ) - 0.01f;
		else
			return 1.0f;
	}
	
	/**
	 * A transient loss pauses and a regain resumes, or restores the volume after ducking. A
	 * permanent loss releases the player and gives up focus, so only toogleSound or onResume can
	 * create a new one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT )
		{
			if ( mVerdictMusicPlayer != null )
			{
				mVerdictMusicPlayer.pause();
			}
		}
		else if ( focusChange == AudioManager.AUDIOFOCUS_GAIN )
		{
			if ( mVerdictMusicPlayer != null )
			{
				if ( mVerdictMusicPlayer.isPlaying() )
				{
					float volume = getCurrentVolume(); 
					mVerdictMusicPlayer.setVolume(volume, volume);
				}
				else
					mVerdictMusicPlayer.start();
			}			
		}
		else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS )
		{
			if ( mVerdictMusicPlayer != null )
				mVerdictMusicPlayer.release();
			mVerdictMusicPlayer = null;
			
			if ( mAudioManager != null )
				mAudioManager.abandonAudioFocus(this);
		}
		else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK )
		{
			if ( mVerdictMusicPlayer != null )
				mVerdictMusicPlayer.setVolume(0.1f, 0.1f);
		}
	}
		
	/**
	 * Decided by the tree for the file of the item the reader started with; the night, background
	 * and music choices all depend on it.
	 */
	private boolean isVerdictFile()
	{		
		return Tree.getInstance().isVerdictFile( new File(startingHitem.getFilename()) );
	}
	
	/**
	 * Verdict files always use the colored background, whatever the base setting says.
	 */
	protected boolean
	getBackgroundInReader()
	{
		if ( isVerdictFile() )
			return true;
		else
			return super.getBackgroundInReader();
	}

	public boolean
	getNightMode()
	{
		if ( isVerdictFile() )
			return false;
		else
			return super.getNightMode();
	}
	
	/**
	 * The preference is stored before tryInitVerdictMusicPlayer runs because that method checks
	 * it; when a player exists it is just restarted.
	 */
	public void
	toogleSound()
	{
		if ( (mVerdictMusicPlayer != null) && (mVerdictMusicPlayer.isPlaying()) )
		{
			mVerdictMusicPlayer.pause();
			(new Prefs()).setVerdictMusicOn(false);
		}
		else
		{
			(new Prefs()).setVerdictMusicOn(true);
			if ( mVerdictMusicPlayer == null )
				tryInitVerdictMusicPlayer();
			else
				mVerdictMusicPlayer.start();
		}
	}
	
	public boolean
	isSoundOn()
	{
		return (new Prefs()).isVerdictMusicOn();
	}
	
	/**
	 * Inflates the tree book layout and puts the animated status panel at the top.
	 */
	@Override
	protected View
	alternativeInflate(LayoutInflater li)
	{
		View content = li.inflate(TheApp.RM().get_layout_treebook_view(), null);
		isAnimationStatusPanel = true;
		isStatusPanelAtBottom = false;
		return content;
	}
		
	/**
	 * Reports the touch as handled only while the buy panel is visible.
	 */
	@Override
	protected boolean onTouch(float x, float y, int action)
	{
		return (mBuyPanel.getVisibility() == View.VISIBLE);
	}

	private TreeBookView 
	getTreeBookView()
	{
		return (TreeBookView)m_readerView;
	}

	@Override
	protected void updateStatusPanelBackground()
	{
		
	}
	
	/**
	 * The listener labels both radio buttons with prices when known, and without a price
	 * otherwise. A successful purchase hides the panel and a failed one shows a toast. The panel
	 * appears 700 ms later, after the canvas data is refreshed.
	 */
	public void
	showBuyPanel()
	{
		IABManager.AnswerListener listener = new IABManager.AnswerListener()
		{			
			@Override
			public void onUpdate(IABManager im)
			{
				String price1 = getTreeBookView().getTreeNode().getPrice();
				
				if ( price1 == null )
					mRadioBuyChapter.setText( getString(TheApp.RM().treebook_get_string_buy_chapter()) );
				else
					mRadioBuyChapter.setText( getString(TheApp.RM().treebook_get_string_buy_chapter_by(), price1) );
						
				String price2 = im.getPrice(null); // null means book
				
				if ( price2 == null )
					mRadioBuyBook.setText( getString(TheApp.RM().treebook_get_string_buy_book()) );
				else
					mRadioBuyBook.setText( getString(TheApp.RM().treebook_get_string_buy_book_by(), price2) );
			}
			
			@Override
			public void onPurchase(IABManager im, String sku, boolean bSuccess)
			{
				YandexAppMetrica.eventBuy(bSuccess, im, sku);
				
				if ( bSuccess )
					hideBuyPanel();
				else
					Toast.makeText(TreeReader.this, TheApp.RM().treebook_get_string_purchase_failed(), Toast.LENGTH_LONG).show();
			}
		};

		IABManager.getInstance(listener).restorePurchase(null);
			
		Handler h = new Handler();
		
		h.postDelayed(new Runnable()
		{			
			@Override
			public void run()
			{
				mTreeCanvas.updateData();
				mBuyPanel.setVisibility(View.VISIBLE);
				mBuyPanelAnimated.startAnimation(mBuyPanelShowAnimation);
			}
		}, 700);
	}

	/**
	 * The position is saved before release so the next player can seek to it. The field is nulled
	 * even when release throws, so onResume always builds a fresh player.
	 */
	@Override
	protected void onPause()
	{
		if ( mVerdictMusicPlayer != null )
		{					
			try
			{
				mMusicPos = mVerdictMusicPlayer.getCurrentPosition();
				
				if ( mAudioManager != null )
					mAudioManager.abandonAudioFocus(this);
				
				mVerdictMusicPlayer.release();				
			} catch ( IllegalStateException ex ) 
			{
				ex.printStackTrace();
				YandexAppMetrica.exception("onPause", ex);
			}

			mVerdictMusicPlayer = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// While the buy panel is up, the tree animation is restarted 500 ms after resume, as at
		// the end of the show animation.
		if ( (mBuyPanel != null) && (mBuyPanel.getVisibility() == View.VISIBLE) )
		{
			if ( mTreeCanvas != null )
			{
				mTreeCanvas.resetAnimation();
				TheApp.runOnUiThreadDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mTreeCanvas.animateTree(null);
					}
				}, 500);
			}
		}
		
		if ( (new Prefs()).isVerdictMusicOn() )
			tryInitVerdictMusicPlayer();
	}
	
	/**
	 * The panel becomes GONE through the hide animation's end callback, not here.
	 */
	private void 
	hideBuyPanel()
	{
		mBuyPanelAnimated.startAnimation(mBuyPanelHideAnimation);
		
		mTreeCanvas.resetAnimation(); // No more animation
	}
	
	/**
	 * Closes this reader and, when the tree has a previous node, opens that node's file in a new
	 * reader.
	 */
	public void
	onBuyPanelBack(View view)
	{		
		doFinish();
		
		TreeNode tn = Tree.getInstance().getPreviousNode(); 
		
		if ( tn != null )
			EntityMan.launchTreeBook(TreeReader.this, tn.getFile().getAbsolutePath(), false, false);
	}
	
	@Override
	public void
	onBackPressed()
	{
		if ( (mBuyPanel != null) && (mBuyPanel.getVisibility() == View.VISIBLE) )
			onBuyPanelBack(null);		
		else
			super.onBackPressed();
	}

	/**
	 * The chapter radio buys only the current node; any other choice buys the whole book.
	 */
	public void
	onBuyPanelBuy(View view)
	{
		if ( mRadioBuyChapter.isChecked() )
			getTreeBookView().getTreeNode().buy(this);
		else
			Tree.getInstance().buyAllBook(this);
	}
	
	@Override
	protected void
	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The billing manager gets the result first; only results it does not handle reach the
		// base reader.
		TheApp.LOG(LOG_TAG + ":onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Pass on the activity result to the helper for handling
		if ( IABManager.getInstance().handleActivityResult(requestCode, resultCode, data) ) 
		{
			Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Turns off the base reader's brightness coordinator for this screen.
	 */
	@Override
	protected boolean isBrightnessCoordinatorEnabled() 
	{
		return false;
	}	
}
