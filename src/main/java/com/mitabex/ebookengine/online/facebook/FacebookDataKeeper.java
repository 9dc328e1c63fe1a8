package com.mitabex.ebookengine.online.facebook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the posts in memory in mData and mirrors them in the FACEBOOK table.
 */
public class FacebookDataKeeper extends DataKeeper{
    private static final String LOG_TAG = "FacebookDataKeeper";

    public static final int FACEBOOK_SAVED_POST_COUNT = 36;

    protected ArrayList<OnlineListItemData> mData = new ArrayList<OnlineListItemData>();

    public int getPostCount(){
        return mData.size();
    }

    /**
     * Reads the database on whatever thread constructs the keeper.
     */
    public FacebookDataKeeper(){
        LoadFromDB(TheApp.getContext());
    }

    /**
     * Replaces the whole table. If an SQLException escapes, the transaction is never marked
     * successful and endTransaction rolls back, so the delete is undone and the old rows stay.
     */
    protected void SaveToDB(SQLiteDatabase db){
        try{
            db.beginTransaction();
            db.execSQL("delete from " + FacebookDBHelper.EntityContract.TABLE_NAME);
            // One ContentValues is reused; every pass puts the same six keys, so no value carries
            // over from the previous post.
            ContentValues values = new ContentValues();
            for (OnlineListItemData data : mData){
                values.put(FacebookDBHelper.EntityContract.ID, data.getId());
                values.put(FacebookDBHelper.EntityContract.TITLE, data.getTitle());
                // Stores the formatted date string; the FacebookListItemData constructor that
                // reads it back tries two formats and falls back to the current time.
                values.put(FacebookDBHelper.EntityContract.PUBLISHED, data.getPublishedDateFormated());
                values.put(FacebookDBHelper.EntityContract.CONTENT_SHORT, data.getContentShort());
                values.put(FacebookDBHelper.EntityContract.ISUNREAD, data.isUnread() ? 1 : 0);
                values.put(FacebookDBHelper.EntityContract.ISNEW, data.isNew() ? 1:0);

                // insert returns -1 instead of throwing, so a failed row is skipped without
                // rolling back.
                db.insert(FacebookDBHelper.EntityContract.TABLE_NAME, null, values);
            }
                db.setTransactionSuccessful();
        } catch(SQLException ex){
        }finally{
            db.endTransaction();
        }

    }
    private void LoadFromDB(SQLiteDatabase db){

        long start = System.currentTimeMillis();
        Log_debug.e("FacebookDataKeeper", "LogLag "+getClass().getSimpleName()+" loading old from DB start at " + start);

        mData.clear();

        // The cursor indexes below follow this projection, not the table order: CONTENT_SHORT is 3
        // and PUBLISHED is 4. This matches the constructor's (id, title, contentShort, publish)
        // order.
        String[] columns = {BaseColumns._ID, FacebookDBHelper.EntityContract.ID, FacebookDBHelper.EntityContract.TITLE, FacebookDBHelper.EntityContract.CONTENT_SHORT, FacebookDBHelper.EntityContract.PUBLISHED, FacebookDBHelper.EntityContract.ISUNREAD, FacebookDBHelper.EntityContract.ISNEW};

        // No ORDER BY, so positions come from the order in which SQLite returns rows. An empty
        // table leaves mData empty.
        Cursor cursor = db.query(FacebookDBHelper.EntityContract.TABLE_NAME, columns, null, null, null, null, null);

        if(cursor.moveToFirst()) {
            int counter = 0;
            do {
                FacebookListItemData data = new FacebookListItemData(this,
                        counter,
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5) == 1 ? true : false,
                        cursor.getInt(6) == 1 ? true : false
                );
                mData.add(data);counter++;
            } while(cursor.moveToNext());
        }
        cursor.close();


        long end = System.currentTimeMillis();
        Log_debug.e("FacebookDataKeeper", "LogLag "+getClass().getSimpleName()+" loading old from DB = " + (end - start));
        }

    private void LoadFromDB(Context context){
        FacebookDBHelper dbHelper = new FacebookDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        LoadFromDB(db);
        db.close();
        dbHelper.close();
    }

    @Override
    public ArrayList<OnlineListItemData> getData(){
        // Returns mData itself, so callers see and can change the live list.
        return mData;
    }

    /**
     * Launching
     *
     * @param activity
     * @param postion
     * @return  always TRUE
     */
    @Override
    public boolean launch(Activity activity, int postion) {

        // postion must be in 0..size-1. The cast holds because LoadFromDB and compare add only
        // FacebookListItemData.
        FacebookListItemData data = (FacebookListItemData)mData.get(postion);

        data.touch();

        String filename = data.getAbsolutePath(activity);
        Log.e("FacebookDataKeeper", "launch" + getClass().getSimpleName() + "(" + postion + ") filename=" + filename + " exists=" + new File(filename).exists());
        EntityMan.launch(activity, filename, false);
            // Clears both flags in the database for every row with this post's ID.
            FacebookDBHelper dbHelper = new FacebookDBHelper(TheApp.getContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                    values.put(FacebookDBHelper.EntityContract.ISUNREAD, 0);
                    values.put(FacebookDBHelper.EntityContract.ISNEW, 0);
                    db.update(FacebookDBHelper.EntityContract.TABLE_NAME, values, FacebookDBHelper.EntityContract.ID + "=?", new String[]{String.valueOf(data.getId())});

                db.setTransactionSuccessful();
            } catch(SQLException ex){
            }finally{
                db.endTransaction();
            }
        db.close();
        dbHelper.close();
        // Always true, including when an SQLException was swallowed.
        return true;
    }

    @Override
    public int getIconResId(){
        return TheApp.RM().get_drawable_facebook();
    }

    @TargetApi(11)
    public static void startUpdateSync(Context context){
        // Without a configured Facebook URL, no update is started.
        if (TheApp.RM().get_urlFacebook() == null) return;

        Log.d("FacebookDataKeeper", "startUpdateSync MiscNetwork.isNetworkConnected(context)=" + MiscNetwork.isNetworkConnected(context));
        GeneralSettings sets = new GeneralSettings();
        // Runs only when the getLJOnOff setting is on and a network is connected.
        if (sets.getLJOnOff() && MiscNetwork.isNetworkConnected(context)){
            if (TheApp.isHoneycombOrLater_12()){
                new FacebookUpdater(context).BackgroundLongExecute(new String[]{TheApp.RM().get_urlFacebook()});
            }else{
                new FacebookUpdater(context).execute(new String[]{TheApp.RM().get_urlFacebook()});
            }
        }
    }

    /**
     * Runs asynchronously, so it returns before the rows and files are gone.
     */
    public static void DeleteAll(){
        if (TheApp.RM().get_urlFacebook() == null) return;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... deff) {

                FacebookDBHelper dbHelper = new FacebookDBHelper(TheApp.getContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try{
                    db.beginTransaction();

                    db.execSQL("delete from "+ FacebookDBHelper.EntityContract.TABLE_NAME);

                    db.setTransactionSuccessful();

                    // "fake" is only a placeholder directory name; its parent is the directory
                    // that holds every post's folder, and that parent is what gets deleted.
                    File fakeFile = new File(DirectoryCoordinator.getFacebookDir("fake"));
                    DirectoryCoordinator.deleteDirectoryOrFile(fakeFile.getParent());
                    DirectoryCoordinator.deleteDirectoryOrFile(EntityMan.getRealBookPrivateDir(fakeFile.getParent()).getAbsolutePath());
                } catch(SQLException ex){
                } finally {
                    db.endTransaction();
                }
                db.close();
                dbHelper.close();


                return null;
            }
        };
        task.execute();
    }

    public static class UpdaterResult {
        public final List<FacebookXmlParser.Entry> data;
        public final boolean isResult;

        public int newPostCount;

        public UpdaterResult(List<FacebookXmlParser.Entry> newData, boolean isLastQueryResult, int newPostCount) {
            data = newData;
            isResult = isLastQueryResult;
            this.newPostCount = newPostCount;
        }
    }

    /**
     * mData should be created already
     * @param entries
     * @return count of new entries added
     */
    protected int compare(List<FacebookXmlParser.Entry> entries) {
        ArrayList<FacebookXmlParser.Entry> entriesNew = new ArrayList<FacebookXmlParser.Entry>();
        int countNew = 0;
        boolean found = false;
        for (FacebookXmlParser.Entry inData: entries) {
            found = false;
            for (OnlineListItemData rootData: mData) {
                if (((FacebookListItemData)rootData).isEqual(inData)){
                    found = true;
                    break;
                }
            }
            if (!found){
                Log_debug.i(LOG_TAG, "found==false");
                entriesNew.add(inData);
                countNew++;
            }
        }
        // New posts get positions mData.size() onward and are flagged unread and new.
        for (FacebookXmlParser.Entry newData: entriesNew){
            FacebookListItemData tempData = new FacebookListItemData(this, mData.size(), newData, true, true);//isUnread is true;newPost=true
            tempData.markAsNew(true);
            mData.add(tempData);
        }
        return countNew;
    }

    @Override
    public void sort() {
        Collections.sort(mData, COMPARATOR);
    }

    @Override
    public void takeData() {
        // Reloads from the database and drops any in-memory changes not yet saved.
        LoadFromDB(TheApp.getContext());
    }

    /**
     * Clears ISNEW on every row in the database only; objects already in mData keep their flags.
     */
    @Override
    public void resetNewMark() {
            FacebookDBHelper dbHelper = new FacebookDBHelper(TheApp.getContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put(FacebookDBHelper.EntityContract.ISNEW, 0);
                db.update(FacebookDBHelper.EntityContract.TABLE_NAME, values, null, null);
                db.setTransactionSuccessful();
            } catch(SQLException ex){
            }finally{
                db.endTransaction();
            }
        db.close();
        dbHelper.close();
    }
}
