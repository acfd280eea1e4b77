/*
 * Opens a per-user SQLite database and creates, when the file is first made, the message tables
 * along with several lookup tables, each with an autoincrement id and text columns. getInstance
 * keeps one helper per process and swaps it when the user id changes. The version stays 1 and
 * onUpgrade does nothing, so schema edits in onCreate reach only newly created files.
 */
package com.td.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * Both statics are only read and written inside the synchronized getInstance.
	 */
	private static DataBaseHelper mInstance;
	private static String mUid;

	public DataBaseHelper(Context context,String Uid) {
		// The file name embeds the uid: "42" gives "message42.db", and null gives "messagenull.db"
		// through string concatenation.
		super(context, "message" + Uid + ".db", null, 1);
	}

	/**
	 * One instance is kept for the process; when myUid differs, it is closed and replaced
	 * by a new one for that uid.
	 */
	public synchronized static DataBaseHelper getInstance(Context context,
			String myUid) {
		// TextUtils.equals counts two nulls as equal, so a null uid reuses the helper made for
		// null.
		if (mInstance == null || !TextUtils.equals(mUid, myUid)) {
			if (mInstance != null) {
				// Closing the old helper closes its open database, so handles taken from it before
				// are no longer usable.
				mInstance.close();
			}
			mInstance = new DataBaseHelper(context,myUid);
			mUid = myUid;
		}
		return mInstance;
	}

	/**
	 * Runs only when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("DateBaseHelper", "CREATE TABLE");
		db.execSQL("CREATE TABLE massagedialog_table "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "q_id TEXT ,"
				+ "q_name TEXT NOT NULL ,"
				+ "content TEXT NOT NULL,"
				+ "send_time TEXT NOT NULL,"
				+ "avatar TEXT ,"
				+ "msg_type_name TEXT ,"
				+ "msg_from TEXT ,"
				+ "q_uid TEXT ,"
				+ "send_timestamps TEXT ,"
				+ "msg_cate TEXT ,"
				+ "q_myuid TEXT "
				+ ")");
		db.execSQL("CREATE TABLE messagelist_table "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "q_name TEXT ," 
				+ "q_id TEXT ,"
				+ "read_flag TEXT ,"
				+ "send_time TEXT ," 
				+ "avatar TEXT," 
				+ "content TEXT,"
				+ "unread_num TEXT ,"
				+ "isfromme TEXT ,"
				+ "msg_cate TEXT ,"
				+ "send_timestamps TEXT ,"
				+ "online TEXT "
				+ ")");
		db.execSQL("CREATE TABLE message_time "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "q_uid TEXT ,"
				+ "cate TEXT ,"
				+ "update_time TEXT )");
		db.execSQL("CREATE TABLE table_accident_centre "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "centre_id TEXT ,"
				+ "centre_name TEXT )");
		db.execSQL("CREATE TABLE table_accident_company "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "company_id TEXT ,"
				+ "company_name TEXT )");
		db.execSQL("CREATE TABLE table_accident_street "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "street_id TEXT ,"
				+ "street_name TEXT ,"
				+ "street_children TEXT )");
		db.execSQL("CREATE TABLE table_road_code "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "street_id TEXT ,"
				+ "key TEXT ,"
				+ "area TEXT ,"
				+ "name TEXT )");
		// 路口数据存数据库
		db.execSQL("CREATE TABLE table_intersection "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "street_info_array TEXT )");
		// 图片种类
		db.execSQL("CREATE TABLE table_photo_category "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "category_id TEXT ,"
				+ "name TEXT )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Uses the same naming rule as the constructor; returns false when no such file was removed.
	 */
	public boolean deleteDatabase(Context context,String myUid) {
		return context.deleteDatabase("message" + myUid + ".db");
	}

}
