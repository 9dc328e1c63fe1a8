/*
 * Caches extracted book metadata in an SQLite database under the app's ebr directory, keyed by
 * file path and size. A files table holds one row per book and an info table holds its key-value
 * pairs. A trigger deletes the info rows when their files row goes, so update, clear and
 * collectOrphans only delete from files. Every public method synchronizes on the single static
 * helper, which also guards the shared ContentValues buffer, and closes the database when it is
 * done.
 */
package com.mitabex.ebookengine.ebrentity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.DiskFile;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.MemoryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MetaInfoDB {

    /**
     * onUpgrade does nothing, so raising this value would leave the existing tables as they are.
     */
    private static final int METAINFO_DB_VERSION = 1;
    private static final String METAINFO_DB_FILENAME = "metainfo.db";

    private static OpenHelper s_helper;
    /**
     * Cleared and refilled for every row, so it is only touched while holding the s_helper lock.
     */
    private static ContentValues s_insVals;

    static {
        TheApp app = TheApp.getInstance();
        app.getApplicationContext();
        File f = new File(TheApp.getEbrDir(), METAINFO_DB_FILENAME);
        s_helper = new OpenHelper(f.getAbsolutePath());
        s_insVals = new ContentValues();
    }

    /**
     * Replaces the cached metadata for file. It deletes the old row, inserts a files row with the
     * path and current size, then adds meta_filename holding the path as given and one info row
     * per key. It all runs in one transaction, so a failure rolls the delete back along with the
     * inserts.
     */
    public void update(String file, ItemData data) {
        synchronized (s_helper) {
            // Null data writes nothing and keeps any existing entry.
            if (data == null) return;

            SQLiteDatabase db = s_helper.getWritableDatabase();
            eFile f = FileFactory.create(file);

            db.beginTransaction();
            try {
                // Trigger will remove info for us
                db.delete("files", "filename = ?", new String[]{file});
                s_insVals.clear();
                s_insVals.put("filename", f.getAbsolutePath());
                // The size is stored so that extract can tell a changed file from its cached
                // entry.
                s_insVals.put("size", f.length());
                // The generated row id links the info rows to this file.
                long id = db.insert("files", null, s_insVals);

                s_insVals.clear();
                s_insVals.put("file_id", id);
                s_insVals.put("key", "meta_filename");
                s_insVals.put("value", file);
                db.insert("info", null, s_insVals);

                for (String key : data.keySet()) {
                    s_insVals.clear();
                    s_insVals.put("file_id", id);
                    s_insVals.put("key", key);
                    s_insVals.put("value", data.get(key));

                    db.insert("info", null, s_insVals);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                s_helper.close();
            }
        }
    }

    /**
     * Returns the cached metadata for file, or null if no row matches its current path and size.
     * keysInclude limits the keys returned and keysExclude drops keys; either may be null or empty
     * to turn it off.
     */
    public ItemData extract(String file, String[] keysInclude, String... keysExclude) {
        synchronized (s_helper) {
            eFile origin = FileFactory.create(DiskFile.getAntialias(file));
            eFile replica = origin.getAlias();

            SQLiteDatabase db = s_helper.getReadableDatabase();

            Cursor cursor = null;
            Cursor extra = null;

            try {
                // Both the unaliased path and the alias are tried, so metadata stored under one
                // name is found from the other. If the file's size has changed, nothing matches
                // and null is returned.
                extra = db.rawQuery(

                        "SELECT id FROM files WHERE (filename = ? AND size = ?) OR (filename = ? AND size = ?) LIMIT 1",

                        new String[] {
                                origin.getAbsolutePath(),
                                String.valueOf(origin.length()),
                                replica.getAbsolutePath(),
                                String.valueOf(replica.length())
                        }
                );

                if (extra.moveToFirst()) {
                    long id = extra.getLong(0);

                    String sql = "SELECT key,value FROM info WHERE file_id = ? ";

                    List<String> args = new ArrayList<>();
                    args.add(id + "");

                    if (keysInclude != null && keysInclude.length > 0) {
                        // The keys are bound as arguments. With include {a,b} and exclude {c}, the
                        // query ends in key IN (?,?) AND key NOT IN (?), with args id, a, b, c in
                        // that order.
                        sql += " AND key IN (" + makePlaceholders(keysInclude.length) + ")";
                        args.addAll(Arrays.asList(keysInclude));
                    }

                    if (keysExclude != null && keysExclude.length > 0) {
                        sql += " AND key NOT IN (" + makePlaceholders(keysExclude.length) + ")";
                        args.addAll(Arrays.asList(keysExclude));
                    }

                    cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));

                    ItemData data = new ItemData();

                    while (cursor.moveToNext()) {
                        try {
                            data.put(cursor.getString(0), cursor.getString(1));
                        } catch (OutOfMemoryError e) {
                            MemoryUtils.gcAfterOOM();
                            e.printStackTrace();
                        }
                    }

                    return data;
                } else {
                    return null;
                }
            } finally {
                if (extra != null && !extra.isClosed()) {
                    extra.close();
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                s_helper.close();
            }
        }
    }

    /**
     * Deleting every files row also empties info through the trigger.
     */
    public void clear() {
        synchronized (s_helper) {
            SQLiteDatabase db = null;
            try {
                db = s_helper.getWritableDatabase();
                db.delete("files", null, null);
            } finally {
                if (db != null) db.close();
            }
        }
    }

    /**
     * Removes entries whose stored path no longer exists. The paths are all collected from the
     * cursor first, then deleted in one transaction.
     */
    public void collectOrphans() {
        synchronized (s_helper) {
            List<String> orphans = new ArrayList<>(20);

            Cursor allFiles = null;
            SQLiteDatabase db = null;

            try {
                db = s_helper.getWritableDatabase();

                allFiles = db.query("files", new String[] { "filename" }, null, null, null, null, null);

                while (allFiles.moveToNext()) {
                    String filename = allFiles.getString(0);
                    if (!FileFactory.create(filename).exists()) {
                        orphans.add(filename);
                    }
                }

                db.beginTransaction();
                {
                    if (!orphans.isEmpty()) {
                        for (String filename : orphans) {
                            db.delete("files", "filename = ?", new String[]{filename});
                        }
                    }
                }
                db.setTransactionSuccessful();

            } finally {
                if (allFiles != null) allFiles.close();
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Builds len question marks separated by commas, so 3 gives "?,?,?" of length 5, the 2*len-1
     * capacity. Zero or fewer throws, since an empty IN () list is not valid SQL.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Creates the schema the first time the database file at the given absolute path is opened.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(String fullDBFileName) {
            super(TheApp.getInstance().getApplicationContext(), fullDBFileName, null, METAINFO_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE files (id INTEGER PRIMARY KEY, filename TEXT, size INTEGER)");
            db.execSQL("CREATE TABLE info (id INTEGER PRIMARY KEY, file_id INTEGER, key TEXT, value TEXT)");

            // Covers the filename and size lookup in extract.
            db.execSQL("CREATE INDEX file_by_filename ON files (filename, size)");
            db.execSQL("CREATE INDEX info_by_file ON info (file_id)");

            // Deleting a files row cascades to its info rows, which update, clear and
            // collectOrphans rely on.
            db.execSQL("CREATE TRIGGER on_delete_file AFTER DELETE ON files BEGIN " +
                    "   DELETE FROM info WHERE file_id = OLD.id;" +
                    "END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }
    }
}
