/*
 * Builds and caches one ItemData for an eFile, using WhatInfo to choose whether to start from
 * EntityMan's entity info or an empty ItemData, and which arguments to pass to the shared
 * MetaInfoExtractor. update retargets the instance and drops the cached result, so the next
 * extract rebuilds it. Setting a listener registers this instance with MetaInfoExtractor.
 * onInfoChanged then merges later updates for the same absolute path into the cached data and
 * forwards the merged map.
 */
package com.mitabex.ebookengine.ebrentity;

import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.Assertion;

public class EntityInfoExtractor implements OnInfoChangedListener{
	
	private eFile m_file = null;
	private ItemData m_info = null;
	/**
	 * Only read inside extract, and only when m_info is null, so changing the mode needs update to
	 * clear the cache.
	 */
	private WhatInfo m_what;
	private OnInfoChangedListener m_listener = null;

	public static int getMetaInfoQueueCount()
	{
		return MetaInfoExtractor.getInstance().getMetaInfoQueueCount();
	}

	public enum WhatInfo
	{
		ALL,
		ALL_NO_FULL_COVER,
		ALL_NO_THUMBNAIL,
		META,
		META_NO_FULL_COVER,
		FULL_COVER_ONLY};

	public EntityInfoExtractor(eFile file)
	{
		// The default mode is ALL_NO_FULL_COVER.
		this(file, WhatInfo.ALL_NO_FULL_COVER);
	}

	public EntityInfoExtractor(eFile file, WhatInfo what)
	{
		update(file, what);
	}

	public void update(eFile file, WhatInfo what)
	{
		this.m_what = what;
		this.m_file = file;
		if(m_info != null)
		{
			// clear() runs on the object earlier extract calls returned, so callers still holding
			// it see it emptied.
			m_info.clear();
			m_info = null;
		}
	}

	public ItemData extract()
	{
		Assertion.check(m_file!=null, "No target file is specified.");
		MetaInfoExtractor miExtractor = MetaInfoExtractor.getInstance();
		// Later calls return the same cached object until update resets it.
		if(m_info == null) 
		{
			switch(m_what){
				case ALL:
					m_info = EntityMan.getEntityInfo(m_file);
					m_info.putAll(miExtractor.extract(m_file.getAbsolutePath(), null));
					break;
				case ALL_NO_THUMBNAIL:
					m_info = EntityMan.getEntityInfo(m_file);
					// The three-argument calls pass one cover key name after the null, while
					// FULL_COVER_ONLY passes that key inside the second argument's array instead.
					m_info.putAll(miExtractor.extract(m_file.getAbsolutePath(), null, "book_cover_page"));
					break;
				case ALL_NO_FULL_COVER:
					m_info = EntityMan.getEntityInfo(m_file);
					m_info.putAll(miExtractor.extract(m_file.getAbsolutePath(), null, "book_cover_page_full"));
					break;
				case META:
					m_info = new ItemData();
					m_info.putAll(miExtractor.extract(m_file.getAbsolutePath(), null));
					break;
				case META_NO_FULL_COVER:
					m_info = new ItemData();
					m_info.putAll(miExtractor.extract(m_file.getAbsolutePath(), null, "book_cover_page_full"));
					break;
				case FULL_COVER_ONLY:
					m_info = new ItemData();
					m_info.putAll(miExtractor.extract(m_file.getAbsolutePath(), new String[]{"book_cover_page_full"}));
					break;
				default:
					m_info = new ItemData();
			}
		}
		return m_info;
	}

	public void setOnInfoChagedListener(OnInfoChangedListener listener)
	{
		m_listener = listener;
		// Passing null unregisters this instance, and any other value registers it, so updates
		// reach onInfoChanged only while a listener is set.
		if(m_listener==null)
			MetaInfoExtractor.getInstance().removeOnInfoChangedListener(this);
		else
			MetaInfoExtractor.getInstance().addOnInfoChangedListener(EntityInfoExtractor.this);
	}

	@Override
	public void onInfoChanged(String itemId, ItemData info) {
		if(!itemId.equals(m_file.getAbsolutePath()))
			return;

		// Updates arriving before extract has built m_info are dropped, not buffered.
		if(m_info!=null && info!=null)
		{
			m_info.putAll(info);
			if(m_listener!=null)
				m_listener.onInfoChanged(itemId, m_info);
		}
	}

}
