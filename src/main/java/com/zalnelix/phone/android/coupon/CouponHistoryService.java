/*
 * Records which coupons the user has viewed in the history table and reads them back newest first.
 * addHistory either gives a coupon already stored under its cid a new view time or inserts a new
 * row, and then trims the table to 30 rows. query pages through the rows ordered by that time. All
 * the methods share one writable database, taken from the helper singleton when the service is
 * built.
 */
package com.zalnelix.phone.android.coupon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 优惠劵历史浏览服务类
 */
public class CouponHistoryService {
	
	public static final String TAG = "CouponHistoryService";
	
	/**
	 * Used both as the insert whitelist and as the query projection, so query reads column k as
	 * FIELDS[k].
	 */
	public static final String[] FIELDS = {"cid","cindexid","ctitle","cdateline","caddress","address","ctel","curl","default_list_image","cshopname","clat","clon","coords","mobiletext","status","dateline"};

	private Context context = null;
	private CouponSQLiteHelper helper = null;
	private SQLiteDatabase db = null;
	
	private CouponHistoryService(Context c) {
		this.context = c;
		this.helper = CouponSQLiteHelper.getInstance(context);
		this.db = helper.getWritableDatabase();
	}
	
	/**
	 * Each call builds a new instance on the app's one helper and its open database.
	 */
	public static CouponHistoryService getService(Context c) {
		return new CouponHistoryService(c);
	}
	
	/**
	 * 增加一条记录
	 * @param coupon
	 * @return
	 */
	public boolean addHistory(Map<String, String> coupon) {
		Log.d(TAG, "addHistory=" + coupon);
		boolean inserted = false;
		// A cid already present only gets a new dateline, and true is returned even if that update
		// fails. Checking first also keeps insertOrThrow from hitting the UNIQUE cid column.
		if(exists(coupon)) {
			try {
				db.execSQL("update " + CouponSQLiteHelper.TABLE_HISTORY + " set dateline = ? where cid = ?", new Object[]{System.currentTimeMillis(),coupon.get("cid")});
			} catch(Exception e) {
				Log.e(TAG, "更新优惠券浏览历史时间出错", e);
			}
			return true;
		}
		ContentValues values = new ContentValues();
		// 插入记录 
		for (String f : FIELDS) {
			// Keys missing from the map are left out, so those columns stay null.
			String v = coupon.get(f);
			if(v != null) {
				values.put(f, v);
			}
		}
		// 增加浏览历史时的当前时间 
		values.put("dateline", System.currentTimeMillis());
		// 插入新的记录 
		try {
			db.insertOrThrow(CouponSQLiteHelper.TABLE_HISTORY, null, values);
			inserted = true;
		} catch (SQLException e) {
			Log.e(TAG, "添加优惠券浏览历史失败", e);
		}
		// 超过30条记录时删除最久没有访问的记录
		int total = getHistoryCount();
		Log.i(TAG, "history.total="+total);
		// The trim runs even when the insert failed. With 31 rows, the row with the smallest
		// dateline goes; rows sharing that minimum are all deleted.
		if(total > 30){
			db.delete(CouponSQLiteHelper.TABLE_HISTORY, "dateline = (select min(dateline) from " + CouponSQLiteHelper.TABLE_HISTORY + ")", null);
		}
		return inserted;
	}
	
	public int getHistoryCount(){
		int total = 0;
		// count returns one row even for an empty table, so total is 0 then.
		Cursor c = db.rawQuery("select count(1) as totalcoupons from " + CouponSQLiteHelper.TABLE_HISTORY, null);
		if(c.moveToFirst()){
			total = c.getInt(0);
		}
		c.close();
		return total;
	}
	
	public boolean delHistory(String cid) {
		int deleted = db.delete(CouponSQLiteHelper.TABLE_HISTORY, "cid = ?", new String[]{cid});
		return deleted >= 0 ? true : false;
	}
	
	public boolean exists(Map<String, String> info) {
		Cursor c = db.query(CouponSQLiteHelper.TABLE_HISTORY, FIELDS, "cid = ?", new String[]{info.get("cid")}, null, null, null);
		boolean exist = c.moveToFirst();
		c.close();
		return exist;
	}
	
	public ArrayList<HashMap<String, String>> query(int start, int offset) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		// The limit reads as skip start, take offset: query(20, 10) gives the 21st to 30th newest
		// rows.
		Cursor c = db.query(CouponSQLiteHelper.TABLE_HISTORY, FIELDS, null, null, null, null, "dateline desc", String.valueOf(start) + "," + offset);
		int total = c.getCount();
		for(int i=0; i<total; i++) {
			c.moveToPosition(i);
			HashMap<String, String> coupon = new HashMap<String, String>(5);
			for(int k=0; k<FIELDS.length; k++) {
				coupon.put(FIELDS[k], c.getString(k));
			}
			result.add(coupon);
		}
		c.close();
		return result;
	}
	
}
