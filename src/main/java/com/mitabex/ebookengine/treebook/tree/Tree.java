/*
 * Holds one parsed book tree. getInstance(File) always re-parses content.json from the folder of
 * the given file or directory, while getInstance() returns the cached tree or builds an empty one.
 * The book folder and the current and previous nodes are static, so they are shared across
 * rebuilds. On load the first child node is marked as initially bought.
 */
package com.mitabex.ebookengine.treebook.tree;

import android.content.Context;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.utils.MiscText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Tree extends TreeNode {
    private static Tree mInstance;

	private static TreeNode mPreviousNode;
	private static TreeNode mCurrentNode;
	/**
	 * Default book folder under the app files dir; getContentJsonFile(File) replaces it whenever a
	 * target is given.
	 */
	private static File mTarget = new File(TheApp.getInstance().getFilesDir(), "book");

	private Tree(File target) throws FileNotFoundException, JSONException, IOException {
		super(getContentJson(target));
		if (getCount() > 0) {
			getNode(0).setInitialyBought();
		}
    }

    public static Tree getInstance(File target) {
		try {
			// Always builds a new tree and replaces the cached one; parse or IO errors come out as
			// RuntimeException.
			mInstance = new Tree(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
        return mInstance;
	}
	
	public static Tree getInstance() {
        if (mInstance == null) {
			try {
				// A null target makes getContentJson return null, so the TreeNode constructor
				// leaves an empty tree with no children.
				mInstance = new Tree(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
        return mInstance;
    }

	public void buyAllBook(Context context) {
		// A null file name is passed to getSku to get the SKU for buying the whole book.
		final String sku = IABManager.getSku(null);
		IABManager.getInstance().buy(context, sku);
	}

	public void setCurrentNode(TreeNode currentNode) {
		// Previous is only moved when the node actually changes, so selecting the same node again
		// keeps the history; the String overload always shifts it.
		if (currentNode != mCurrentNode) 
			mPreviousNode = mCurrentNode;
		mCurrentNode = currentNode;
	}

	public void setCurrentNode(String filename) {
		mPreviousNode = mCurrentNode;
		// Only the last path component is matched against node file values; the result is null
		// when nothing matches.
		mCurrentNode = findNodeByFilename(new File(filename).getName());
	}

	public TreeNode getPreviousNode() {
		return mPreviousNode;
	}

	public TreeNode getCurrentNode() {
		return mCurrentNode;
	}
	
	public static void clearPreviousNode() {
		mPreviousNode = null;
	}

	public static void clearCurrentNode() {
		clearPreviousNode();
		mCurrentNode = null;
	}

	@Override
	public ArrayList<TreeNode> toNodesArray() {
		// The list starts at the first child, so this Tree node is not in it; an empty tree gives
		// null.
		TreeNode tn = getNode(0);
		if (tn != null) return tn.toNodesArray();
		return null;
	}
	
	public static File getTreeBookDir() {
		return mTarget;
	}

	private static File getContentJsonFile(File target) {
		if (target != null) {
			// A file target uses its parent, and a parent ending in ".zip" goes up once more; for
			// example book/ch1.zip/page resolves to book.
			if (target.isDirectory())
				mTarget = target;
			else mTarget = target.getParentFile();
			if (mTarget.getAbsolutePath().endsWith(".zip")) {
				mTarget = mTarget.getParentFile();
			}
		} 
		return getContentJsonFile();
	}

	private static JSONObject getContentJson(File target) throws FileNotFoundException, JSONException, IOException {
		if (target == null) {
			return null;
		}
		return new JSONObject(MiscText.InputStreamToString(new FileInputStream(getContentJsonFile(target))));
	}

	public static File getContentJsonFile() {
		return new File(getTreeBookDir(), "content.json");
	}

	public static File getBooksDir(String filename) {
		return new File(getTreeBookDir(), filename);
	}

	public TreeNode getRoot() {
		// Reads the cached singleton, not this instance.
		return getInstance().getNode(0);
	}

	public static boolean isTreeBook(String f) {
		return isTreeBook(new File(f));
	}

	public static boolean isTreeBook(File target) {
		// Resolves the folder the same way as getContentJsonFile but leaves mTarget untouched;
		// true only if that folder directly lists content.json, and a null listing gives false.
		File f = new File(target.getAbsolutePath());
		if (!f.isDirectory()) f = f.getParentFile();
		if (f.getAbsolutePath().endsWith(".zip")) f = f.getParentFile();
		String list[] = f.list();
		if (list != null && list.length > 0) {
			for(String name : list) {
				if (name.equals("content.json")) {
					return true;
				}
			}
		}
		return false;
	}

	public int getCoverResId() {
		return TheApp.RM().treebook_get_drawable_cover_thumbnail();
	}
}
