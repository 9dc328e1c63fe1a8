/*
 * Wraps a SQLiteDatabase so that update, delete, insert, query and rawQuery pass straight through.
 * close and the three transaction methods do nothing, so callers cannot close the database or
 * group writes into a transaction through this wrapper.
 */
package com.mitabex.ebookengine.bookinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyDatabase {
    private SQLiteDatabase mDb;
    public MyDatabase(SQLiteDatabase mDb){
        this.mDb = mDb;
    }

    /**
     * Exposes the wrapped database for operations the no-op methods skip, such as a real
     * transaction or close.
     */
    public SQLiteDatabase getDB(){
        return mDb;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
        return mDb.update(table, values,whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs){
        return mDb.delete(table, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values){
        return mDb.insert(table, nullColumnHack, values);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy){
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy) ;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs){
        return mDb.rawQuery(sql, selectionArgs);
    }

// No-op stubs

    public void close(){}

    public void beginTransaction(){}

    public void setTransactionSuccessful(){}

    public void endTransaction(){}
}
