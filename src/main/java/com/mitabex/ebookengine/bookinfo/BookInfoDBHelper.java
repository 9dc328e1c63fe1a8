/*
 * Owns the BOOKS SQLite table: its schema, the column names shared through BookInfoContract, and
 * upgrades up to version 4. Callers get a MyDatabase wrapper from the static getters, which lazily
 * create one helper and one open database shared by the whole process and count references.
 * closeDatabase only lowers that count. The version 4 upgrade adds aggregate columns, then fills
 * them by loading every row, linking children to parents and writing the computed values back.
 */
package com.mitabex.ebookengine.bookinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BookInfoDBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "COM_MITABEX_BOOKS";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which needs a matching step for the new
	 * version.
	 */
	private final static int DB_VERSION=4;

	public interface BookInfoContract
	{						
		String TABLE_NAME = "BOOKS";
		String ID = "_id";
		String STORE = "STORE";
		String CATEGORY_ID = "CATEGORY_STR_ID";
		String BOOK_ID = "BOOK_STR_ID";
		String ORDER = "ORDER_NUM";
		String ISBUYED = "ISBUYED";
		String IAB_PRICE = "IAB_PRICE";
		String LITRES_PRICE = "LITRES_PRICE";		
		String LITRES_BASE_PRICE = "LITRES_BASE_PRICE";
		String IS_NEW = "IS_NEW";
		String IS_CATEGORY = "IS_CATEGORY";
		String SUM_COST = "SUM_COST";
		String UNBOUGHT_COUNT = "UNBOUGHT_COUNT";
		String CATEGORY_COUNT = "CATEGORY_COUNT";
		String JSON = "JSON";
	}
	private static SQLiteDatabase mInstanceDB;
	private static BookInfoDBHelper mInstance;
	/**
	 * Raised by each getter call and lowered by closeDatabase; neither one closes the shared
	 * database.
	 */
	private static int mRefCount;
	
	private BookInfoDBHelper(Context context) {
	    super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Returns the same shared writable database and also raises the reference count.
	 */
	public static MyDatabase getReadableDatabase(Context context)
	{
		return getWritableDatabase(context);
	}
	
	/**
	 * Synchronized so concurrent first calls create only one helper and one database; only the
	 * first caller's context is used.
	 */
	public static synchronized MyDatabase getWritableDatabase(Context context) {
		if (mInstance==null)
			mInstance = new BookInfoDBHelper(context);		
		if (mInstanceDB==null)
			mInstanceDB = mInstance.getWritableDatabase();
		
		++mRefCount;
		return new MyDatabase(mInstanceDB);
	}
	
	public static synchronized void closeDatabase() {
		--mRefCount;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		CreateAll(db);					
	}	
	
	/**
	 * Drops and recreates the table, so every stored row is lost.
	 */
	public void ResetAll() {
		SQLiteDatabase db=this.getWritableDatabase();
		DropAll(db);
		CreateAll(db);
		db.close();
	}

	private void DropAll(SQLiteDatabase db) {
		// Without IF EXISTS, SQLite raises an error when the table does not exist.
		db.execSQL("DROP TABLE "+ BookInfoContract.TABLE_NAME);
	}
	
	private void CreateAll(SQLiteDatabase db) {
		// The _id integer primary key provides the _id column that CursorAdapter requires; prices
		// are TEXT, while SUM_COST holds integer hundredths.
		String q="create table "+ BookInfoContract.TABLE_NAME+" ( "+BookInfoContract.ID+" integer primary key autoincrement, "
				+ BookInfoContract.STORE+" integer, "
				+ BookInfoContract.CATEGORY_ID+" TEXT, "
				+ BookInfoContract.BOOK_ID+" TEXT, "
				+ BookInfoContract.ORDER+" integer, "
				+ BookInfoContract.ISBUYED+" TEXT,"
				+ BookInfoContract.IAB_PRICE+" TEXT,"
				+ BookInfoContract.LITRES_PRICE+" TEXT,"
				+ BookInfoContract.LITRES_BASE_PRICE+" TEXT,"
				+ BookInfoContract.IS_NEW+" integer,"
				+ BookInfoContract.IS_CATEGORY+" integer,"
				+ BookInfoContract.SUM_COST+" integer,"
				+ BookInfoContract.UNBOUGHT_COUNT+" integer,"
				+ BookInfoContract.CATEGORY_COUNT+" integer,"
				+ BookInfoContract.JSON+" TEXT)";
		db.execSQL(q);	
	}
	
	/**
	 * Steps are cumulative and run in order, so upgrading from 1 to 4 runs all three blocks; each
	 * block only adds the columns new in that version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//добавимо поле цены
		if ((oldVersion<=1) && (newVersion>=2))
		{
			//тут добавляем колонки
			db.execSQL("ALTER TABLE "+ BookInfoContract.TABLE_NAME +" ADD "+BookInfoContract.IAB_PRICE+" TEXT");
		}
		
		//добавимо поле цены
		if ((oldVersion<=2) && (newVersion>=3))
		{
			//тут добавляем колонки
			db.execSQL("ALTER TABLE "+ BookInfoContract.TABLE_NAME +" ADD "+BookInfoContract.LITRES_PRICE+" TEXT");
			db.execSQL("ALTER TABLE "+ BookInfoContract.TABLE_NAME +" ADD "+BookInfoContract.LITRES_BASE_PRICE+" TEXT");			
		}
		
		//добавім колонки при обновлении на версию 4
		if ((oldVersion<=3) && (newVersion>=4))
		{
			//тут добавляем колонки
			db.execSQL("ALTER TABLE "+ BookInfoContract.TABLE_NAME +" ADD "+BookInfoContract.IS_CATEGORY+" integer");
			db.execSQL("ALTER TABLE "+ BookInfoContract.TABLE_NAME +" ADD "+BookInfoContract.SUM_COST+" integer");
			db.execSQL("ALTER TABLE "+ BookInfoContract.TABLE_NAME +" ADD "+BookInfoContract.UNBOUGHT_COUNT+" integer");
			db.execSQL("ALTER TABLE "+ BookInfoContract.TABLE_NAME +" ADD "+BookInfoContract.CATEGORY_COUNT+" integer");
			
			ArrayList<BookInfo> books=new ArrayList<BookInfo>();//books of top2 category
			//вычислим остальные поля
			ArrayList<BookInfo> infoList=new ArrayList<BookInfo>();
			HashMap<String,BookInfo> map=new HashMap<String,BookInfo>();
			
			// Loads every row, ordered by category and then by order number, before any of them is
			// linked.
			Cursor cursor = db.query(BookInfoContract.TABLE_NAME, BookInfo.getCursorColumns(), 
					null, null, null, null, BookInfoContract.CATEGORY_ID+","+BookInfoContract.ORDER);
			if (cursor.moveToFirst()) {
				do {
					BookInfo info=new BookInfo(cursor);
					if ("bookshelf".equals(info.getParrentId()) || "top10x10".equals(info.getParrentId())) {
						books.add(info);
					}
					map.put(info.getBookID(), info);
					infoList.add(info);
				} while (cursor.moveToNext());
			}
			cursor.close();			
			//заполняем массив с детьми
			for (BookInfo info : map.values()) {
				if (info.getParrentId()!=null)
				{
					BookInfo parrent = map.get(info.getParrentId());
					if (parrent!=null)
						parrent.addBook(info);
				}
			}
			//сохраняем все вычисленные данные
			for (BookInfo bi : infoList)
			{
				ContentValues cv = new ContentValues();
				// The IAB sum is stored as hundredths, and the int cast truncates toward zero, so
				// 12.34 becomes 1234.
				int p = (int) (bi.getSumPriceNumber(BookInfo.BuyAt.IAB)*100f);//Копейки в базу
				cv.put(BookInfoContract.SUM_COST, p);
				cv.put(BookInfoContract.UNBOUGHT_COUNT, bi.getUnboughtBooksCount());
				cv.put(BookInfoContract.CATEGORY_COUNT, bi.getCategoryCounter());
				cv.put(BookInfoContract.IS_CATEGORY, bi.isCategory() ? 1 : 0);
				String bookId = bi.getBookID();
				// Rows without a book ID are skipped, because the update matches on BOOK_ID.
				if (bookId != null) {
					db.update(BookInfoContract.TABLE_NAME, cv, BookInfoContract.BOOK_ID+"=?", new String[]{bookId});
				}
			}			
		}
	}	
}
