/*
 * Records search keywords per type in table_coupon_search_keywords and returns them as a history
 * ordered by use. addKeyword first calls exists, which checks for a matching (type, keyword) row
 * and, when it finds one, increments its ctimes count, so a repeated keyword is counted instead of
 * inserted twice. History lists distinct keywords, most used first, with ties broken by the newest
 * dateline. Each getService call builds a new instance that opens the writable database through
 * the CouponSQLiteHelper singleton.
 */
package com.zalnelix.phone.android.coupon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class KeywordService {
	public static final String TAG = "KeywordService";

	private Context context = null;
	private CouponSQLiteHelper helper = null;
	private SQLiteDatabase db = null;

	private KeywordService(Context context) {
		this.context = context;
		this.helper = CouponSQLiteHelper.getInstance(this.context);
		this.db = helper.getWritableDatabase();
	}

	public static KeywordService getService(Context context) {
		return new KeywordService(context);
	}

	/**
	 * Returns true both when an existing row was counted and when a new row was inserted; false
	 * only when the insert throws.
	 */
	public boolean addKeyword(String type, String keyword) {
		boolean _res = false;
		if (exists(type, keyword)) {
			// 既存关键词
			_res = true;
		} else {
			// 新建关键词
			ContentValues _values = new ContentValues();
			_values.put("ctype", type);
			_values.put("ckey", keyword);
			// New rows start at a count of 1; dateline is set only here, because exists updates
			// ctimes alone.
			_values.put("ctimes", 1);
			_values.put("dateline", System.currentTimeMillis());
			try {
				db.insertOrThrow("table_coupon_search_keywords", null, _values);
				_res = true;
			} catch (SQLException e) {
				Log.e(TAG, "添加搜索关键词失败", e);
			}
		}
		return _res;
	}

	public String[] getHistoryKeywords(String type) {
		Cursor _cursor = null;
		// 0:all
		if ("0".equals(type) || null == type) {
			_cursor = db.query(true, "table_coupon_search_keywords",
					new String[] { "ckey" }, null, null, null, null,
					"ctimes desc, dateline desc", null);
		} else {
			_cursor = db.query(true, "table_coupon_search_keywords",
					new String[] { "ckey" }, "ctype = ?",
					new String[] { type }, null, null,
					"ctimes desc, dateline desc", null);
		}
		// No matching rows gives a zero-length array, never null.
		int _size = _cursor.getCount();
		String[] _res = new String[_size];
		for (int i = 0; i < _size; i++) {
			_cursor.moveToPosition(i);
			_res[i] = _cursor.getString(0);
		}
		_cursor.close();
		return _res;
	}

	/**
	 * Despite the name, a match also increments ctimes, for example from 3 to 4, so each call
	 * counts as one more use.
	 */
	public boolean exists(String ctype, String keyword) {
		Cursor _cursor = db.query("table_coupon_search_keywords",
				new String[] { "ctimes" }, "ctype = ? and ckey = ?",
				new String[] { ctype, keyword }, null, null, null);
		boolean _ret = _cursor.moveToFirst();
		if (_ret) {
			// update
			ContentValues _values = new ContentValues();
			_values.put("ctimes", _cursor.getInt(0) + 1);
			db.update("table_coupon_search_keywords", _values,
					"ctype = ? and ckey = ?", new String[] { ctype, keyword });
		}
		_cursor.close();
		return _ret;
	}
}
