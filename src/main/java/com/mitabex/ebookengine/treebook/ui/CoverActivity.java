/*
 * Shows the book cover full screen and, two seconds after creation, passes the file name it was
 * started with to EntityMan.launchTreeBook. The static launchTreeBook is the entry point that puts
 * that name into the intent. When the opened screen returns with any result, the activity finishes
 * once the base class's end animation has run.
 */
package com.mitabex.ebookengine.treebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mitabex.ebookengine.EbrCoverCloseActivity;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;

public class CoverActivity extends EbrCoverCloseActivity {
    private String     mFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setContentView(TheApp.RM().treebook_get_layout_activity_cover());
        setUnderCoverView((ImageView) findViewById(TheApp.RM().treebook_get_id_bitmap_under_cover()));

        // The delay keeps the cover on screen for 2000 ms before the book opens; if the "filename"
        // extra is missing, null is passed on.
        TheApp.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                mFilename = intent.getStringExtra("filename");
                EntityMan.launchTreeBook(CoverActivity.this, mFilename, false, false);
            }
        }, 2000);
    }

    @Override
    protected View getMainView() {
        return findViewById(TheApp.RM().treebook_get_id_rootview());
    }

    public static void launchTreeBook(Activity activity, String filename) {
        Intent i = new Intent(activity, CoverActivity.class);
        i.putExtra("filename", filename);
        activity.startActivity(i);
        // An exit animation of 0 gives the calling activity no exit animation.
        activity.overridePendingTransition(TheApp.RM().treebook_get_anim_show_cover_activity(), 0);
    }

    @Override
    public void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
        // Request and result codes are ignored, so any returning screen closes the cover.
        runOnEndAnimation(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
