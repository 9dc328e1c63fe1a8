/*
 * Builds the rows of item lists by choosing a factory subclass per list kind and then filling a
 * ViewHolder's widgets from an eFile and its ItemData string map. update sorts each entry into a
 * kind (book, audio, image, font, dictionary, archive member, storage root, directory or plain
 * file) and calls a view method and, for most kinds, a progress method; subclasses can override
 * any of these. Book-like rows share updateBookFileView, which builds the description line and
 * gets the cover through setCover. Decoded covers go into a static 30-entry LRU cache keyed by the
 * hash of the cover string, so that cache and the lazily read icon height are shared by all
 * factories.
 */
package com.mitabex.ebookengine.ui.itemview2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.ebrentity.OnInfoChangedListener;
import com.mitabex.ebookengine.file.FileArch;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.online.FactoryOnline;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.list.ViewHolder;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.mitabex.ebookengine.utils.MiscText;

import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Callers get an instance through the static getFactory(FactoryVariety) rather than by naming a
 * subclass.
 */
public abstract class ItemViewFactory {
    private static final String LOG_TAG = "ItemViewFactory";

    /**
     * Each constant overrides getFactory to construct its own subclass, so every call returns a
     * new factory instance. Adding a list kind means adding a constant with its own override.
     */
    public enum FactoryVariety {
        FILEMAN {
            @Override
            protected ItemViewFactory getFactory() {
                return new FactoryFileman();
            }
        }, PLAYLIST {
            @Override
            protected ItemViewFactory getFactory() {
                return new FactoryPlayList();
            }
        }, LITRESFILEMAN {
            @Override
            protected ItemViewFactory getFactory() {
                return new FactoryLitresFileman();
            }
        }, HISTORY {
            @Override
            protected ItemViewFactory getFactory() {
                return new FactoryHistory();
            }
        }, DICTIONARIES {
            @Override
            protected ItemViewFactory getFactory() {
                return new FactoryDictionaries();
            }
        }, FONTS {
            @Override
            protected ItemViewFactory getFactory() {
                return new FactoryFonts();
            }
        }, BOOKMARKS {
            @Override
            protected ItemViewFactory getFactory() {
                return new FactoryBookmarks();
            }
        }, ONLINE {
            @Override
            protected ItemViewFactory getFactory() {
                return new FactoryOnline();
            }
        };

        /**
         * Protected, so code outside the package reaches a factory only through the static
         * ItemViewFactory.getFactory.
         */
        abstract protected ItemViewFactory getFactory();

    }

    /**
     * setCover uses this to pick the target cover height, and passes it on to EntityMan when a
     * default icon is needed. COVER_FOR_LIST uses a dimension resource; the others use a fraction
     * of the display width.
     */
    public enum CoverType {
        COVER_FOR_LIST, CURRENT_COVER, HISTORY_COVER, PLAYER_COVER
    }


    /**
     * The value -1 means the dimension has not been read yet. setCover loads
     * R.dimen.standart_icon_height the first time it handles an encoded cover and then reuses it.
     */
    private static float standart_icon_height = -1;


    /**
     * LruCache counts every entry as size 1 unless sizeOf is overridden, so this holds at most 30
     * bitmaps. The key is the String hashCode of the cover string, so equal cover strings share
     * one entry.
     */
    private static LruCache<Integer, Bitmap> sCoverCache = new LruCache<Integer, Bitmap>(30) {

        // LruCache calls this on eviction, on remove, and when put replaces a key. The dropped
        // bitmap goes to MiscDraw.recycleBitmap unless it is already recycled, so once a bitmap is
        // in the cache, the cache decides when it is released.
        protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (oldValue != null && !oldValue.isRecycled()) {
                MiscDraw.recycleBitmap(oldValue);
            }
        }


    };

    public static ItemViewFactory getFactory(FactoryVariety v) {
        return v.getFactory();
    }

    /**
     * Returns null both on a miss and when the stored bitmap has been recycled meanwhile. In
     * either case the caller falls through to decoding the cover again.
     */
    private static Bitmap getBitmapFromMemoryCache(int hash) {
        Log_debug.i(LOG_TAG, "getBitmapFromMemoryCache");
        Bitmap bm = sCoverCache.get(hash);
        return bm==null||bm.isRecycled() ? null : bm;
    }

    /**
     * Putting under a key that is already present triggers entryRemoved for the bitmap it
     * replaces.
     */
    private static void addBitmapToMemoryCache(int hash, Bitmap blob) {
        Log_debug.e(LOG_TAG, "addBitmapToMemoryCache");
        sCoverCache.put(hash, blob);

    }


    /**
     * The view method runs before the progress method, and the order matters: for tree books,
     * updateBookProgress hides filename and filesize after updateBookFileView has made them
     * visible. Font and dictionary rows get no progress call, so their view methods hide the
     * progress widgets themselves.
     */
    public void update(eFile localin, ViewHolder holder, ItemData data) {
        switch (EntityMan.getEntityType(localin)) {
            case EBOOK:
            case GBOOK:
                Log.d(LOG_TAG, "EntityType==EBOOK");
                updateBookFileView(localin, holder, data);
                updateBookProgress(localin, holder, data);
                break;
            case AUDIO:
                Log.d(LOG_TAG, "EntityType==AUDIO");
                updateAudioFileView(localin, holder, data);
                updateAudioProgress(localin, holder, data);
                break;
            case IMAGE:
                Log.d(LOG_TAG, "EntityType==IMAGE");
                updateImageFileView(localin, holder, data);
                updateBookProgress(localin, holder, data);
                break;
            case TTF:
                Log.d(LOG_TAG, "EntityType==TTF");
                updateFontFileView(localin, holder, data);
                break;
            case DICT:
                Log.d(LOG_TAG, "EntityType==DICT");
                updateDictPackageFileView(localin, holder, data);
                break;
            default:
                // Only entries of no recognised entity type get here. Archive members are tested
                // before the directory check, so a directory inside an archive gets the archive
                // row.
                if (localin instanceof FileArch && ((FileArch) localin).inArchive()) {
                    Log.d(LOG_TAG, "EntityType==Arh");
                    updateArhDirectoryView(localin, holder, data);
                    updateArhDirectoryProgress(localin, holder, data);
                } else {
                    // простой файл
                    if (localin.isDirectory()) {
                        // An entry counts as a storage root only when its absolute path is a key
                        // in EntityMan.getFilemanRoots().
                        if (EntityMan.getFilemanRoots().containsKey(localin.getAbsolutePath())) {
                            Log.d(LOG_TAG, "EntityType==Root");
                            updateRootDirectoryView(localin, holder, data);
                            updateRootDirectoryProgress(localin, holder, data);
                        } else {
                            Log.d(LOG_TAG, "EntityType==Dir");
                            updateDirectoryView(localin, holder, data);
                            updateBookProgress(localin, holder, data);
                        }
                    } else {
                        Log.d(LOG_TAG, "EntityType==Plain");
                        updatePlainFileView(localin, holder, data);
                        updateBookProgress(localin, holder, data);
                    }
                }
                break;
        }
    }



    /**
     * Requires a numeric "filesize" entry, because Long.parseLong throws NumberFormatException on
     * null or non-numeric text. A size of 0 hides the size field.
     */
    public void updateArhDirectoryView(eFile localin, ViewHolder holder, ItemData data) {
        holder.btnBuy.setVisibility(View.GONE);
        holder.bookmark_name.setVisibility(View.GONE);
        holder.rating.setVisibility(View.GONE);
        holder.counter.setVisibility(View.GONE);

        String filename = data.get("readable_filename");
        long filesize = Long.parseLong(data.get("filesize"));

        if (filesize == 0) {
            holder.filesize.setVisibility(View.GONE);
        } else {
            holder.filesize.setVisibility(View.VISIBLE);
            // byteCountToDisplaySize rounds down to whole units, so 1536 bytes is shown as "1 KB".
            holder.filesize.setText(FileUtils.byteCountToDisplaySize(filesize));
        }

        holder.filename.setVisibility(View.VISIBLE);
        // getName keeps only the part after the last separator, so "a/b/c.txt" is shown as
        // "c.txt".
        holder.filename.setText(FilenameUtils.getName(filename));

        holder.description.setVisibility(View.GONE);

        holder.selection_box.setVisibility(View.GONE);
        holder.icon.setImageResource(TheApp.RM().get_drawable_fileman_arch());
    }

    /**
     * Archive entries never show a progress bar or progress text.
     */
    public void updateArhDirectoryProgress(eFile localin, ViewHolder holder, ItemData data) {
        holder.progress_description.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
    }

    /* BEGIN View update */

    public void updateAudioFileView(eFile localin, ViewHolder holder, ItemData data) {
        // Audio rows share the book row layout; they differ only in the progress method update
        // pairs with them.
        updateBookFileView(localin, holder, data);
    }

    /**
     * Image rows also reuse the book row, cover handling included.
     */
    public void updateImageFileView(eFile localin, ViewHolder holder, ItemData data) {
        updateBookFileView(localin, holder, data);
    }

    /**
     * Font rows draw the file name in the font itself, so the row works as a preview.
     */
    public void updateFontFileView(eFile localin, ViewHolder holder, ItemData data) {
        holder.bookmark_name.setVisibility(View.GONE);
        holder.btnBuy.setVisibility(View.GONE);
        holder.counter.setVisibility(View.GONE);
        holder.description.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
        holder.progress_description.setVisibility(View.GONE);
        holder.rating.setVisibility(View.GONE);

        holder.icon.setImageResource(TheApp.RM().get_drawable_fileman_font());

        Typeface ttf = null;
        // Typeface.createFromFile throws when the file can't be loaded. The exception is
        // swallowed, and filename keeps whatever typeface it already had.
        try {
            ttf = Typeface.createFromFile(localin.toFile());
        } catch (Exception e) {
        }

        if (ttf != null) {
            holder.filename.setTypeface(ttf);
        }
        holder.filename.setVisibility(View.VISIBLE);
        holder.filename.setText(localin.getName());

        holder.filesize.setVisibility(View.VISIBLE);
        // Unlike the book row, this row requires the "filesize" key; a missing key makes parseLong
        // throw.
        holder.filesize.setText(FileUtils.byteCountToDisplaySize(Long.parseLong(data.get("filesize"))));

    }

    public void updateDictPackageFileView(eFile localin, ViewHolder holder, ItemData data) {
        holder.bookmark_name.setVisibility(View.GONE);
        holder.btnBuy.setVisibility(View.GONE);
        holder.counter.setVisibility(View.GONE);
        holder.description.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
        holder.progress_description.setVisibility(View.GONE);
        holder.rating.setVisibility(View.GONE);

        // Of the methods here, this is the only one that makes selection_box visible. The archive,
        // root, directory and book rows hide it, and the font row leaves it as it was.
        holder.selection_box.setVisibility(View.VISIBLE);

        holder.icon.setImageResource(TheApp.RM().get_drawable_fileman_dict());

        holder.filename.setVisibility(View.VISIBLE);
        holder.filename.setText(localin.getName());

        holder.filesize.setVisibility(View.VISIBLE);
        holder.filesize.setText(FileUtils.byteCountToDisplaySize(Long.parseLong(data.get("filesize"))));

    }


    /**
     * A root shows only its name and the SD icon. Its free space is shown by
     * updateRootDirectoryProgress, which update calls right after this.
     */
    public void updateRootDirectoryView(eFile localin, ViewHolder holder, ItemData data) {
        holder.btnBuy.setVisibility(View.GONE);
        holder.bookmark_name.setVisibility(View.GONE);
        holder.rating.setVisibility(View.GONE);
        holder.counter.setVisibility(View.GONE);

        String filename = data.get("readable_filename");

        int files_cnt = 0;
        int dirs_cnt = 0;

        holder.selection_box.setVisibility(View.GONE);
        holder.filesize.setVisibility(View.GONE);

        try {
            files_cnt = Integer.parseInt(data.get("files_count"));
        } catch (NumberFormatException nfe) {
            files_cnt = 0;
        }
        try {
            dirs_cnt = Integer.parseInt(data.get("dirs_count"));
        } catch (NumberFormatException nfe) {
            dirs_cnt = 0;
        }

        holder.filename.setVisibility(View.VISIBLE);
        holder.filename.setText(FilenameUtils.getName(filename));

        holder.description.setVisibility(View.GONE);

        holder.icon.setImageResource(TheApp.RM().get_drawable_sd());
    }

    /**
     * Reads the volume through a new eFile built from data "filename" rather than from localin.
     * The bar shows the used share: with 32 GiB total and 8 GiB free, free/total is 0.25 and the
     * position is 100 - 25 = 75.
     */
    protected void updateRootDirectoryProgress(eFile localin, ViewHolder holder, ItemData data) {
        eFile file = FileFactory.create(data.get("filename"));

        long totalSpace = file.getTotalSpace();
        long freeSpace = file.getUsableSpace();

        double free = freeSpace;
        double total = totalSpace;

        holder.progress_description.setVisibility(View.VISIBLE);
        // Both sizes are turned into MiB with integer division, so 8589934592 bytes free becomes
        // 8192.
        holder.progress_description.setText(TheApp.getContext().getResources().getString(TheApp.RM().get_string_free_total_space(), freeSpace / 1024 / 1024, totalSpace / 1024 / 1024));

        holder.progress.setVisibility(View.VISIBLE);
        holder.progress.setMaxPosition(100);
        // The int cast truncates the free percentage before it is subtracted: a free share of
        // 0.337 gives 33 and a position of 67.
        holder.progress.setPosition(100 - (int) (free / total * 100));
        holder.progress.clearMarks();
    }

    public void updateDirectoryView(eFile localin, ViewHolder holder, ItemData data) {
        holder.btnBuy.setVisibility(View.GONE);
        holder.bookmark_name.setVisibility(View.GONE);
        holder.rating.setVisibility(View.GONE);
        holder.counter.setVisibility(View.GONE);

        String filename = data.get("readable_filename");

        int files_cnt = 0;
        int dirs_cnt = 0;

        holder.filesize.setVisibility(View.GONE);

        // Integer.parseInt throws NumberFormatException on null as well as on bad text, so a
        // missing count also falls back to 0.
        try {
            files_cnt = Integer.parseInt(data.get("files_count"));
        } catch (NumberFormatException nfe) {
            files_cnt = 0;
        }
        try {
            dirs_cnt = Integer.parseInt(data.get("dirs_count"));
        } catch (NumberFormatException nfe) {
            dirs_cnt = 0;
        }

        // The strFMDesc resource receives the directory count first and the file count second; its
        // placeholders must follow that order.
        String desc = String.format(TheApp.getContext().getResources().getString(TheApp.RM().get_string_strFMDesc()), dirs_cnt, files_cnt);

        holder.filename.setVisibility(View.VISIBLE);
        holder.filename.setText(FilenameUtils.getName(filename));

        holder.description.setVisibility(View.VISIBLE);
        holder.description.setText(desc);

        holder.selection_box.setVisibility(View.GONE);
        holder.icon.setImageResource(TheApp.RM().get_drawable_fileman_dir());
    }

    /**
     * Plain files get the same row as books, cover lookup included.
     */
    public void updatePlainFileView(eFile localin, ViewHolder holder, ItemData data) {
        updateBookFileView(localin, holder, data);
    }




    public void updateBookFileView(eFile localin, ViewHolder holder, ItemData data) {

        holder.btnBuy.setVisibility(View.GONE);
        holder.bookmark_name.setVisibility(View.GONE);
        holder.rating.setVisibility(View.GONE);
        holder.counter.setVisibility(View.GONE);

        holder.filename.setVisibility(View.VISIBLE);
        holder.filename.setText(FilenameUtils.getName(data.get("filename")));
        holder.selection_box.setVisibility(View.GONE);

        // Here "filesize" is optional. When it is 0, the text is still set but the field stays
        // hidden.
        if (data.containsKey("filesize")) {
            long filesize = Long.parseLong(data.get("filesize"));
            if (filesize == 0) {
                holder.filesize.setVisibility(View.GONE);
            } else {
                holder.filesize.setVisibility(View.VISIBLE);
            }
            holder.filesize.setText(FileUtils.byteCountToDisplaySize(filesize));
        } else {
            holder.filesize.setVisibility(View.GONE);
        }

        String line = "";

        // author(s)
        {
            // getAllLike gathers the values matching "book_author". Several authors are joined
            // with ", ", so ["A", "B"] becomes "A, B"; a single author is used as it is.
            List<String> authors = MiscText.getAllLike(data, "book_author");
            switch (authors.size()) {
                case 0:
                    break;
                case 1:
                    line += TextUtils.join("", authors);
                    break;
                default:
                    line += TextUtils.join(", ", authors);
                    break;
            }
        }

        // book title
        {
            String book_title = data.get("book_title");
            if (MiscText.notNullOrEmpty(book_title)) {
                // The ". " separator is added only when authors came first, so the result is "A,
                // B. Title", or just "Title" when there are no authors.
                line += (API8.isEmpty(line) ? "" : ". ") + book_title;
            }
        }

        // book chapter
        {
            String book_chapter = data.get("book_chapter");
            if (MiscText.notNullOrEmpty(book_chapter)) {
                // Tree books leave the chapter out here because updateBookProgress puts it into
                // progress_description instead.
                if (!Tree.isTreeBook(localin.toFile())) {
                    line += ". " + book_chapter;
                }
            }
        }

        if (!API8.isEmpty(line)) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(line);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        Bitmap cpImage = null;

        // The cache is tried first, keyed by the cover string's hash. On a miss, setCover sets the
        // icon itself, and its bitmap is cached only when the cover string is not null.
        String book_cover_page = data.get("book_cover_page");
        if (book_cover_page != null) {
            cpImage = getBitmapFromMemoryCache(book_cover_page.hashCode());
        }

        if (cpImage != null) {
            holder.icon.setImageBitmap(cpImage);
            Log_debug.d("SimpleItemView hashCover", "cover from hash cpImage=" + cpImage);
        } else {

            cpImage = setCover(localin, holder.icon, book_cover_page, CoverType.COVER_FOR_LIST);
            if (cpImage!=null) {
                if (book_cover_page!=null) {
                    addBitmapToMemoryCache(book_cover_page.hashCode(), cpImage);
                }
            }

        }
    }

    /**
     * Three cover forms are handled: "resid" plus a resource number, a string starting with "http"
     * that CoverImageView loads, and otherwise Base64 image bytes. Only the Base64 and empty cases
     * return a bitmap; the resid and http branches return null, so updateBookFileView caches
     * nothing for them.
     */
    public static Bitmap setCover(eFile localin, CoverImageView icon, String book_cover_page, CoverType coverType) {
        Bitmap cpImage = null;
        if (MiscText.notNullOrEmpty(book_cover_page)) {
            if (book_cover_page.startsWith("resid")) {
                int resId = -1;

                try {
                    // substring(5) drops the five-letter prefix, so "resid1234" gives 1234.
                    resId = Integer.parseInt(book_cover_page.substring(5));
                } catch (NumberFormatException ex) {
                    resId = -1;
                }

                icon.setImageResource(resId);
            } else if (book_cover_page.startsWith("http")) {
                // The default icon's resource id is passed along so the view has an image to fall
                // back on while or instead of loading the address.
                icon.setCoverSource(book_cover_page, EntityMan.getDefaultIconResIdFor(localin, coverType));
            } else {

                try {
                    // Base64.decode throws IllegalArgumentException on malformed input. That is
                    // caught below, leaving cpImage null, so the default icon is set.
                    final byte[] cover = Base64.decode(book_cover_page, Base64.DEFAULT);
                    Bitmap bmpCover = BitmapFactory.decodeByteArray(cover, 0, cover.length);
                    // undecodable data gives no bitmap; the default icon is used then
                    int orig_icon_height = bmpCover != null ? bmpCover.getHeight() : 0;

                    float new_icon_height = -1;
                    if (standart_icon_height==-1) {
                        standart_icon_height = TheApp.getContext().getResources().getDimension(R.dimen.standart_icon_height);
                    }

                    if (coverType== CoverType.PLAYER_COVER) {
                        // Target heights as fractions of display width: player 0.8, current 0.5,
                        // history 0.3. A 1080-pixel width gives 864, 540 and 324.
                        new_icon_height = TheApp.getDisplayMaxWidth() * 0.8f;
                    } else if (coverType==CoverType.CURRENT_COVER) {
                        new_icon_height = TheApp.getDisplayMaxWidth() * 0.5f;
                    } else if (coverType==CoverType.HISTORY_COVER) {
                        new_icon_height = TheApp.getDisplayMaxWidth() * 0.3f;
                    } else {
                        new_icon_height = standart_icon_height;
                    }

                    // Covers are only ever scaled down. If the target is at least the decoded
                    // height, the bitmap is used as is. A null bitmap has height 0, takes this
                    // branch and leaves cpImage null.
                    if (new_icon_height >= orig_icon_height) {
                        cpImage = bmpCover;
                    } else if (bmpCover != null) {
                        Matrix sf = new Matrix();
                        // The same factor on both axes keeps the aspect ratio: a 600x900 cover
                        // with a target of 324 gives a factor of 0.36 and a 216x324 result.
                        sf.preScale(new_icon_height / bmpCover.getHeight(), new_icon_height / bmpCover.getHeight());
                        cpImage = Bitmap.createBitmap(bmpCover, 0, 0, bmpCover.getWidth(), bmpCover.getHeight(), sf, true);

                        // createBitmap can return its source unchanged, so the original is
                        // released only when a separate scaled copy was made.
                        if (!bmpCover.equals(cpImage)) {
                            MiscDraw.recycleBitmap(bmpCover);
                        }
                    }
                } catch (IllegalArgumentException e) {
                } catch (OutOfMemoryError e) {
                    // After an OutOfMemoryError, cpImage stays null and the default icon is used
                    // below.
                    MemoryUtils.gcAfterOOM();
                    e.printStackTrace();
                }
                if (cpImage == null) {
                    cpImage = EntityMan.getDefaultIconFor(localin, coverType);
                }
                icon.setImageBitmap(cpImage);
            }

        } else {
            cpImage = EntityMan.getDefaultIconFor(localin, coverType);
            icon.setImageBitmap(cpImage);
        }
        return cpImage;
    }


    /**
     * Tree books get a text-only position with the chapter name. Other books get a bar with
     * bookmark marks, shown only when the book has a positive config_id.
     */
    protected void updateBookProgress(eFile localin, ViewHolder holder, ItemData data) {
        if (Tree.isTreeBook(localin.toFile())) {
            holder.progress.setVisibility(View.GONE);
            holder.filesize.setVisibility(View.GONE);
            holder.filename.setVisibility(View.GONE);

            try {
                // overall_pos is clamped to at least 1. Any parse failure, including a missing
                // key, is caught and leaves progress_description unchanged. Example: current_pos 2
                // of 10 is shown as "Chapter (3/10)".
                int overall_pos = Math.max(1, Integer.parseInt(data.get("overall_pos")));
                int current_pos = Integer.parseInt(data.get("current_pos"));

                holder.progress_description.setVisibility(View.VISIBLE);
                holder.progress_description.setText(data.get("book_chapter") + " (" + (current_pos + 1) + "/" + overall_pos + ")");
            } catch (RuntimeException ex) {
            }
        } else {
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress_description.setVisibility(View.VISIBLE);


            // A missing or non-positive config_id is treated as no saved progress. Clearing the
            // local data reference routes the code into the branch that hides both progress
            // widgets.
            if (!data.containsKey("config_id") || Long.parseLong(data.get("config_id")) <= 0) {
                data = null;
            }

            if (data == null) {
                holder.progress.setVisibility(View.GONE);
                holder.progress_description.setVisibility(View.GONE);
            } else {

                int overall_pos = Math.max(1, Integer.parseInt(data.get("overall_pos")));
                int current_pos = Integer.parseInt(data.get("current_pos"));

                // The percentage uses the 1-based page: current_pos 49 of 200 gives 50/200*100 =
                // 25, and the last page gives 100.
                int page_percent = Math.round((current_pos + 1f) / overall_pos * 100);

                holder.progress.setVisibility(View.VISIBLE);
                // Positions are zero-based, so the bar runs from 0 to overall_pos - 1.
                holder.progress.setMaxPosition(overall_pos - 1);
                holder.progress.setPosition(current_pos);
                holder.progress.clearMarks();

                if (data.containsKey("bookmark")) {
                    // Each bookmark decoded from the flattened "bookmark" value is drawn as a mark
                    // at its current position on the same zero-based scale.
                    HistoryItem[] bookmarks = HistoryItem.unflatten(data.get("bookmark"));
                    for (HistoryItem historyItem : bookmarks) {
                        holder.progress.addMark(historyItem.getCurrentPos());
                    }
                }
                holder.progress_description.setVisibility(View.VISIBLE);

                holder.progress_description.setText(TheApp.getContext().getResources().getString(TheApp.RM().get_string_fmt_book_progress(), (current_pos + 1), overall_pos, page_percent));
            }
        }
    }

    /**
     * Positions are treated as milliseconds and divided by 1000 before formatting. Unlike books,
     * the percentage uses current_pos without +1: 30000 of 120000 gives 25. Both "overall_pos" and
     * "current_pos" must be present and numeric, or parseInt throws.
     */
    protected void updateAudioProgress(eFile localin, ViewHolder holder, ItemData data) {
        int overall_pos = Math.max(1, Integer.parseInt(data.get("overall_pos")));
        int current_pos = Integer.parseInt(data.get("current_pos"));

        int page_percent = Math.round(current_pos * 100f / overall_pos);

        holder.progress.setVisibility(View.VISIBLE);
        holder.progress.setMaxPosition(overall_pos - 1);
        holder.progress.setPosition(current_pos);
        holder.progress.clearMarks();

        if (data.containsKey("bookmark")) {
            HistoryItem[] bookmarks = HistoryItem.unflatten(data.get("bookmark"));
            for (HistoryItem historyItem : bookmarks) {
                holder.progress.addMark(historyItem.getCurrentPos());
            }
        }
        holder.progress_description.setVisibility(View.VISIBLE);

        // A new ReadingHistory is created on every call. Audio not found in it shows only the
        // total duration, without position or percentage.
        ReadingHistory history = new ReadingHistory();
        if (history.isInHistory(localin)) {
            holder.progress_description.setText(TheApp.getContext().getResources().getString(TheApp.RM().get_string_fmt_audio_progress(), AudioFile.durationStringFromSeconds(current_pos / 1000), AudioFile.durationStringFromSeconds(overall_pos / 1000), page_percent));
        } else {
            holder.progress_description.setText(AudioFile.durationStringFromSeconds(overall_pos / 1000));
        }
    }

    /* END View update */


    /* BEGIN View data */
    public ItemData getData(eFile localin, OnInfoChangedListener info_change_listener) {
        // Each call builds a new ItemData for the entry and passes the listener straight into its
        // constructor.
        return new ItemData(localin, info_change_listener);
    }
    /* END View data */


}
