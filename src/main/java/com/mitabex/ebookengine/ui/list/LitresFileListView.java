/*
 * Lets the file list browse a store catalog alongside local files: taps and the options menu use
 * the parent's behavior unless the item or current folder is a catalog path, as judged by
 * LitresCatalit. init installs a LitresFileListAdapter, and all catalog work is handed to it:
 * opening, closing, category selection, search, network reload and activity results. onResume
 * opens the adapter and onPause closes it, so it is only live while the view is resumed. The sort
 * operation stores the chosen mode in the shared GeneralSettings and then asks the adapter to
 * reload from the network.
 */
package com.mitabex.ebookengine.ui.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateFilemanEvent;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.litres.catalit.LitresBooks;
import com.mitabex.ebookengine.litres.catalit.LitresCatalit;
import com.mitabex.ebookengine.top10x10.ActivityBookList;
import com.mitabex.ebookengine.ui.ButtonPanel;
import com.mitabex.ebookengine.ui.FileopsLitresButtonPanel;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.utils.Assertion;
import com.mitabex.ebookengine.utils.CommonDialog;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.OptionsDialog;
import com.mitabex.ebookengine.utils.ViewOperation;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

public class LitresFileListView extends FileListView {
    private static final String LOG_TAG = "LitresFileListView";

    public LitresFileListView(Context context) {
        super(context);
    }

    public LitresFileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LitresFileListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the adapter set by super.init with the catalog adapter, which every
     * getLitresFileListAdapter cast relies on. m_gs is assigned here because the sort dialog and
     * the options updater read the saved sort mode from it.
     */
    @Override
    protected void init() {
        super.init();
        this.m_gs = new GeneralSettings();
        setAdapter(new LitresFileListAdapter(getContext()));
    }

    public LitresFileListAdapter.StoreType getStoreType() {
        return getLitresFileListAdapter().getStoreType();
    }

    /**
     * Casts the installed adapter, so it only holds after init has run.
     */
    protected LitresFileListAdapter getLitresFileListAdapter() {
        return (LitresFileListAdapter) getAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(LOG_TAG, "onResume");
        getLitresFileListAdapter().openAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        getLitresFileListAdapter().closeAdapter();
    }

    /**
     * Results go straight to the adapter; the parent's handler is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getLitresFileListAdapter().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes a tap by the item's path. Non-catalog files get the parent's handling, the catalog
     * root becomes the current folder, a book item is opened through ActivityBookList, and any
     * other catalog path is opened as a category. Catalog taps and a null item both return true,
     * so the tap counts as consumed.
     */
    @Override
    public boolean onSingleTapUp(int index, View view) {
        eFile f = (eFile) getFileListAdapter().getItem(index);
        if (null != f) {
            Log.d(LOG_TAG, "onSingleTapUp f=" + f.getAbsolutePath());

            if (!LitresCatalit.isLitresPath(f)) {
                return super.onSingleTapUp(index, view);
            } else {
                if (LitresCatalit.isLitresRoot(f)) {
                    getLitresFileListAdapter().setLitresRootAsCurrent();
                } else if (LitresCatalit.isLitresBook(f.getAbsolutePath())) {
                    Log.d(LOG_TAG, "onSingleTapUp f=" + f.getAbsolutePath() + " onClickBook");

                    // The book is identified by the art value parsed from the item's path and
                    // looked up among the adapter's book infos.
                    BookInfo bi = getLitresFileListAdapter().findBookInfoByArt(
                            LitresBooks.getArtFromItemFilename(f.getAbsolutePath()));
                    // The context is cast to Activity, so this view must be hosted by an activity.
                    ActivityBookList.onClickBook((Activity) getContext(), getLitresFileListAdapter().getProgresser(),
                            null, bi, false);
                } else if (LitresCatalit.isLitresPath(f))
                    getLitresFileListAdapter().selectLitresCategory(f, true);
            }
        }
        return true;
    }

    /**
     * Outside catalog folders the parent's menu is shown. Inside one, a catalog button panel is
     * inflated and wrapped in an OptionsDialog together with a click handler and an updater for
     * the panel's state.
     */
    @Override
    public void showOptionsMenu() {
        if (!LitresCatalit.isLitresPath(getLitresFileListAdapter().getCurrentDir())) {
            super.showOptionsMenu();
            return;
        }

        final FileopsLitresButtonPanel buttonPanel = (FileopsLitresButtonPanel) View.inflate(getContext(), TheApp.RM()
                .get_layout_fileops_litres_button_panel(), null);

        // Each panel button maps to a view operation; NONE is ignored, and every click reports as
        // handled.
        ButtonPanel.IOnPanelButtonClicked bcl = new ButtonPanel.IOnPanelButtonClicked() {
            public boolean onPanelButtonClicked(View btn) {
                ViewOperation.VOP vop = buttonPanel.button2vop(btn);
                if (vop != ViewOperation.VOP.NONE) {
                    executeViewOperation(vop);
                }
                return true;
            }
        };

        // Sets the sort button's state and caption. If sorting is enabled, or the adapter is
        // empty, the caption is the saved mode; otherwise it is the adapter's default sort,
        // falling back to the saved mode when that is null. The caption is picked from the
        // sort-modes string array by enum ordinal, so the array must list modes in LitresSortMode
        // declaration order; for example, the mode at ordinal 2 shows the array's third entry.
        OptionsDialog.IUpdater upd = new OptionsDialog.IUpdater() {
            public void update(ButtonPanel panel) {
                FileopsLitresButtonPanel fobp = (FileopsLitresButtonPanel) panel;

                if (getLitresFileListAdapter().isSortModeEnabled()) {
                    fobp.enableSort(true);
                    fobp.setSortDescription(getResources().getStringArray(TheApp.RM().get_array_fileman_litres_sort_modes())[m_gs.getFilemanLitresSortMode().ordinal()]);
                } else {
                    fobp.enableSort(false);

                    if (getLitresFileListAdapter().isEmptyAdapter()) {
                        fobp.setSortDescription(getResources().getStringArray(
                                TheApp.RM().get_array_fileman_litres_sort_modes())[m_gs.getFilemanLitresSortMode()
                                .ordinal()]);
                    } else {
                        GeneralSettings.LitresSortMode sm = getLitresFileListAdapter().getDefaultSort();
                        if (sm != null) {
                            fobp.setSortDescription(getResources().getStringArray(
                                    TheApp.RM().get_array_fileman_litres_sort_modes())[sm.ordinal()]);
                        } else {
                            fobp.setSortDescription(getResources().getStringArray(
                                    TheApp.RM().get_array_fileman_litres_sort_modes())[m_gs.getFilemanLitresSortMode()
                                    .ordinal()]);
                        }
                    }
                }
            }
        };

        OptionsDialog dialog = new OptionsDialog(getContext(), buttonPanel, bcl, upd);
        // Dismissing the dialog by any route deselects all items.
        dialog.setOnDismissAction(new Runnable() {
            public void run() {
                deselectAll();
            }
        });
        dialog.show();
    }

    /**
     * Only SEARCH and SORT do anything; every other operation is ignored.
     */
    private void executeViewOperation(ViewOperation.VOP vop) {
        switch (vop) {
            case SEARCH:
                getLitresFileListAdapter().showLitresSearchDialog();
                break;
            case SORT:
                // Sorting reloads from the network, so without a connection a notice is shown and
                // no sort dialog opens.
                if (!MiscNetwork.isNetworkConnected(getContext())) {
                    NeedWifiDialog.show(getContext());
                    return;
                }

                new CommonDialog(getContext()) {
                    protected View createContent(final Dialog dlg) {
                        final RadioGroup radioGroup = (RadioGroup) View.inflate(LitresFileListView.this.getContext(),
                                TheApp.RM().get_layout_fileman_litres_sort_modes(), null);
                        // Preselects the radio button of the saved mode; any mode not named in the
                        // switch shows as popularity.
                        int id = 0;
                        switch (m_gs.getFilemanLitresSortMode()) {
                            case time_desc:
                                id = TheApp.RM().get_id_by_time();
                                break;
                            case title_asc:
                                id = TheApp.RM().get_id_by_title_asc();
                                break;
                            case title_desc:
                                id = TheApp.RM().get_id_by_title_desc();
                                break;
                            case pop_desc:
                                id = TheApp.RM().get_id_by_pop();
                                break;
                            default:
                                id = TheApp.RM().get_id_by_pop();
                                break;
                        }

                        radioGroup.check(id);

                        radioGroup
                                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                        // Maps the checked id back to a mode, starting from
                                        // pop_desc; an id that matches none is reported through
                                        // Assertion.check.
                                        GeneralSettings.LitresSortMode newMode = GeneralSettings.LitresSortMode.pop_desc;

                                        if (checkedId == TheApp.RM().get_id_by_time())
                                            newMode = GeneralSettings.LitresSortMode.time_desc;
                                        else if (checkedId == TheApp.RM().get_id_by_title_asc())
                                            newMode = GeneralSettings.LitresSortMode.title_asc;
                                        else if (checkedId == TheApp.RM().get_id_by_title_desc())
                                            newMode = GeneralSettings.LitresSortMode.title_desc;
                                        else if (checkedId == TheApp.RM().get_id_by_pop())
                                            newMode = GeneralSettings.LitresSortMode.pop_desc;
                                        else
                                            Assertion.check(false, "No such sort mode!");

                                        // The dialog closes on the first change, and the new mode
                                        // is saved before the network reload is requested.
                                        dlg.dismiss();

                                        m_gs.setFilemanLitresSortMode(newMode);
                                        getLitresFileListAdapter().UpdateFromNetwork();
                                    }
                                });
                        return radioGroup;
                    }
                }.setTitle(TheApp.RM().get_string_dlg_title_sort())
                        .setHeaderIcon(TheApp.RM().get_drawable_sort_dlg_icon()).show();
                break;
            default:
                break;
        }
    }

    @Override
    @Subscribe
    public void onUpdateFileman(UpdateFilemanEvent event) {
        super.onUpdateFileman(event);
    }

    @Override
    @Produce
    public UpdateFilemanEvent produceUpdateFilemanEvent() {
        return super.produceUpdateFilemanEvent();
    }

    @Override
    @Subscribe
    public void onShowOptionsMenu(ShowOptionsMenuEvent evOptionsMenu) {
        super.onShowOptionsMenu(evOptionsMenu);
    }
}

// vim:ts=4:sw=4
