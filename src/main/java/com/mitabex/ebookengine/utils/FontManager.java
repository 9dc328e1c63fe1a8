/*
 * Manages reader typefaces: it copies bundled "fonts" assets into the app's files dir, resolves
 * names to cached Typeface objects, and installs or deletes user fonts by family. getFont(String)
 * lazily runs init and caches each result, including fallbacks, while getFont(FontFlavour) maps
 * flavours to names from TheApp.RM(). Install and delete follow one pattern. Native code lists the
 * family's files, a wake lock is taken and InstallationStartedEvent posted, and an AsyncTask
 * changes the files and rescans. onPostExecute then toasts, posts InstallationFinishedEvent and
 * releases the lock. Enumeration, family lookup and scanning are delegated to NativeIface.
 */
package com.mitabex.ebookengine.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.InstallationFinishedEvent;
import com.mitabex.ebookengine.eventbus.InstallationStartedEvent;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.nativeiface.NativeIface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class FontManager {
    private static final String LOG_TAG = "FontManager";
    private static final String ASSETS_DIR = "fonts";

    private static final String SYSTEMFONTS_DIR = "/system/fonts";

    /**
     * Keyed by the exact name passed to getFont. It is also the lock shared by init and
     * getFont(String). A fallback face is stored under the missing name, so later calls skip the
     * file attempts.
     */
    private static final HashMap<String, Typeface> s_fontCache = new HashMap<String, Typeface>();

    public enum FontFlavour {
        NORMAL, BOLD, ITALIC, BOLD_ITALC
    }

    /**
     * isDeletableFont matches these as substrings of a font's family name, so any family
     * containing, for example, "PT Serif" is protected.
     */
    private static final String[] NONDELETED_FONT_FILENAMES = new String[]{
            "PT Sans", "PT Serif", "MyriadPro", "Myriad Pro", "Old Standard", "Tempora LGC Uni"};
    private static final String[] HIDED_FONT_NAMES = new String[]{
            "Old Standard TT", "Tempora LGC Uni"};

    /**
     * Set at the start of init, before any copying, so init runs at most once even if the asset
     * listing fails.
     */
    private static boolean isInitialized = false;

    /**
     * Copies every asset under "fonts" into <filesDir>/fonts while holding the cache lock, so it
     * cannot overlap a getFont(String) lookup.
     */
    public static void init() {
        synchronized (s_fontCache) {
            isInitialized = true;
            AssetManager assetManager = TheApp.getInstance().getAssets();
            File fontDir = FontManager.getFontsDir();
            File fontDir2 = new File(getFontsDir().getAbsolutePath());
            fontDir2.mkdirs();

            try {
                // An IOException from listing or copying ends the loop silently; files not yet
                // copied stay missing, and isInitialized is already true.
                String[] filenames = assetManager.list(ASSETS_DIR);
                for (String filename : filenames) {
                    String srcFilename = ASSETS_DIR + File.separatorChar
                            + filename;
                    File destination = new File(fontDir, filename);
                    TheApp.getInstance().copyAssetFile(srcFilename, destination, false);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The native code fills the map; installFont treats its keys as family names.
     */
    public static void enumFonts(HashMap<String, String> fontList) {
        NativeIface.enumFonts(fontList);
    }

    /**
     * Checks only the app font directory, not /system/fonts.
     */
    public static boolean exists(String fontFilename) {
        File fontFile = new File(getFontsDir(), fontFilename);
        return fontFile.exists();
    }

    private static File getFontsDir() {
        return new File(TheApp.getInstance().getFilesDir(), ASSETS_DIR);
    }

    /**
     * Lookup order is the cache, then the app font directory, then /system/fonts, then the NORMAL
     * flavour font, or Typeface.DEFAULT when that font is the one missing. A name without the
     * ".ttf" extension gets it appended when building the file name.
     */
    public static Typeface getFont(String name) {
        synchronized (s_fontCache) {
            if (!isInitialized) {
                init();
            }
            Typeface typeface = s_fontCache.get(name);
            if (typeface == null) {
                String filename;
                // Examples: "PTSans" becomes "PTSans.ttf" and "PTSans.ttf" is kept, but "Foo.otf"
                // becomes "Foo.otf.ttf" because only a "ttf" extension is recognised.
                if (!FilenameUtils.isExtension(name, "ttf")) {
                    filename = name + ".ttf";
                } else {
                    filename = name;
                }
                try {
                    typeface = Typeface.createFromFile(new File(
                            getFontsDir(), filename));
                } catch (Exception e) {
                    try {
                        typeface = Typeface.createFromFile(new File(SYSTEMFONTS_DIR, filename));
                    } catch (Exception er) {
                        er.printStackTrace();
                        // The recursion ends because the NORMAL font name itself falls back to
                        // Typeface.DEFAULT. Re-entering the synchronized block is allowed because
                        // Java monitors are reentrant.
                        typeface = name.equals(TheApp.RM().getFontNormal())
                                ? Typeface.DEFAULT : getFont(FontFlavour.NORMAL);
                    }
                }
                s_fontCache.put(name, typeface);
            }
            return typeface;
        }
    }

    /**
     * Not synchronized itself; each branch takes the cache lock inside getFont(String). The
     * default label shares the NORMAL branch.
     */
    public static Typeface getFont(FontFlavour flavour) {
        if (!isInitialized) {
            init();
        }
        Typeface typeface;
        switch (flavour) {
            default:
            case NORMAL:
                typeface = getFont(TheApp.RM().getFontNormal());
                break;
            case BOLD:
                typeface = getFont(TheApp.RM().getFontBold());
                break;
            case ITALIC:
                typeface = getFont(TheApp.RM().getFontItalic());
                break;
            case BOLD_ITALC:
                typeface = getFont(TheApp.RM().getFontBoldItalic());
                break;
        }
        return typeface;
    }


    /**
     * A null family means native code could not read the file; an error dialog naming the file is
     * shown and nothing is installed. Otherwise the user must confirm first.
     */
    public static void installFont(Context context, eFile ttf) {
        CommonDialog commonDialog = new CommonDialog(context);
        String family = NativeIface.getFontFamily(ttf.getAbsolutePath());

        if (family != null) {
            String message = context.getString(
                    TheApp.RM().get_string_dlg_prompt_install_font(), family);
            HashMap<String, String> fonts = new HashMap<String, String>();
            NativeIface.enumFonts(fonts);
            // A family that is already enumerated only changes the prompt text; confirming then
            // proceeds exactly as for a new family.
            if (fonts.containsKey(family)) {
                message = context.getString(
                        TheApp.RM().get_string_dlg_prompt_install_font_exists(),
                        family);
            }

            commonDialog.setTitle(TheApp.RM().get_string_dlg_install_font())
                    .setHeaderIcon(
                            TheApp.RM().get_drawable_install_dlg_icon())
                    .setPositiveButtonText(
                            TheApp.RM().get_string_dlg_button_confirm())
                    .setMessage(message)
                    .setOnPositiveButton(new Runnable() {
                        public void run() {
                            installFont(ttf);
                        }
                    });
            commonDialog.show();
        } else {
            String failure = context
                    .getString(
                            TheApp.RM().get_string_dlg_prompt_install_font_failure(),
                            ttf.getName());
            commonDialog
                    .setTitle(TheApp.RM().get_string_dlg_install_font())
                    .setHeaderIcon(
                            TheApp.RM().get_drawable_error_dlg_icon())
                    .setMessage(failure).show();
        }
    }

    /**
     * Reads the family again from the file and returns before taking the wake lock if it is null,
     * so every lock taken here is paired with the release in onPostExecute.
     */
    private static void installFont(eFile ttf) {
        String family = NativeIface.getFontFamily(ttf.getAbsolutePath());

        if (family == null) {
            return;
        }

        // Collects every file of the same family in the source file's directory, so one
        // confirmation installs all of that family's files found there together.
        final String[] files = NativeIface.getAllFilesByFamilynameInDir(ttf.getParent(),
                family);
        TheApp.acquireWakeLock();
        BusProvider.post(new InstallationStartedEvent());
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Each copy keeps its file name. The first IOException returns false, which leaves
                // earlier copies in place and skips the rescan.
                for (String fontFilename : files) {
                    try {
                        File dst = new File(getFontsDir().getAbsolutePath(), FilenameUtils.getName(fontFilename));
                        Log.i(LOG_TAG, "copy font " + fontFilename + " -> " + dst.getAbsolutePath());
                        DirectoryCoordinator.copy(new File(fontFilename), dst);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                // The rescan lets native enumeration see the new files.
                NativeIface.ScanFontsDirectory(getFontsDir().getAbsolutePath());
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // onPostExecute runs on the main thread, so the toast, the bus event and the lock
                // release all happen there.
                if (success) {
                    Toast.makeText(TheApp.getContext(), TheApp.RM().get_string_msg_font_installation_completed(), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(TheApp.getContext(), TheApp.RM().get_string_msg_font_installation_fail(), Toast.LENGTH_SHORT)
                            .show();
                }
                BusProvider.post(new InstallationFinishedEvent());
                TheApp.releaseWakeLock();
            }
        }.execute();
    }

    /**
     * fontFile is a family name (FontDialog passes getSelectedFontFamily). A null value returns at
     * once without running onFinish.
     */
    public static void DeleteFont(String fontFile, final Runnable onFinish) {
        if (fontFile == null) {
            return;
        }
        Log.e("FontManager", "DeleteFont family=" + fontFile);

        final String[] files = NativeIface.getAllFilesByFamilynameInDir(getFontsDir().getAbsolutePath(),
                fontFile);
        TheApp.acquireWakeLock();
        BusProvider.post(new InstallationStartedEvent());
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Each delete result is ignored and the task always reports true, so the
                // completion toast is shown regardless.
                for (String fontFilename : files) {
                    Log.i(LOG_TAG, "delete font " + fontFilename);
                    File file = new File(fontFilename);
                    file.delete();
                }
                NativeIface.ScanFontsDirectory(getFontsDir().getAbsolutePath());
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                Toast.makeText(TheApp.getContext(), TheApp.RM().get_string_msg_font_delete_completed(), Toast.LENGTH_SHORT)
                        .show();
                BusProvider.post(new InstallationFinishedEvent());
                TheApp.releaseWakeLock();
                // onFinish runs last on the main thread, after the rescan has finished, the event
                // is posted and the lock is released.
                onFinish.run();
            }
        }.execute();
    }

    /**
     * Returns false for a path under /system/fonts or for a family containing a protected name.
     * Otherwise it returns true, including when native code returns a null family.
     */
    public static boolean isDeletableFont(String filename) {
        HashMap<String, String> fonts = new HashMap<String, String>();
        NativeIface.enumFonts(fonts);

        if (filename != null && filename.startsWith(SYSTEMFONTS_DIR)) {
            return false;
        }
        String family = NativeIface.getFontFamily(filename);
        for (String fontFamily : NONDELETED_FONT_FILENAMES) {
            if (family != null && family.contains(fontFamily)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recursively applies the BOLD flavour to every TextView, including subclasses, anywhere in
     * the view tree.
     */
    public static void fontToAllTextView(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(FontManager.getFont(FontFlavour.BOLD));
        }

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                fontToAllTextView(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
