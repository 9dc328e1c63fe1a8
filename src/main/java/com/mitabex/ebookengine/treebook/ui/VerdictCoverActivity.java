/*
 * Full-screen cover activity shown before a tree book opens. It displays a cover image, waits two
 * seconds, then opens the book through EntityMan using the filename from its intent, and finishes
 * once a result returns and the closing animation ends. The static launchTreeBook entry point
 * skips this cover on big-screen, low-memory devices and opens the book directly.
 */
package com.mitabex.ebookengine.treebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mitabex.ebookengine.EbrCoverCloseActivity;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.treebook.utils.StoreUtils;

import java.io.File;

public class VerdictCoverActivity extends EbrCoverCloseActivity {
    private ImageView cover;
    private String mFilename;

    /**
     * Cached cover bitmaps, one per orientation, stored in the tree images directory and used only
     * on big-screen, low-memory devices.
     */
    private static File sFreudPortretFile = new File(StoreUtils.getTreeImagesDir(), "freud_port_bg.png");
    private static File sFreudLandscapeFile = new File(StoreUtils.getTreeImagesDir(), "freud_land_bg.png");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(TheApp.RM().treebook_get_layout_activity_verdict_cover());
        cover = (ImageView) findViewById(TheApp.RM()
                .treebook_get_id_cover());
        updateCover();

        setUnderCoverView((ImageView)findViewById(TheApp.RM().treebook_get_id_bitmap_under_cover()));

        // The filename is read inside the delayed task, so the book launches only after the cover
        // has been shown for 2000 ms.
        TheApp.runOnUiThreadDelayed(new Runnable() {
            public void run() {
                Intent intent = getIntent();
                mFilename = intent.getStringExtra("filename");
                EntityMan.launchTreeBook(VerdictCoverActivity.this, mFilename, true, false);
            }
        }, 2000L);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reloads the cover so the image matches the new orientation.
        updateCover();
    }

    private File getFreudFile() {
        if (TheApp.isLandscapeOrientation())
            return sFreudLandscapeFile;
        else
            return sFreudPortretFile;
    }

    private void updateCover() {
        // On big-screen, low-memory devices, the cover is decoded from a file that
        // TreeCanvas.createBgImage writes the first time it is needed for each orientation.
        // Otherwise the drawable resource is set directly.
        if (TheApp.isBigScreenAndLowMemory()) {
            if (!getFreudFile().exists()) {
                TreeCanvas.createBgImage(TheApp.RM().treebook_get_drawable_freud(),
                        getFreudFile(), false);
            }

            cover.setImageBitmap(BitmapFactory.decodeFile(getFreudFile().getAbsolutePath()));
        } else {
            cover.setImageResource(TheApp.RM().treebook_get_drawable_freud());
        }
    }

    @Override
    protected View getMainView() {
        return findViewById(TheApp.RM().treebook_get_id_rootview());
    }

    public static void launchTreeBook(Activity from, String filename) {
        if (TheApp.isBigScreenAndLowMemory()) {
            EntityMan.launchTreeBook(from, filename, true, false);
        } else {
            Intent intent = new Intent(from, VerdictCoverActivity.class);
            intent.putExtra("filename", filename);
            from.startActivity(intent);
            // The show animation slides in the cover while the calling activity holds in place.
            from.overridePendingTransition(TheApp.RM().treebook_get_anim_show_cover_activity(),
                    TheApp.RM().treebook_get_anim_hold());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the launched book ends this activity, but only after the cover animation
        // finishes through runOnEndAnimation.
        runOnEndAnimation(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
