/*
 * Shows the book's chapter tree on a TreeCanvas and turns taps on nodes into opening a chapter,
 * opening a verdict, or an on-screen dialog shown when the node is not bought. On a fresh launch,
 * onCreate may send the user to help first. onResume then reveals the tree, either after a
 * cover-opening animation or directly, and once the first tree animation ends, node 0 is opened
 * after 1.5 s. The click dialog holds one pending Runnable; Go runs it, and both Go and Back clear
 * it. Back closes the open overlay before it leaves the screen, and a configuration change
 * rebuilds the about panel for the new orientation.
 */
package com.mitabex.ebookengine.treebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.treebook.analytics.YandexAppMetrica;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.ui.HelpActivity;
import com.mitabex.ebookengine.treebook.ui.TreeCanvas;
import com.mitabex.ebookengine.treebook.ui.VerdictCoverActivity;
import com.mitabex.ebookengine.ui.animation.CoverOpenAnimation;

import java.io.File;

public class TreeActivity extends EbrActivity {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = TreeActivity.class.getSimpleName();
	
	private TreeCanvas canvas;
	/**
	 * Stays true until the first tree animation finishes; it picks the cover and colour mode in
	 * onResume and allows node 0 to be opened automatically once.
	 */
	private boolean mIsFirstStart = true;
	/**
	 * Cleared when help is forced open on first start, so the cover animation is skipped for this
	 * instance.
	 */
	private boolean mWithCover = true;
	
	/**
	 * Both animations scale the dialog around its centre, growing from 0 to full size and
	 * shrinking back.
	 */
	private Animation mClickDialogShowAnimation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
	private Animation mClickDialogHideAnimation = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
	private View mClickDialog, mClickDialogAnimated;
	private TextView mClickDialogText, mClickDialogTextGo, mClickDialogTextBack;
	/**
	 * Action the dialog's Go button will run; it is replaced by each showClickDialog call and
	 * cleared after use or on Back.
	 */
	private Runnable mClickDialogOnClick;
	
	private View mAboutDialog;
	
	private static final String WITH_COVER = "WITH_COVER"; 
	private static final String OPEN_THIS = "OPEN_THIS"; 
	
	/**
	 * Used when another screen opens the tree. It always skips the cover, and when bookUrl is
	 * non-null, onCreate opens that book on top at once.
	 */
	public static void show(Activity from, String bookUrl)
	{
		Intent intent = new Intent(from, TreeActivity.class);
		intent.putExtra(WITH_COVER, false);
		if (null != bookUrl)
		{
			intent.putExtra(OPEN_THIS, bookUrl);
		}
		from.startActivity(intent);
	}
	
	@Override
	protected View getMainView()
	{
		return findViewById(TheApp.RM().treebook_get_id_rootview());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		init();
		
		TheApp.WaitForEngineInitialized();
		
		TreeCanvas.ResizeBitmaps();
		
		// A first start is any fresh launch. If help was never shown, it opens help at once and
		// turns off the cover animation for this instance.
		mIsFirstStart = savedInstanceState == null;
		if (mIsFirstStart && !new Prefs().isHelpShowed())
		{
			mWithCover = false;
			onHelp(null);
		}
		
		setContentView(TheApp.RM().treebook_get_layout_activity_tree());
		IABManager.getInstance().restorePurchase(null);

        mClickDialog = findViewById(TheApp.RM().treebook_get_id_clickDialog());
        mClickDialogAnimated = findViewById(TheApp.RM().treebook_get_id_clickDialogAnimated());
        mClickDialogText = (TextView) findViewById(TheApp.RM().treebook_get_id_clickDialogText());
        mClickDialogTextGo = (TextView) findViewById(TheApp.RM().treebook_get_id_clickDialogTextGo());
        mClickDialogTextBack = (TextView) findViewById(TheApp.RM().treebook_get_id_clickDialogTextBack());
        // Both views become visible when the grow animation starts and are hidden only when the
        // shrink animation ends, so the dialog stays on screen for the whole of each animation.
        mClickDialogShowAnimation.setAnimationListener(new Animation.AnimationListener()
        {
	        @Override
	        public void onAnimationStart(Animation animation)
	        {
				mClickDialog.setVisibility(View.VISIBLE);
				mClickDialogAnimated.setVisibility(View.VISIBLE);
	        }
	        
	        @Override
	        public void onAnimationRepeat(Animation animation)
	        {}
	        
	        @Override
	        public void onAnimationEnd(Animation animation)
	        {}
        });
        mClickDialogHideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
	        @Override
	        public void onAnimationStart(Animation animation)
	        {}
	        
	        @Override
	        public void onAnimationRepeat(Animation animation)
	        {}
	        
	        @Override
	        public void onAnimationEnd(Animation animation)
	        {
				mClickDialog.setVisibility(View.GONE);
				mClickDialogAnimated.setVisibility(View.GONE);
	        }
        });
        mClickDialogShowAnimation.setDuration(300);
        mClickDialogHideAnimation.setDuration(300);

		canvas = (TreeCanvas) findViewById(TheApp.RM().treebook_get_id_canvas());
		canvas.setOnNodeSelectedListener(new TreeCanvas.OnNodeSelectedListener()
		{
			@Override
			public void OnNodeSelected(final TreeNode node, boolean longClick)
			{
				// A tap on a node whose file is missing or null does nothing.
				File file = node.getFile();				
				if (null != file && file.exists())
				{
					// A long click on a node that has a verdict file opens the verdict if the node
					// is bought. Otherwise it offers a dialog leading back to a chapter.
					if (longClick && null != node.getVerdictFile()) // verdict long click
					{
						if (node.isBought())
						{
							VerdictCoverActivity.launchTreeBook(TreeActivity.this, node.getVerdictFile().getAbsolutePath());
						}
						else
						{
							showClickDialog(
								TheApp.RM().treebook_get_string_click_dialog_text_verdict(),
								TheApp.RM().treebook_get_string_click_dialog_button_back_to_chapter(),
								TheApp.RM().treebook_get_string_click_dialog_button_close(),
								new Runnable()
								{
									@Override
									public void run()
									{
										// Walks up while the parent is not bought. Trace: node A's
										// parent B is not bought and B's parent C is bought, so
										// the loop steps to B and stops, giving n = B, the first
										// unbought node under a bought one. With no bought
										// ancestor, the loop ends at the root.
										TreeNode curNode = node;
										TreeNode nextNode = curNode.getParentNode();
										while(nextNode != null && !nextNode.isBought())
										{
											curNode = nextNode;
											nextNode = curNode.getParentNode();
										}
										final TreeNode n = curNode;
										// The current node is set and the previous node cleared
										// before launching, so the reader starts fresh from n.
										Tree.getInstance().setCurrentNode(n);
										Tree.clearPreviousNode();
										EntityMan.launchTreeBook(TreeActivity.this, n.getFile().getAbsolutePath(), false, false);
									}
								});
						}
					}
					else if (node.isBought())
					{
						// A bought node opens directly, and the long-click flag is passed through
						// to the reader.
						Tree.getInstance().setCurrentNode(node);
						EntityMan.launchTreeBook(TreeActivity.this, file.getAbsolutePath(), false, longClick);
					}
					else
					{
						if (longClick)
						{
							// A long click on an unbought node without a verdict uses the same
							// upward walk as the verdict case, with a dialog text for a chapter
							// node.
							showClickDialog(
								TheApp.RM().treebook_get_string_click_dialog_text_chapter_node(),
								TheApp.RM().treebook_get_string_click_dialog_button_go_to_chapter(),
								TheApp.RM().treebook_get_string_click_dialog_button_close(),
								new Runnable()
								{
									@Override
									public void run()
									{
										TreeNode curNode = node;
										TreeNode nextNode = curNode.getParentNode();
										while(nextNode != null && !nextNode.isBought())
										{
											curNode = nextNode;
											nextNode = curNode.getParentNode();
										}
										final TreeNode n = curNode;
										Tree.getInstance().setCurrentNode(n);
										Tree.clearPreviousNode();
										EntityMan.launchTreeBook(TreeActivity.this, n.getFile().getAbsolutePath(), false, false);
									}
								});
						}
						else
						{
							// On a short tap, an unbought node whose parent is bought opens
							// directly.
							final TreeNode parent = node.getParentNode();
							if (parent.isBought())
							{
								Tree.getInstance().setCurrentNode(node);
								Tree.clearPreviousNode();
								EntityMan.launchTreeBook(TreeActivity.this, file.getAbsolutePath(), false, false);
							}
							else
							{
								showClickDialog(
									TheApp.RM().treebook_get_string_click_dialog_text_chapter_tablet(),
									TheApp.RM().treebook_get_string_click_dialog_button_back_to_chapter(),
									TheApp.RM().treebook_get_string_click_dialog_button_close(),
									new Runnable()
									{
										@Override
										public void run()
										{
											// This walk starts one level higher, so nextNode ends
											// as the child of the first bought ancestor. With A
											// under unbought B under bought C, it gives B, the
											// same result as the walks above.
											TreeNode curNode = parent;
											TreeNode nextNode = node;
											while(curNode != null && !curNode.isBought())
											{
												nextNode = curNode;
												curNode = nextNode.getParentNode();
											}
											final TreeNode n = nextNode;
											Tree.getInstance().setCurrentNode(n);
											Tree.clearPreviousNode();
											EntityMan.launchTreeBook(TreeActivity.this, n.getFile().getAbsolutePath(), false, false);
										}
									});
							}
						}
					}
				}
			}
		});

		// A book requested through show() opens as soon as setup has finished.
		String bookUrl = getIntent().getStringExtra(OPEN_THIS);
		if (null != bookUrl)
		{
			EntityMan.launchTreeBook(this, bookUrl, false, false);
		}
	}
	
	/**
	 * Hook for subclasses. It runs after super.onCreate and before the engine wait and the layout
	 * inflation.
	 */
	protected void init()
	{}
	
	/**
	 * Stores the action, fills the three texts, then shows the dialog 700 ms later. A second call
	 * within that delay replaces the action, and both posted shows still run.
	 */
	public void showClickDialog(int textId, int goId, int backId, Runnable onClick)
	{
		mClickDialogOnClick = onClick;
		
		mClickDialogText.setText(textId);
		mClickDialogTextGo.setText(goId);
		mClickDialogTextBack.setText(backId);
		
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mClickDialog.setVisibility(View.VISIBLE);
				mClickDialogAnimated.startAnimation(mClickDialogShowAnimation);
			}
		}, 700);
	}
	
	private void hideClickDialog()
	{
		mClickDialogAnimated.startAnimation(mClickDialogHideAnimation);
	}

    @Override
    public void onBackPressed()
    {
    	// Back closes the click dialog first, then the about panel, and leaves the screen only
    	// when neither is visible.
    	if (mClickDialog != null && mClickDialog.getVisibility() == View.VISIBLE)
    		onClickDialogBack(null);
    	else
    	if (mAboutDialog != null && mAboutDialog.getVisibility() == View.VISIBLE)
    		onAboutClose(null);
    	else
    		super.onBackPressed();
    }

    public void onClickDialogGo(View view)
	{
		hideClickDialog();
		if (null != mClickDialogOnClick)
		{
			mClickDialogOnClick.run();
			// Cleared after running, so a second Go tap cannot repeat the launch.
			mClickDialogOnClick = null;
		}
	}

    public void onClickDialogBack(View view)
	{
		hideClickDialog();
		mClickDialogOnClick = null;
	}
	
	public void onClickDialogBackground(View v)
	{
		onClickDialogBack(v);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (null != canvas)
		{
			canvas.hideTree();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (canvas == null)
			finish();
			
		TheApp.setCurrentView(null);
		
		canvas.updateData();
		// On first start the tree is drawn in colour mode. It animates directly when help was
		// forced or when the intent asks for no cover (WITH_COVER defaults to true, and show()
		// sets it false); otherwise it animates after the cover opens. Later resumes animate 500
		// ms after returning.
		if (mIsFirstStart)
		{
			canvas.showTree(false);
			canvas.setColorMode(true);
			if (!mWithCover || !getIntent().getBooleanExtra(WITH_COVER, true))
			{
				animateTree();
			}
			else
				CoverOpenAnimation.startAnimation(findViewById(TheApp.RM().treebook_get_id_cover()), new Runnable()
				{
					@Override
					public void run()
					{
						animateTree();
					}
				});
		}
		else
		{
			canvas.showTree(false);
			canvas.setColorMode(false);
			TheApp.runOnUiThreadDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					animateTree();
				}
			}, 500);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// After a configuration change the tree is redrawn, and an open about panel is closed and
		// reopened so that the panel for the new orientation is used.
		if (null != canvas)
			canvas.showTree(true);
		
		if (mAboutDialog != null && mAboutDialog.getVisibility() == View.VISIBLE)
		{
			onAboutClose(null);
			onAbout(null);
		}
	}
	
	/**
	 * Hides the cover view and animates the tree. Its completion callback clears mIsFirstStart
	 * before scheduling the node-0 launch, so that launch happens only once per instance.
	 */
	private void animateTree()
	{
		int coverId = TheApp.RM().treebook_get_id_cover();
		findViewById(coverId).setVisibility(View.GONE);
		if (null != canvas)
			canvas.animateTree(new Runnable()
			{
				@Override
				public void run()
				{
					if (mIsFirstStart)
					{
						mIsFirstStart = false;
						TheApp.runOnUiThreadDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								Tree.getInstance().setCurrentNode(Tree.getInstance().getNode(0));
								EntityMan.launchTreeBook(TreeActivity.this, Tree.getInstance().getNode(0).getFile().getAbsolutePath(), false, false);
							}
						}, 1500);
					}
				}
		});
	}

	@SuppressWarnings("deprecation")
    public void onAbout(View view)
	{
		TextView tvVersion, tvWeb, tvEmail;
		if (TheApp.isLandscapeOrientation())
		{
			mAboutDialog = findViewById(TheApp.RM().treebook_get_id_about_panel_land());
			tvVersion = (TextView) mAboutDialog.findViewById(TheApp.RM().treebook_get_id_tvVersion_land());
			tvWeb = (TextView) mAboutDialog.findViewById(TheApp.RM().treebook_get_id_tvWeb_land());
			tvEmail = (TextView) mAboutDialog.findViewById(TheApp.RM().treebook_get_id_tvEmail_land());
		}
		else
		{
			mAboutDialog = findViewById(TheApp.RM().treebook_get_id_about_panel());
			tvVersion = (TextView) mAboutDialog.findViewById(TheApp.RM().treebook_get_id_tvVersion());
			tvWeb = (TextView) mAboutDialog.findViewById(TheApp.RM().treebook_get_id_tvWeb());
			tvEmail = (TextView) mAboutDialog.findViewById(TheApp.RM().treebook_get_id_tvEmail());
		}
		mAboutDialog.setVisibility(View.VISIBLE);
		
		// Make web link
        String webUrl = getString(TheApp.RM().get_string_treebook_web());
        SpannableString content = new SpannableString(webUrl);
        // Only the text from index 5 to the end is underlined and coloured, so the leading
        // characters stay plain. A string shorter than 5 characters would make setSpan throw.
        content.setSpan(new UnderlineSpan(), 5, webUrl.length(), 0);
        content.setSpan(new ForegroundColorSpan(TheApp.RM().get_color_href_color()), 5, webUrl.length(), 0);
        tvWeb.setText(content);
        tvWeb.setClickable(true);
        tvWeb.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
            {
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setData(Uri.parse(TheApp.RM().getWebUrl()));
    			startActivity(i);
			}
		});
        
        // Make email link
        String emailMsg = getString(TheApp.RM().treebook_get_string_treebook_aboutEmail());
        content = new SpannableString(emailMsg);
        // The same styling starts at index 8 for the email text.
        content.setSpan(new UnderlineSpan(), 8, emailMsg.length(), 0);
        content.setSpan(new ForegroundColorSpan(TheApp.RM().get_color_href_color()), 8, emailMsg.length(), 0);
        tvEmail.setText(content);
        tvEmail.setClickable(true);
        tvEmail.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
            {
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			i.setData(Uri.parse(TheApp.RM().getEmailUrl()));
    			startActivity(i);
			}
		});

        // The version label shows the package's versionName. If the package lookup fails, the
        // label keeps its layout text.
        try
		{
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			tvVersion.setText(pi.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{ /* OK: no version name */ }
	}
	
	public void onAboutClose(View view)
	{
		mAboutDialog.setVisibility(View.GONE);
	}
	
	public void onClickAboutDialogBackground(View v)
	{
		onAboutClose(v);
	}
	
	public void onHelp(View v)
	{
		// A null view marks the automatic call from onCreate, and that is passed on to
		// HelpActivity.
		HelpActivity.show(this, v == null);
		
		// On devices with a low memory class this activity finishes rather than staying under
		// help. For the automatic call the transition animation is also suppressed.
		if (TheApp.isMemoryClassLow())
		{
			if (v == null)
				overridePendingTransition(0, 0);
			finish();
		}
	}
	
	public void onFacebook(View view)
	{
		// Builds a plain-text share intent and always goes through a chooser. The analytics event
		// is recorded only if startActivity does not throw.
		Intent msgShareIntent = new Intent(android.content.Intent.ACTION_SEND);
		msgShareIntent.setType("text/plain");
		msgShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(TheApp.RM().get_string_app_name()));
		msgShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(TheApp.RM().treebook_get_string_share_book_text(), TheApp.RM().getWebUrl()));
		msgShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// always use chooser dialog
		try
		{
			startActivity(Intent.createChooser(msgShareIntent, getString(TheApp.RM().treebook_get_string_share_title())));
			YandexAppMetrica.event(YandexAppMetrica.Event.share_book);
		} 
		catch (ActivityNotFoundException e)
		{
			// Shown when no activity can handle the chooser.
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

	}
	
	public void onAB(View view)
	{
		// Opens a fixed store URL through ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.mitabex.akuninbook"));
		startActivity(intent);
	}

	public void onBack(View view)
	{
		// Closes the tree screen directly, without the overlay checks that onBackPressed makes.
		finish();
	}
}
