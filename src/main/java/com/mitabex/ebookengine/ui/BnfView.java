/*
 * A screen that hosts a LitresFileListView with a scroll bar, an up-directory panel, a select-all
 * checkbox and a button that switches between local memory and the "/litres.ru" store. All wiring
 * happens in onFinishInflate, once the child views exist. The view registers as the list's
 * directory listener, and onDirChanged refreshes the panel, the store button icon and the
 * checkbox. Bus registration, pause, resume and activity results are passed on to the list, and
 * bus registration also to the scroll bar.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.IBusComponentHomeScreen;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.ui.list.FileListAdapter;
import com.mitabex.ebookengine.ui.list.LitresFileListAdapter;
import com.mitabex.ebookengine.ui.list.LitresFileListView;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.FontManager;

public class BnfView extends ScreenView implements FileListAdapter.IOnDirChangedListener,
        IBusComponentHomeScreen {
    private LitresFileListView fmv;
    private ImageView btnChangeStore;
    private EbrScrollBar fmvScroll;

    public BnfView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BnfView(Context context) {
        super(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // fmv is assigned in init, so this call depends on inflation having finished.
        fmv.onActivityResult(requestCode, resultCode, data);
    }

    private void init(Context context) {
        final CheckBox selAll = (CheckBox) this.findViewById(TheApp.RM()
                .get_id_select_all());
        fmv = (LitresFileListView) this.findViewById(TheApp.RM().get_id_fileman_view());
        TheApp.disableHardware(this);
        TheApp.disableHardware(fmv);

        fmvScroll = (EbrScrollBar) findViewById(TheApp.RM().get_id_ebr_scrollbar());

        final View updir = this.findViewById(TheApp.RM().get_id_updir());
        final TextView tvUpdirTxt = (TextView) this.findViewById(TheApp.RM().
                get_id_dir_path());
        final Typeface titlesFont = FontManager.getFont(FontManager.FontFlavour.BOLD);
        btnChangeStore = (ImageView) findViewById(TheApp.RM().get_id_btnChangeStore());
        // Toggles the store. Leaving LITRES returns to the memory directory saved in
        // GeneralSettings. Leaving memory first saves the current directory there, so the next
        // toggle can come back to it.
        btnChangeStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fmv.getStoreType() == LitresFileListAdapter.StoreType.LITRES)
                    fmv.setCurrentDir(new GeneralSettings().getLastCurrentMemDir());
                else
                {
                    new GeneralSettings().setLastCurrentMemDir(fmv.getCurrentDir());
                    fmv.setCurrentDir("/litres.ru");
                }
            }
        });
        tvUpdirTxt.setTypeface(titlesFont);
        // Pairs the scroll bar with this list through the list's identity hash code.
        fmvScroll.setBuddy(System.identityHashCode(fmv));

        selAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // notifyDataSetChanged follows each bulk change so that the list redraws the new
                // check state.
                if (isChecked) {
                    BnfView.this.fmv.selectAll();
                    BnfView.this.fmv.notifyDataSetChanged();
                } else {
                    BnfView.this.fmv.deselectAll();
                    BnfView.this.fmv.notifyDataSetChanged();
                }
            }
        });

        // This registration lets the list's directory changes reach onDirChanged, which keeps the
        // panel, icon and checkbox in step with navigation.
        fmv.setOnDirChangedListener(this);

        updir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BnfView.this.fmv.toUpDir();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(this.getContext());
    }

    /**********************************************************/
    // IOnDirChangedListener Interface implementation
    @Override
    public void onDirChanged(String currentDir, boolean isRootDir) {
        // The panel is looked up on each call rather than cached in a field.
        final View updir_panel = findViewById(TheApp.RM()
                .get_id_updir_panel());
        // An empty path hides both the up-directory panel and the store button.
        if (API8.isEmpty(currentDir))
        {
            updir_panel.setVisibility(View.GONE);
            this.btnChangeStore.setVisibility(View.GONE);
        }
        else
        {
            updir_panel.setVisibility(View.VISIBLE);
            this.btnChangeStore.setVisibility(View.VISIBLE);
            // The icon shows where the next tap leads: in LITRES it offers memory, and otherwise
            // it offers LITRES.
            if (this.fmv.getStoreType() == LitresFileListAdapter.StoreType.LITRES)
                this.btnChangeStore.setImageResource(TheApp.RM().get_drawable_to_mem_button());
            else
                this.btnChangeStore.setImageResource(TheApp.RM().get_drawable_to_litres_button());

            TextView tvUpdirTxt = (TextView) updir_panel
                    .findViewById(TheApp.RM().get_id_dir_path());

            // The panel shows the list's readable name for the path rather than the raw path
            // string.
            String relativeDir = this.fmv.getReadableFilenameFrom(currentDir);
            tvUpdirTxt.setText(relativeDir);
        }

        CheckBox selAll = (CheckBox) this.findViewById(TheApp.RM().get_id_select_all());
        // If the box was checked, unchecking it here fires the listener set in init, which
        // deselects everything in the list, so no selection carries over into the new directory.
        selAll.setChecked(false);
        // Select-all is offered only in memory directories below the root, never at the root or in
        // LITRES.
        if (isRootDir || this.fmv.getStoreType() == LitresFileListAdapter.StoreType.LITRES)
            selAll.setVisibility(View.GONE);
        else
            selAll.setVisibility(View.VISIBLE);
    }

    /**********************************************************/
    // IBusComponentHomeScreen Interface implementation
    /**********************************************************/
    @Override
    public void registerOnBus(ScopedBus bus) {
        // Registration order is this view, then the list, then the scroll bar; unregisterOnBus
        // undoes it in reverse order.
        bus.register(this);
        bus.register(this.fmv);
        bus.register(this.fmvScroll);
    }

    @Override
    public void unregisterOnBus(ScopedBus bus) {
        bus.unregister(this.fmvScroll);
        bus.unregister(this.fmv);
        // The list is recycled after it leaves the bus and before this view leaves it.
        this.fmv.recycle();
        bus.unregister(this);
    }

    @Override
    public boolean isYourChild(Object o) {
        // Compares by identity against the two children that registerOnBus adds to the bus
        // alongside this view.
        return (o == this.fmvScroll || o == this.fmv);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.fmv.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.fmv.onResume();
    }
}
