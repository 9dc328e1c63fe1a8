/*
 * Node of the book tree, parsed recursively from JSON. Each object has a required name, an
 * optional file, color and type, child "nodes", and a "postText" holding either answers or a
 * verdict file with optional music and url. Files resolve to value plus ".zip" inside the tree's
 * book folder. Verdict and file lookups check this node first, then children in order, and return
 * the first match. Bought state, price and buying go through the IABManager singleton.
 */
package com.mitabex.ebookengine.treebook.tree;

import android.content.Context;
import android.graphics.Color;

import com.mitabex.ebookengine.treebook.iab.IABManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeNode {
	private String mName;
	private String mFile;
	private String mColor = null;
	private String mType;
	private String verdictFile;
	private String verdictMusicFile;
	private String verdictUrl;

	private ArrayList<TreeNode> mNodes = new ArrayList<TreeNode>();

	private ArrayList<Answer> mAnswers = new ArrayList<TreeNode.Answer>();

	protected TreeNode(JSONObject content) throws JSONException {
		// Null content yields a node with null fields and no children; Tree uses this for its
		// empty state.
		if (content == null) return;
		// getString throws JSONException when "name" is absent, which aborts the whole parse.
		mName = content.getString("name");
		if (content.has("file")) mFile = content.getString("file");
		if (content.has("color")) mColor = content.getString("color");
		if (content.has("type")) mType = content.getString("type");
		if (content.has("nodes")) {
			JSONArray nodes = content.getJSONArray("nodes");
			for(int i=0;i<nodes.length();i++) {
				JSONObject node = nodes.getJSONObject(i);
				mNodes.add(new TreeNode(node));
			}
		}
		if (content.has("postText")) {
			JSONObject postText = content.getJSONObject("postText");
			// When "answers" is present the verdict keys are ignored.
			if (postText.has("answers")) {
				JSONArray answers = postText.getJSONArray("answers");
				for (int j = 0; j<answers.length(); j++) {
					JSONObject answer = answers.getJSONObject(j);
					mAnswers.add(new Answer(answer));
				}
			} else if (postText.has("verdict_file")) {
				verdictFile = postText.getString("verdict_file");
				if (postText.has("music")) verdictMusicFile = postText.getString("music");
				if (postText.has("url")) verdictUrl = postText.getString("url");
			}
		}
	}

	public String getName() {
		return mName;
	}

	public String getFilename() {
		// Without a "file" key this gives "null.zip".
		return mFile + ".zip";
	}
	
	public File getFile() {
		return Tree.getBooksDir(getFilename()); 
	}

	public int getCount() {
		return mNodes.size();
	}

	public int getColor() {
		// Missing or "NONE" gives white; any other value must be a format Color.parseColor accepts
		// or it throws IllegalArgumentException.
		if (mColor == null || mColor.equals("NONE")) return Color.WHITE;
		return Color.parseColor(mColor);
	}

	public ColorType getColorType() {
		if (mColor == null || mColor.equals("NONE")) return ColorType.NONE;
		// Exact, case-sensitive match; any other set value, such as "#e5e5ff", counts as BLUE.
		if (mColor.equals("#ffe5e5")) return ColorType.PINK;
		return ColorType.BLUE;  
	}

	public String getType() {
		return mType;
	}
	
	public TreeNode getNode(int position) {
		// An out-of-range index is caught and returns null instead of throwing.
		try {
			return mNodes.get(position);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public int getAnswerCount() {
		return mAnswers.size();
	}

	public Answer getAnswer(int position) {
		// Unlike getNode, a bad index throws here.
		return mAnswers.get(position);
	}

	public File getVerdictFile() {
		if (verdictFile == null) return null;
		return Tree.getBooksDir(verdictFile + ".zip");
	}

	public String getVerdictMusicFile() {
		return verdictMusicFile;
	}
	public String getVerdictUrl() {
		return verdictUrl;
	}
	
	public File getVerdictFile(String filename) {
		if (filename == null) return null;
		// Compares with the raw verdict_file value but returns the ".zip" File.
		if (verdictFile != null && filename.equals(verdictFile)) return getVerdictFile();
		for(TreeNode node : mNodes) {
			File file = node.getVerdictFile(filename);
			if (file != null) return file;
		}
		return null;
	}
	
	public String getVerdictUrl(String filename) {
		if (filename == null) return null;
		if (verdictFile != null && filename.equals(verdictFile)) return getVerdictUrl();
		for(TreeNode node : mNodes) {
			String url = node.getVerdictUrl(filename);
			if (url != null) return url;
		}
		return null;
	}
	
	public boolean isVerdictFile(File file) {
		if (file == null) return false;
		// Only the file's last name component is compared with the stored verdict value.
		if (verdictFile != null && file.getName().equals(verdictFile)) return true;
		for(TreeNode node : mNodes) {
			if (node.isVerdictFile(file)) return true;
		}
		return false;
	}
	
	public TreeNode getParentOfVerdictFile(File file) {
		if (file == null) return null;
		// Returns the node that declares the verdict.
		if (verdictFile != null && file.getName().equals(verdictFile)) return this;
		for(TreeNode node : mNodes) {
			TreeNode n = node.getParentOfVerdictFile(file);
			if (n != null) return n;
		}
		return null;
	}
	
	public String getMusicForVerdictFile(File file) {
		if (file == null) return null;
		if (verdictFile != null && file.getName().equals(verdictFile)) return verdictMusicFile;
		for(TreeNode node : mNodes) {
			String m = node.getMusicForVerdictFile(file);
			if (m != null) return m;
		}
		return null;
	}
	
	@Override
	public String toString() {
		String ret = getName()+":{";
		Iterator<TreeNode> treeNodes = mNodes.iterator();
		while (treeNodes.hasNext()) {
			// Each child is followed by a comma, so root R with leaf children A and B prints
			// "R:{A:{},B:{},}".
			ret += treeNodes.next().toString() + ",";
		}
		ret += "}";
		return ret;
	}

	/**
	 * Pre-order: this node first, then each child's subtree in order.
	 */
	public ArrayList<TreeNode> toNodesArray() {
		ArrayList<TreeNode> ret = new ArrayList<TreeNode>();
		ret.add(this);
		for (int i = 0; i<getCount(); i++) {
			ret.addAll(getNode(i).toNodesArray());
		}
		return ret;
	}

	public TreeNode findNodeByFilename(String fileName) {
		// fileName must not be null, since equals is called on it.
		if (fileName.equals(mFile)) return this;
		TreeNode ret = null;
		for (TreeNode node : mNodes) {
			ret = node.findNodeByFilename(fileName);
			if (ret != null) break;
		}
		return ret;
	}

	public boolean isBought() {
		// Bought state uses the SKU derived from the file name, while getPrice below looks up the
		// raw file name.
		return IABManager.getInstance().isBoughtNode(getSku());
	}

	public String getSku() {
		return IABManager.getSku(mFile);
	}

	public String getPrice() {
		return IABManager.getInstance().getPrice(mFile);
	}

	public void buy(Context context) {
		IABManager.getInstance().buy(context, getSku());
	}

	public void setInitialyBought() {
		IABManager.getInstance().setInitialyBought(getSku());
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by file name alone, so two nodes with the same "file" are equal even if
		// their names differ.
		if (o != null && o instanceof TreeNode)
			return ((TreeNode) o).getFilename().equals(getFilename());
		return false;
	}

	public static class Answer {
		private String text;
	
		private String file;

		public Answer(JSONObject answer) throws JSONException {
			if (answer.has("text")) text = answer.getString("text");
			if (answer.has("file")) file = answer.getString("file");
		}

		public String getText() {
			return text;
		}

		public String getFile() {
			// Gives "null.zip" when the answer has no "file" key.
			return file + ".zip";
		}
	}

	public TreeNode getParentNode() {
		// Searches from the cached tree's root, so the root and the tree itself get null.
		return Tree.getInstance().getRoot().getParentNode(this);
	}

	private TreeNode getParentNode(TreeNode treeNode) {
		// Check direct children first, then search the subtrees
		for (int i = 0; i < getCount(); i++) {
			// Children are matched with equals, so a node with the same file anywhere among them
			// also matches.
			if (getNode(i).equals(treeNode)) return this;
		}
		for (int i = 0; i < getCount(); i++) {
			TreeNode n = getNode(i).getParentNode(treeNode);
			if (n != null) return n;
		}
		return null;
	}

	public  enum ColorType {
		NONE,
		PINK,
		BLUE,
	}
}
