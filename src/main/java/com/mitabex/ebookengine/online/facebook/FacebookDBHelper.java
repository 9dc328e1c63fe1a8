package com.mitabex.ebookengine.online.facebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class
FacebookDBHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade only logs, so raising this version never changes the schema; existing databases
     * keep the table exactly as onCreate made it.
     */
    private static final int DB_VERSION = 1;
    private final static String DB_NAME = "COM_MITABEX_FACEBOOK";

    public FacebookDBHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        CreateAll(db);
    }

    /**
     * ID has no unique constraint, so the same post ID can be stored in more than one row.
     */
    private void CreateAll(SQLiteDatabase db){
        String query = "create table " + EntityContract.TABLE_NAME + " ( "
            + BaseColumns._ID + " integer primary key autoincrement, "
                + EntityContract.ID + " TEXT, "
                + EntityContract.TITLE + " TEXT, "
                + EntityContract.PUBLISHED + " TEXT, "
                + EntityContract.CONTENT_SHORT + " TEXT,"
                + EntityContract.ISUNREAD + " integer,"
                + EntityContract.ISNEW + " integer)";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration happens here; renaming a table or column breaks reads of databases that
        // already exist.
        Log.e("FacebookDBHelper","onUpgrade "+oldVersion + " " + newVersion);
    }
    public interface EntityContract{
        public String TABLE_NAME = "FACEBOOK";
        public String ID = "ID";
        public String TITLE = "TITLE";
        public String PUBLISHED = "PUBLISHED";
        public String CONTENT_SHORT = "CONTENT";
        /**
         * The constant and its stored column name differ; the string is what existing databases
         * contain, so it must not be changed.
         */
        public String ISUNREAD = "ISNEWUPDATE";
        public String ISNEW = "ISNEW";
    }
}
