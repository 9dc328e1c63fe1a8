/*
 * Base adapter for the app's lists. getCount reports the item count or a single placeholder row.
 * getView returns either that placeholder (an empty message or progress) or a real row: it reuses
 * rows through ViewHolder, restores the selection box from the set of checked positions, attaches
 * the click handlers the list view supplies, and then calls the subclass's updateView. Holders are
 * mapped to the position they last showed, and per-item ItemData sits in an LRU cache shared by
 * every adapter.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.OnInfoChangedListener;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.FontManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class eBookListAdapter extends BaseAdapter implements
		OnInfoChangedListener {
	private static final String LOG_TAG = "eBookListAdapter";

	/**
	 * Static, so one cache of at most 100 entries, evicting the least recently used, serves every
	 * adapter instance.
	 */
	static private LruCache<Object, ItemData> mData = new LruCache<Object, ItemData>(
			100);

	protected Context mContext;

	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

	/**
	 * Keyed by holder, so binding a recycled holder to a new position replaces its old entry
	 * instead of adding a second one.
	 */
	private HashMap<ViewHolder, Integer> mViewHolders = new HashMap<ViewHolder, Integer>();

	public eBookListAdapter(Context context) {
		this(context, true);
	}

	public eBookListAdapter(Context context, boolean isEnableSelection) {
		mContext = context;
		mIsEnableSelection = isEnableSelection;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	protected void putViewHolder(int position, ViewHolder holder) {
		mViewHolders.put(holder, position);
	}

	/**
	 * Scans the map linearly and returns null when no holder was last bound to that position.
	 */
	protected ViewHolder getViewHolder(int position) {
		for (Map.Entry<ViewHolder, Integer> item : mViewHolders.entrySet()) {
			if (position == item.getValue()) {
				return item.getKey();
			}
		}
		return null;
	}

	protected void resetDataItem(Object param) {
		mData.remove(param);
	}

	protected void updateSingleDataItem(Object param, ItemData data) {
		mData.put(param, data);
	}

	protected ItemData getDataItem(Object param) {
		return mData.get(param);
	}

	/**
	 * Redraws one row in place only when a holder is still mapped to that position; otherwise it
	 * does nothing.
	 */
	public void updateItem(int position) {
		ViewHolder vHolder = getViewHolder(position);
		if (vHolder != null)
			updateView(vHolder, position);
	}

	protected abstract void updateItem(Object param);

	abstract protected void updateData();

	abstract protected void updateView(ViewHolder holder, int position);

	protected void resetAllData() {
		mData.evictAll();
	}

	abstract public int getItemsCount();

	/**
	 * Also sets isShowEmpty and isShowProgress, which getView reads, so getView relies on getCount
	 * having run first. A NullPointerException from getItemsCount counts as zero items. With zero
	 * items the empty row is used whenever isEmptyViewVisible is true; the progress row appears
	 * only when the empty row is disabled, because otherwise size is already 1.
	 */
	public int getCount() {
		int size = 0;
		try {
			size = getItemsCount(); // default implement
		} catch (NullPointerException e) {
			// don't worry
		}

		isShowEmpty = (size == 0) && isEmptyViewVisible();
		if (isShowEmpty) {
			size = 1;
		}

		isShowProgress = (size == 0) && isProgressViewVisible();
		if (isShowProgress) {
			size = 1;
		}

		return size;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Both start true, so a getView call made before any getCount call returns the empty view.
	 */
	private boolean isShowEmpty = true;
	private boolean isShowProgress = true;
	protected boolean isUpdated = false;

	protected boolean isEmptyViewVisible() {
		return true;
	}

	protected boolean isProgressViewVisible() {
		return false;
	}

	protected int getStringResIdAboutEmptyList() {
		return TheApp.RM().get_string_not_found();
	}

	protected View createEmptyView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Typeface font = FontManager.getFont(FontManager.FontFlavour.BOLD);

		View vi = inflater.inflate(TheApp.RM().get_layout_empty_item_view(),
				null);
		TextView text = (TextView) vi.findViewById(TheApp.RM().get_id_text());
		text.setTypeface(font);
		text.setText(getStringResIdAboutEmptyList());

		return vi;
	}

	protected View createProgressView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		FontManager.getFont(FontManager.FontFlavour.BOLD);

		View vi = inflater.inflate(
				TheApp.RM().get_layout_listview_item_progress(), null);

		return vi;
	}

	private HashSet<Integer> mIsChecked = new HashSet<Integer>();

	private boolean mIsSingleSelect = false;
	private boolean mIsEnableSelection;

	public void setSingleSelect(boolean value) {
		mIsSingleSelect = value;
	}

	protected boolean isChecked(int position) {
		return mIsChecked.contains(position);
	}

	/**
	 * In single-select mode, checking a position clears all others and unchecking is ignored, so
	 * toggling the chosen position leaves it checked. In multi-select mode, positions are added or
	 * removed independently.
	 */
	protected void setChecked(int position, boolean isChecked) {
		Log.e(LOG_TAG, "setChecked");
		if (mIsSingleSelect) {
			if (isChecked) {
				mIsChecked.clear();
				mIsChecked.add(position);
			}
		} else {
			if (isChecked) {
				mIsChecked.add(position);
			} else {
				mIsChecked.remove(position);
			}
		}
	}

	/**
	 * In single-select mode each call clears the previous one, so only the last position stays
	 * checked.
	 */
	protected void selectAll() {
		for (int i = 0; i < getCount(); ++i) {
			setChecked(i, true);
		}
	}

	protected void deselectAll() {
		mIsChecked.clear();
	}

	protected void toggleChecked(int position) {
		setChecked(position, !isChecked(position));
	}

	/**
	 * Returns the live set rather than a copy, so callers see and can change the adapter's
	 * selection.
	 */
	final protected Set<Integer> getSelected() {
		return mIsChecked;
	}

	/**
	 * Every checked item must be a File, otherwise the cast throws ClassCastException.
	 */
	final protected File[] getSelectedFiles() {
		ArrayList<File> files = new ArrayList<File>();
		for (Integer id : mIsChecked) {
			files.add((File) getItem(id));
		}
		return files.toArray(new File[files.size()]);
	}

	protected int getRowLayoutResId() {
		return TheApp.RM().get_layout_listview_item();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (isShowEmpty) {
			return createEmptyView();
		} else if (isShowProgress) {
			return createProgressView();
		}

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder viewHolder = null;

		// A recycled row carries its holder as a tag; only rows without one are inflated anew,
		// using parent for layout parameters without attaching to it.
		if (convertView != null && convertView.getTag(R.id.VIEW_HOLDER) != null) {
			viewHolder = (ViewHolder) convertView.getTag(R.id.VIEW_HOLDER);

			viewHolder.root = convertView;
			EbrActivity.fontToAllTextView(viewHolder.filename);
		} else {
			convertView = inflater.inflate(getRowLayoutResId(), parent, false);

			viewHolder = new ViewHolder(convertView);

			if (mIsSingleSelect && viewHolder.selection_box != null) {
				viewHolder.selection_box.setSingleSelect(true);
			}
			// clicking the icon toggles the selection box
			if (mIsEnableSelection && viewHolder.selection_box != null) {
				// Toggling the box fires the checked-change listener set below, so an icon tap
				// also updates the selection set.
				final ViewHolder clickedHolder = viewHolder;
				viewHolder.icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickedHolder.selection_box.toggle();
					}
				});
			}
		}

		if (viewHolder.selection_box != null) {
			if (mIsEnableSelection) {
				viewHolder.selection_box.setVisibility(View.VISIBLE);
				// The listener is cleared before the checked state is restored, so restoring a
				// recycled row does not fire the previous position's listener and change the
				// selection set.
				viewHolder.selection_box.setOnCheckedChangeListener(null);
				viewHolder.selection_box.setChecked(isChecked(position));
				viewHolder.selection_box
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								setChecked(position, isChecked);
								if (mOnCheckedChangeListener != null) {
									mOnCheckedChangeListener.onCheckedChanged(
											buttonView, isChecked);
								}
							}
						});
			} else {
				viewHolder.selection_box.setVisibility(View.GONE);
			}
		}

		// Each bind installs a fresh handler that captures the current position; the parent
		// argument is null and the position is also passed as the id.
		if (mOnItemClickListener != null) {

			viewHolder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnItemClickListener.onItemClick(null, v, position,
							position);
				}

			});
		}

		if (mOnItemLongClickListener != null) {

			viewHolder.root
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return mOnItemLongClickListener.onItemLongClick(
									null, v, position, position);
						}
					});
		}

		// Recorded before updateView so that updateItem(int) can later find this holder by its
		// position.
		putViewHolder(position, viewHolder);
		updateView(viewHolder, position);

		return convertView;
	}

	protected abstract ItemViewFactory getFactory();
}
