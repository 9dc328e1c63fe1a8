/*
 * List view of bookmarks backed by BookmarksListAdapter, where a tap opens the book at that
 * bookmark and an options dialog deletes or renames the selected bookmarks. Through the Otto bus
 * it reloads when an UpdateBookmarksEvent arrives, opens the options dialog on a
 * ShowOptionsMenuEvent with item id 3, and produces scroll-state and update events. After a delete
 * it posts history, file manager and home update events so their subscribers can reload too.
 */
package com.mitabex.ebookengine.ui.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_Bookmarks;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateBookmarksEvent;
import com.mitabex.ebookengine.eventbus.UpdateFilemanEvent;
import com.mitabex.ebookengine.eventbus.UpdateHistoryEvent;
import com.mitabex.ebookengine.eventbus.UpdateHomeEvent;
import com.mitabex.ebookengine.ui.BookmarkopsButtonPanel;
import com.mitabex.ebookengine.ui.ButtonPanel;
import com.mitabex.ebookengine.utils.Assertion;
import com.mitabex.ebookengine.utils.CommonDialog;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.OptionsDialog;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.Set;

public class BookmarksListView extends eBookListView {

    private final static String LOG_TAG = "BookmarksListView";

    public BookmarksListView(Context context) {
        super(context);
    }

    public BookmarksListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarksListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        setAdapter(new BookmarksListAdapter(getContext()));
    }

    // open book
    @Override
    public boolean onSingleTapUp(int index, View view) {
        Log_debug.i(LOG_TAG, "onSingleTapUp index=" + index);
        HistoryItem item = getBookmarkAt(index);

        if (item != null) {
            // Flags the history item as started from the bookmarks list before EntityMan launches
            // it; the context must be an Activity for the cast to succeed.
            item.setStartFromBookmarks(true);
            EntityMan.launch((Activity) getContext(), item);
        }
        // The tap is always reported as handled, even when the index yields no item.
        return true;
    }

    @Override
    public void showOptionsMenu() {
        // The click handler maps a pressed view to an operation through this panel, so it is final
        // and captured by the anonymous class below.
        final BookmarkopsButtonPanel panel =
                (BookmarkopsButtonPanel) View.inflate(getContext(), TheApp.RM().
                        get_layout_bookmarkops_button_panel(), null);
        ButtonPanel.IOnPanelButtonClicked action = new ButtonPanel.IOnPanelButtonClicked() {
            @Override
            public boolean onPanelButtonClicked(View view) {
                switch(panel.button2op(view)) {
                    case DELETE:
                        // Every selected position is deleted before the single reload, because
                        // positions refer to the list as loaded; reloading earlier could make
                        // later positions point to other bookmarks.
                        for (Integer pos: getSelected()) {
                            ReadingHistory.deleteBookmark(getBookmarkAt(pos));
                        }
                        updateData();
                        // Tells subscribers of these event types that the bookmarks changed.
                        BusProvider.getInstance().post(new UpdateHistoryEvent());
                        BusProvider.getInstance().post(new UpdateFilemanEvent());
                        BusProvider.getInstance().post(new UpdateHomeEvent());
                        break;
                    case RENAME:
                        // do rename
                        final EditText input = new EditText(getContext());
                        Set<Integer> sel = getSelected();
                        // The updater below enables rename only when exactly one row is selected,
                        // so the first selected position is the one to rename.
                        final HistoryItem selItem = getBookmarkAt(sel.iterator().next());
                        Assertion.check(sel.size() == 1, "Rename only one item at a time");
                        input.setSingleLine();
                        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().
                                getDimensionPixelSize(R.dimen.dialog_input_text_size));
                        input.setGravity(Gravity.LEFT);
                        input.setText(selItem.getName());
                        // Prefilled with the current name and fully selected, so typing replaces
                        // it.
                        input.selectAll();

                        new CommonDialog(getContext()) {
                            @Override
                            protected View createContent(final Dialog dlg) {
                                // When the field gains focus, the dialog window is told to keep
                                // the soft keyboard shown.
                                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean b) {
                                        if (b) {
                                            dlg.getWindow().setSoftInputMode(
                                                    WindowManager.LayoutParams.
                                                            SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        }
                                    }
                                });
                                return input;
                            }
                        }.setHeaderIcon(
                                TheApp.RM().get_drawable_rename_bookmark_dlg_icon()).
                                setTitle(TheApp.RM().get_string_msg_title_bookmark_rename()).
                                setOnPositiveButton(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The new name is read when the positive button is
                                                // pressed, then the list reloads to show it.
                                                selItem.renameBookmark(input.getText().toString());
                                                updateData();
                                            }
                                        }).
                                show();
                        break;
                    default:
                }
                return true;
            }
        };
        OptionsDialog.IUpdater updater = new OptionsDialog.IUpdater() {
            @Override
            public void update(ButtonPanel panel) {
                Set<Integer> sel = getSelected();
                BookmarkopsButtonPanel p = (BookmarkopsButtonPanel) panel;
                // Re-evaluated from the current selection: delete needs at least one selected row,
                // rename exactly one.
                p.enableDelete(!sel.isEmpty());
                p.enableRename(sel.size() == 1);
            }
        };
        new OptionsDialog(getContext(), panel, action, updater).
                setOnDismissAction(new Runnable() {
                    @Override
                    public void run() {
                        // The selection is cleared when the dialog is dismissed.
                        deselectAll();
                    }
                }).show();
    }

    private HistoryItem getBookmarkAt(int pos) {
        // The cast to HistoryItem holds while the adapter is a BookmarksListAdapter, whose getItem
        // returns bookmarks.
        return (HistoryItem) ((eBookListAdapter) getAdapter()).getItem(pos);
    }

    @Subscribe
    public void onShowOptionsMenu(ShowOptionsMenuEvent event) {
        if (event.mItemId == 3) {
            showOptionsMenu();
        }
    }

    @Subscribe
    public void onUpdateBookmarks(UpdateBookmarksEvent event) {
        updateData();
    }

    @Produce
    public ScrollableStateChangedEvent_Bookmarks produceScrollableStateChangedEvent() {
        // Otto hands a produced event to each subscriber as it registers, so the current scroll
        // position, range and visible height reach listeners at once; the identity hash lets them
        // tell which view sent it.
        return new ScrollableStateChangedEvent_Bookmarks(getScrollPosition(), getScrollMaxPosition(),
                getScrollVisibleHeight(), System.identityHashCode(this));
    }

    @Produce
    public UpdateBookmarksEvent produceUpdateBookmarksEvent() {
        // Because this view also subscribes to UpdateBookmarksEvent, registering it on the bus
        // delivers this event to onUpdateBookmarks and loads the list.
        return new UpdateBookmarksEvent();
    }
}
