/*
 * A reading-history list view backed by HistoryListAdapter. Tapping a row opens that path through
 * EntityMan.launch. The Otto bus drives everything else: a ShowOptionsMenuEvent with item id 2
 * opens an options dialog, and an UpdateHistoryEvent reloads the data. The dialog deletes either
 * the selected entries or the whole history, reloads, and posts update events for the home and
 * file manager screens. The selection is cleared after each button press and when the dialog is
 * dismissed.
 */
package com.mitabex.ebookengine.ui.list;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_History;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateFilemanEvent;
import com.mitabex.ebookengine.eventbus.UpdateHistoryEvent;
import com.mitabex.ebookengine.eventbus.UpdateHomeEvent;
import com.mitabex.ebookengine.ui.ButtonPanel;
import com.mitabex.ebookengine.ui.HistopsButtonPanel;
import com.mitabex.ebookengine.utils.OptionsDialog;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Set;

public class HistoryListView extends eBookListView
{
	private static final String LOG_TAG = HistoryListView.class.getSimpleName();

	public HistoryListView(Context context)
	{
		super(context);
	}
	
	public HistoryListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public HistoryListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	// =================================================================
	
	@Override
	protected void init()
	{
		super.init();
		
		setAdapter(new HistoryListAdapter(getContext()));
	}
	
	@Override
	public boolean onSingleTapUp(int index, View view)
	{
		Log.e(LOG_TAG, "onSingleTapUp index=" + index);
		
		eBookListAdapter adapter = (eBookListAdapter)getAdapter();
		// The context is cast to Activity, so this view must be hosted directly in an Activity.
		EntityMan.launch((Activity)getContext(), (String)adapter.getItem(index));
		
		return true;
	}
	
	// ========================================================================
	
	@Subscribe
	public void onShowOptionsMenu(ShowOptionsMenuEvent event)
	{
		// Пункт меню истории
		if (event.mItemId == 2)
			showOptionsMenu();		
	}
	
	@Subscribe
	public void onUpdateHistory(UpdateHistoryEvent event)
	{
		// Событие об обновлении истории
		
		updateData();
	}

	/**
	 * Otto calls this producer when a subscriber to UpdateHistoryEvent registers, so a newly
	 * registered subscriber receives a reload event at once.
	 */
	@Produce
	public UpdateHistoryEvent produceUpdateHistoryEvent()
	{
		return new UpdateHistoryEvent();
	}
	
	// ========================================================================
	
	@SuppressWarnings("deprecation")
	@Override
	protected void showOptionsMenu()
	{
		// Создаем панель и в меню
		final HistopsButtonPanel buttonPanel = (HistopsButtonPanel) View.inflate(getContext(), TheApp.RM().get_layout_histops_button_panel(), null);
		
		// Обработчик нажатий
		ButtonPanel.IOnPanelButtonClicked listener = new ButtonPanel.IOnPanelButtonClicked() {
			@Override
			public boolean onPanelButtonClicked(View view) {
				ReadingHistory hist = new ReadingHistory();
				
				// button2hop maps the pressed view to an action; any other value deletes nothing,
				// but the selection is still cleared below.
				switch (buttonPanel.button2hop(view))
				{
				case DELETE_ALL:
					hist.deleteAllFromHistory();
					
					updateData();
					
					BusProvider.getInstance().post(new UpdateHomeEvent());
					BusProvider.getInstance().post(new UpdateFilemanEvent());
					break;

				case DELETE:
					// Selected indexes are turned into paths before deleting, because updateData
					// afterwards replaces the list and the indexes no longer match it.
					Set<Integer> del = getSelected();
					
					Set<String> set = new HashSet<String>();
					HistoryListAdapter adapter = (HistoryListAdapter)getAdapter();
					for (Integer i : del)
						set.add((String)adapter.getItem(i));
					
					hist.deleteFromHistory(set);
					
					updateData();
					
					BusProvider.getInstance().post(new UpdateHomeEvent());
					BusProvider.getInstance().post(new UpdateFilemanEvent());
					break;

				default:
					break;
				}
				
				deselectAll();
				
				return true;
			}
		};

		// Обновлятор
		OptionsDialog.IUpdater updater = new OptionsDialog.IUpdater() {
			@Override
			public void update(ButtonPanel buttonPanel) {
				
				// Delete is enabled only while rows are selected, and Delete all only while the
				// list has at least one row.
				Set<Integer> selected = getSelected();
				
				HistopsButtonPanel histopsButtonPanel = (HistopsButtonPanel) buttonPanel;
				histopsButtonPanel.enableDelete(!selected.isEmpty());
				histopsButtonPanel.enableDeleteAll(getCount() > 0);
			}
		};

		new OptionsDialog(getContext(), buttonPanel, listener, updater)
		.setOnDismissAction(new Runnable() {
			@Override
			public void run() {
				deselectAll();
			}
		})
		.show();
	}
	
	/**
	 * Otto producer that gives late subscribers the current scroll position, maximum and visible
	 * height. The identity hash tells this instance apart from any other history view.
	 */
	@Produce
	public ScrollableStateChangedEvent_History produceScrollableStateChangedEvent()
	{
		return new ScrollableStateChangedEvent_History(
				getScrollPosition(),
				getScrollMaxPosition(),
				getScrollVisibleHeight(),
				System.identityHashCode(this));
	}
}
