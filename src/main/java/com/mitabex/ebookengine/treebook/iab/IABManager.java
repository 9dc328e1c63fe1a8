/*
 * Chooses and holds one store-specific billing object and builds the SKU strings that tie tree
 * nodes to store products. It keeps fetched prices in memory and stores purchases as boolean flags
 * in the private preferences file iab.cfg. Subclasses request store data for getAllSkus(), feed
 * results back through setPrice and setBoughtNode, and report to the AnswerListener held in
 * mOnFinish. The constructor opens the preferences, so isBoughtNode and the chapter counts need an
 * instance from getInstance. isYandexPromo separately caches whether one package is installed.
 */
package com.mitabex.ebookengine.treebook.iab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class IABManager
{
	public enum StoreType {Test, Auto, Google, Amazon, Yandex}
	protected static final int RC_REQUEST = 10001;
	private static final String PREFS_FILENAME = "iab.cfg";
	private static final String PREFKEY_BOUGHT_NODES = "BOUGHT_NODES_";
	private static final String LOG_TAG = "IABManager";
	protected static IABManager instance;
	/**
	 * Read once when the class is initialised; getStoreType returns every value except Auto
	 * unchanged.
	 */
	private static final StoreType IAB_STORE = TheApp.RM ().getStartingIABStoreType ();
	private SharedPreferences m_prefs;
	private HashMap<String, String> mPrice = new HashMap<String, String> ();
	protected AnswerListener mOnFinish = null;
	
	public static interface AnswerListener
	{
		public void onUpdate (IABManager instance);
		public void onPurchase (IABManager instance, String node_sku, boolean success);
	}
	
	protected static StoreType getStoreType ()
	{
		// Auto is resolved again on each call from the app's installer. No installer recorded, or
		// one starting with com.amazon, gives Amazon. The Play Store package gives Google, and any
		// other installer gives Yandex.
		if (IAB_STORE == StoreType.Auto)
		{
			PackageManager pm = TheApp.getStaticApplicationContext ().getPackageManager ();
			String installerPackageName = pm.getInstallerPackageName (TheApp.getStaticApplicationContext ().getPackageName ());
			if (installerPackageName == null)
			{
				return StoreType.Amazon;
			}
			else
			{
				Log.w (LOG_TAG, "getStoreType installerPackageName=" + installerPackageName);
				if (installerPackageName.startsWith ("com.amazon"))
				{
					return StoreType.Amazon;
				}
				else if ("com.android.vending".equals (installerPackageName))
				{	
					return StoreType.Google;
				}
				else
				{
					return StoreType.Yandex;
				}
			}
		}
		else
			return IAB_STORE;
	}

	/**
	 * Chapter SKUs are the package name plus .chapter_ plus the node id, lowercased as a whole:
	 * package com.example.reader and id A1 give com.example.reader.chapter_a1. A null id gives the
	 * whole-book SKU com.example.reader.all_book, which is not lowercased.
	 */
	public static String getSku (String node_id)
	{
		final String sku_prefix = TheApp.getStaticApplicationContext ().getPackageName ();
		if (node_id == null)
			return sku_prefix + ".all_book";
		else
		{
			return (sku_prefix + ".chapter_" + node_id).toLowerCase ();
		}
	}

	/**
	 * Always starts with the whole-book SKU, then adds the SKU of each tree node whose isBought()
	 * is false. If the tree returns no node list, only the whole-book SKU is returned.
	 */
	protected String[] getAllSkus ()
	{
		String[] sku_list_to_check_inventory = null;
		ArrayList<String> sku_list = new ArrayList<String> ();
		sku_list.add (getSku (null)); // All book
		ArrayList<TreeNode> tree_nodes = Tree.getInstance ().toNodesArray ();
		if (tree_nodes != null)
			for (TreeNode node : tree_nodes)
				if (!node.isBought ())
					sku_list.add (node.getSku ());
		sku_list_to_check_inventory = sku_list.toArray (new String[sku_list.size ()]);
		return sku_list_to_check_inventory;
	}
	
	protected void setPrice (String sku, String value)
	{
		Log.d (LOG_TAG, "setPrice(" + sku + ", " + value + ")");
		mPrice.put (sku, value);
	}

	/**
	 * Returns null until a subclass has stored a price for this SKU through setPrice; a null
	 * node_id looks up the whole-book price.
	 */
	public String getPrice (String node_id)
	{
		String sku = getSku (node_id);
		String price = mPrice.get (sku);
		return price;
	}

	public boolean isBoughtNode (String sku)
	{
		// A chapter counts as bought if its own flag or the whole-book flag is set, so one
		// whole-book purchase makes every node report bought. The key is BOUGHT_NODES_ plus the
		// SKU.
		boolean b = m_prefs.getBoolean (PREFKEY_BOUGHT_NODES + sku, false) || m_prefs.getBoolean (PREFKEY_BOUGHT_NODES + getSku (null) /*All book*/, false);
		return b;
	}
	protected void setBoughtNode (String sku)
	{
		// commit writes synchronously; this class only ever sets flags to true.
		m_prefs.edit ().putBoolean (PREFKEY_BOUGHT_NODES + sku, true).commit ();
	}
	
	/**
	 * The argument is used directly as the key suffix, so it must be a SKU in the getSku form for
	 * isBoughtNode to match it.
	 */
	public void setInitialyBought (String id)
	{
		setBoughtNode (id);
	}
	
	/**
	 * Because isBoughtNode also checks the whole-book flag, after a whole-book purchase this
	 * equals the node count and getUnboughtChaptersCount returns 0.
	 */
	public int getBoughtChaptersCount ()
	{
		int n = 0;
		for (TreeNode node : Tree.getInstance ().toNodesArray ())
		{
			if (isBoughtNode (node.getSku ()))
				n++;
		}
		return n;
	}

	public int getUnboughtChaptersCount ()
	{
		int n = 0;
		for (TreeNode node : Tree.getInstance ().toNodesArray ())
		{
			if (!isBoughtNode (node.getSku ()))
				n++;
		}
		return n;
	}

	public static TreeNode getNodeBySku (String sku)
	{
		for (TreeNode node : Tree.getInstance ().toNodesArray ())
			if (node.getSku ().equals (sku))
				return node;
		return null;
	}
	
	public static IABManager getInstance ()
	{
		return getInstance (null);
	}
	/**
	 * Only the first call creates the instance: Test gives IABManager_Test, Google or Yandex give
	 * IABManager_GP, and anything else gives IABManager_Amazon. Later calls with a listener
	 * replace mOnFinish; calls with null keep the current one.
	 */
	public static IABManager getInstance (AnswerListener onFinish)
	{
		if (instance == null)
		{
			Log.w (LOG_TAG, "IABManagergetInstance new");
			if (getStoreType () == StoreType.Test)
			{
				if (onFinish == null)
					instance = new IABManager_Test ();
				else
					instance = new IABManager_Test (onFinish);
			}
			else if (getStoreType () == StoreType.Google || getStoreType () == StoreType.Yandex)
			{
				if (onFinish == null)
					instance = new IABManager_GP ();
				else
					instance = new IABManager_GP (onFinish);
			}
			else
			{
				if (onFinish == null)
					instance = new IABManager_Amazon ();
				else
					instance = new IABManager_Amazon (onFinish);
			}
		}
		else if (onFinish != null)
		{
			instance.mOnFinish = onFinish;
		}
		return instance;
	}

	public IABManager ()
	{
		Log.e (LOG_TAG, "IABManagergetInstance ----------- new IABManager()");
		// Every subclass constructor reaches this one, so m_prefs is set before any purchase flag
		// is read or written.
		m_prefs = TheApp.getStaticApplicationContext ().getSharedPreferences (PREFS_FILENAME, Context.MODE_PRIVATE);
	}
	
	protected IABManager (AnswerListener onFinish)
	{
		this ();
		mOnFinish = onFinish;
	}

	public abstract void buy (Context context, String node_sku);
	public abstract boolean handleActivityResult (int requestCode, int resultCode, Intent data);
	public abstract void restorePurchase (ArrayList<String> plurals_sku_list);
	protected abstract void setupIAB (Context context, ArrayList<String> plurals_sku_list);
	protected static void LOG_d (String tag, String msg) { Log.d (tag, msg); }
	protected static void LOG_i (String tag, String msg) { Log.i (tag, msg); }
	protected static void LOG_e (String tag, String msg) { Log.e (tag, msg); }
	
	public static void complain (Context context, String message)
	{
		LOG_e (LOG_TAG, "**** In-App Billing Error: " + message);
	}
	protected void setWaitScreen (Context context, boolean set)
	{
		LOG_e (LOG_TAG, "setWaitScreen: set=" + set);
	}
	private static Boolean mIsYandexPromo = null;
	private static long mIsYandexPromoLastScan = 0;
	public static boolean isYandexPromo ()
	{
		// Rescan installed packages at most once a minute
		if (mIsYandexPromo == null || (System.currentTimeMillis () - mIsYandexPromoLastScan) > 1000*60)
		{
			// The timestamp is set before the scan, so repeat calls within 60,000 ms return the
			// cached result.
			mIsYandexPromoLastScan = System.currentTimeMillis ();
			List<ApplicationInfo> infos = TheApp.getStaticApplicationContext ().getPackageManager ().getInstalledApplications (PackageManager.GET_META_DATA);
			mIsYandexPromo = false;
			for (ApplicationInfo info : infos)
				if (info.packageName.equals ("com.yandex.retail.promoapp"))
				{
					mIsYandexPromo = true;
					// Returns as soon as the package is found, so the debug log below is skipped.
					return mIsYandexPromo;
				}
			Log.d (LOG_TAG, "isYandexPromo: " + mIsYandexPromo);
		}
		return mIsYandexPromo;
	}
}
