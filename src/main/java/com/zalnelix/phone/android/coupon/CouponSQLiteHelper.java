/*
 * Opens the app's coupon database, creating the history, search keyword and favourites tables on
 * first use and rebuilding them on a version change. History and favourites share the same
 * columns, and their cid UNIQUE column makes a second insert of the same coupon fail, so callers
 * check for an existing cid first. getInstance hands out one helper per application context.
 */
package com.zalnelix.phone.android.coupon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 优惠券的SQLiteOpenHelper实现 
 */
public class CouponSQLiteHelper extends SQLiteOpenHelper {

	public static final String TAG = "HistorySQLiteHelper";
	/**
	 * 表名，包括读取历史，收藏夹，搜索关键字 
	 */
	public static final String TABLE_HISTORY = "table_coupon_history";
	public static final String TABLE_KEYWORD = "table_coupon_search_keywords";
	public static final String TABLE_FAVOR = "table_coupon_fav";
	/**
	 * 数据库名 
	 */
	public static final String DB_NAME = "webshow.db";
	/**
	 * 数据库版本号，每次升级时请+1 
	 */
	public static final int DB_VERSION = 4;

	/**
	 * The shared helper and the application context it was made for.
	 */
	private static CouponSQLiteHelper instance = null;
	private static Context owner = null;
	
	/**
	 * SQLiteOpenHelper的默认构造函数
	 * @param ctx
	 */
	public CouponSQLiteHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The helper of the application's context: the services share it, and so one open database,
	 * instead of each opening a connection that is never closed.
	 */
	public static synchronized CouponSQLiteHelper getInstance(Context ctx) {
		// Keying on the application context keeps any activity out of the static field. A
		// different application context replaces the helper.
		Context app = ctx.getApplicationContext();
		if (instance == null || owner != app) {
			instance = new CouponSQLiteHelper(app);
			owner = app;
		}
		return instance;
	}

	/** (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 浏览历史记录表 
		db.execSQL("create table " + TABLE_HISTORY + "(_id integer primary key autoincrement,cid text UNIQUE,cindexid text,ctitle text,cdateline text,caddress text,address text,ctel text,curl text,default_list_image text,cshopname text,clat text,clon text,coords text,dateline text,status text,mobiletext text)");
		// 搜索关键字 
		db.execSQL("create table " + TABLE_KEYWORD + "(_id integer primary key autoincrement,ctype text,ckey text,ctimes number,dateline text)");
		// 收藏夹表 
		db.execSQL("create table " + TABLE_FAVOR + "(_id integer primary key autoincrement,cid text UNIQUE,cindexid text,ctitle text,cdateline text,caddress text,address text,ctel text,curl text,default_list_image text,cshopname text,clat text,clon text,coords text,dateline text,status text,mobiletext text)");
	}

	/** (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "newVersion=" + newVersion + " oldVersion=" + oldVersion);
		super.onOpen(db);
		// Nothing is migrated: raising DB_VERSION makes this run, every table is dropped, and
		// onCreate builds them again empty, so stored history, favourites and keywords are lost.
		db.execSQL("drop table if exists " + TABLE_FAVOR);
		db.execSQL("drop table if exists " + TABLE_HISTORY);
		db.execSQL("drop table if exists " + TABLE_KEYWORD);
		onCreate(db);
	}

}
