/*
 * Stores favourite coupons as rows of table_coupon_fav in the database of the shared
 * CouponSQLiteHelper, passing each coupon in and out as a map from column name to string value.
 * addFav calls exists first, so a cid that is already saved is not inserted again. query reads
 * rows newest first by the dateline set at insert time.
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
 * 优惠券收藏操作类，对应 CouponSQLiteHelper
 *
 */
public class CouponFavorService {
    public static final String TAG = "CouponFavorService";
    /**
     * Columns that are read and written, in order; query relies on this order to pair cursor
     * column j with FIELDS[j].
     */
    public static final String[] FIELDS = new String[] {
            "cid", "cindexid", "ctitle", "cdateline", "caddress", "address",
            "ctel", "curl", "default_list_image", "cshopname", "clat", "clon",
            "coords", "mobiletext", "status", "dateline"
    };
    
    private Context context = null;
    private CouponSQLiteHelper helper = null;
    private SQLiteDatabase db = null;
    
    private CouponFavorService(Context context) {
        this.context = context;
        helper = CouponSQLiteHelper.getInstance(this.context);
        // Opened writable when the service is built, so every method can read and write without
        // reopening.
        db = helper.getWritableDatabase();
    }
    
    /**
     * Each call shares the app's one helper and its open database.
     */
    public static CouponFavorService getService(Context context) {
        return new CouponFavorService(context);
    }
    
    /** 收藏一条优惠券 */
    public boolean addFav(Map<String, String> coupon) {
        // 如果存在，则不需添加
        if (exists(coupon))
            return true;
        
        ContentValues values = new ContentValues();
        // Copies only keys listed in FIELDS that have non-null values; other map entries are
        // ignored.
        for (String key : FIELDS) {
            String value = coupon.get(key);
            if (value != null)
                values.put(key, value);
        }
        
        // dateline is always set to the insert time in milliseconds, replacing any value in the
        // map, and query sorts by it.
        values.put("dateline", System.currentTimeMillis());
        
        boolean flag = false;
        try {
            db.insertOrThrow("table_coupon_fav", null, values);
            flag = true;
        } catch (SQLException e) {
            Log.e(TAG, "添加收藏优惠券失败", e);
        }
        return flag;
    }
    
    /** 删除一条收藏的优惠券 */
    public boolean delFav(String cid) {
        // Removes every row whose cid matches.
        int ret = db.delete("table_coupon_fav", "cid = ?", new String[] {cid});
        return ret < 0 ? false : true;
    }
    
    /** 判断数据库中是否存在该收藏 */
    public boolean exists(Map<String, String> info) {
        Cursor cursor = db.query(
                "table_coupon_fav",
                FIELDS,
                "cid = ?",
                new String[] {info.get("cid")}, null, null, null);
        
        // moveToFirst is true only when at least one row matched the cid.
        boolean flag = cursor.moveToFirst();
        cursor.close();
        
        return flag;
    }
    
    /**
     * 查询 start 至 start+pagesize 之间的优惠券，可以实现分页效果.
     * @param start 第一条起始位置
     * @param pagesize 查询的条数
     */
    public ArrayList<HashMap<String, String>> query(int start, int pagesize) {
        ArrayList<HashMap<String, String>> coupons = new ArrayList<HashMap<String, String>>();
        
        Cursor cursor = db.query(
                "table_coupon_fav",
                FIELDS,
                null, null, null, null,
                "dateline desc",  // 按照收藏时间递减排序
                start + "," + pagesize);
        
        int count = cursor.getCount();
        for (int i=0; i<count; i++) {
            cursor.moveToPosition(i);
            HashMap<String, String> coup = new HashMap<String, String>(5);
            for (int j=0; j<FIELDS.length; j++) {
                coup.put(FIELDS[j], cursor.getString(j));
            }
            coupons.add(coup);
        }
        cursor.close();
        
        return coupons;
    }
    
}
