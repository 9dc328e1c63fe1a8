package com.mitabex.octobook;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.treebook.tree.Tree;

import java.io.File;
import java.io.IOException;

/**
 * The tree-book app: binds the engine to this app's resources and opens the book that ships in
 * assets/book. The app ships no store keys and is not paid from the start.
 */
public class OctoBookApp extends TheApp {

    private static final String BOOK_DIR = "book";

    @Override
    public void onCreate() {
        super.onCreate();
        Tree.getInstance(unpackBook());
        init();
    }

    /**
     * Copies content.json and the chapter zips into getFilesDir()/book, where Tree looks for them.
     * Files already there are kept.
     */
    private File unpackBook() {
        File bookDir = new File(getFilesDir(), BOOK_DIR);
        try {
            for (String name : getAssets().list(BOOK_DIR)) {
                copyAssetFile(BOOK_DIR + "/" + name, new File(bookDir, name), false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bookDir;
    }

    @Override
    protected void createResourceManager() {
        mResourceManager = new ResourceManager();
    }

    @Override
    public String get_YANDEX_PUBLIC_KEY() {
        return null;
    }

    @Override
    public String get_base64EncodedPublicKey() {
        return null;
    }

    @Override
    public boolean isPaidVersionInitialy() {
        return false;
    }
}
